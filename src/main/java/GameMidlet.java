import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A MIDlet base class.  Key events from the current screen are funneled
 * through a small event queue that is processed on the midlet's own thread,
 * which forwards them to the current screen as callbacks.  It also manages
 * screen switching, thread suspension on pause and a number of resource and
 * utility functions.
 */
public abstract class GameMidlet extends MIDlet implements Runnable
{
    public String[] strings;
    public boolean paused = false; // is the midlet paused?
    public int mode = 0;
    GameScreen currentScreen; // current screen
    private int lastEventValue = -1; // state of the last posted key event
    private GameScreen nextScreen; // next screen
    private static Random random = new Random(); // application-wide random
    private boolean initial = true; // is this first startup?
    private Thread thread; // event queue thread
    private long startTime, pauseTime; // start and pause times
    boolean destroyed = false; // has the application been destroyed?
    boolean running = true; // is the queue active?
    private long[] eventQueue = new long[6]; // mini thread-safe event queue
    private int queueSize; // queue size
    boolean switching = false; // are we switching screens?
    boolean resuming = false; // are we resuming from a pause?
    
    public GameMidlet(String[] strings)
    {
        this.strings = strings;
    }

    /**
     * Starts the queue thread on application startup, or resumes the thread on
     * midlet restores.
     */
    protected final void startApp()
    {
        if (thread == null)
        {
            startTime = System.currentTimeMillis(); // get start time and
            thread = new Thread(this); // start the queue thread
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
        else if (paused)
        {
            // This shifts the start time by the paused interval, so elapsed time does not jump.
            // For example: started at 1000, paused at 5000, resumed at 8000. startTime becomes
            // 4000, so elapsed time at 8000 reads 4000, the same as at the pause.
            startTime += System.currentTimeMillis() - pauseTime; // pauses not counted
            onStateChange(3); // app state is resuming
            if (currentScreen != null) currentScreen.resetClip(); // reset
            paused = false; // notify all!
            running = true;
            synchronized (this) { notify(); }
        }
    }
    
    /**
     * Pauses the queue thread.
     */
    protected final void pauseApp()
    {
        if (paused) return;
        // Pauses are ignored until run has delivered states 0 and 1 and made the first switch, so
        // state 2 never precedes them.
        if (! initial)
        {
            paused = true;
            running = false;
            pauseTime = System.currentTimeMillis();
            onStateChange(2); // app state is pausing
            resuming = true;
        }
    }
    
    /**
     * Destroys the queue thread on midlet destruction.
     */
    protected final void destroyApp(boolean unconditional)
    {
        // This is skipped when quit() has already delivered state 4.
        if (! destroyed) onStateChange(4);
    }

    /**
     * Sets the destroyed flag to signal the queue thread to end.
     */
    public void quit()
    {
        destroyed = true;
        onStateChange(4);
        notifyDestroyed();
    }
    
    /**
     * The midlet's event queue thread.
     */
    public final void run()
    {
        if (initial)
        {
            // call user-defined initialization and choose the initial screen

            onStateChange(0);
            onStateChange(1);
            // onStateChange(0) or (1) must have called setNextScreen; otherwise nextScreen is null
            // and switchScreen throws.
            switchScreen();
            switching = false;
            initial = false;
        }
        while (! destroyed)
        {
            if (running)
            {
                if (queueSize > 0)
                {
                    // get the top event and shift down the rest of the queue

                    int key = Integer.MAX_VALUE, state = Integer.MAX_VALUE;
                    synchronized (eventQueue)
                    {
                        long event = eventQueue[0];
                        key = (int) (event & 0x00000000ffffffffL);
                        state = (int) ((event >> 32) & 0x00000000ffffffffL);
                        if (queueSize > 1)
                        {
                            // All five moves run regardless of queueSize. The array has six slots,
                            // so this stays in bounds, and entries past queueSize are ignored.
                            for (int i = 0; i < 5; i++)
                            {
                                eventQueue[i] = eventQueue[i + 1];
                            }
                        }
                        queueSize--;
                    }
                    // Any non-zero state is treated as a release.
                    if (state == 0) currentScreen.onKeyPressed(key);
                    else currentScreen.onKeyReleased(key);
                }
                long diff = System.currentTimeMillis() - startTime;
                currentScreen.onTick(diff); // notify current screen
                // onTick may call quit(). Returning here stops the loop from painting or switching
                // after destruction.
                if (destroyed) return; // afterward, check destroyed flag!
                if (currentScreen.dirty)
                {
                    currentScreen.repaint(); // paint it if dirty
                    currentScreen.serviceRepaints();
                }
                // Switches happen only here, between ticks, never inside a screen's own tick or
                // key callback.
                if (nextScreen != currentScreen) switchScreen(); // maybe switch
                Thread.yield(); // let other threads run
            }
            else
            {
                // While paused, the thread polls every 50 ms. startApp sets running again to
                // resume processing.
                try { Thread.sleep(50); } catch (Exception ex) {}
            }
        }
    }

    /**
     * Places an event into the mini queue.  Additional events when exceeding
     * the queue size will be discarded.
     * @param source the event source
     * @param state the event state
     */
    void postEvent(int source, int state)
    {
        // Nothing is queued while a screen switch is in progress. Presses are refused once five
        // events are waiting, so only a release can take the sixth slot. When all six slots are
        // full, every event is dropped.
        if ((! switching) && ((state != 0) || (queueSize < 5)))
        {
            if (queueSize != 6)
            {
                if (resuming)
                {
                    // filter out any key release at the beginning of resume

                    resuming = false;
                    // Only the first event after a resume is checked. A release is dropped unless
                    // the last event recorded before the pause was a press (state 0).
                    // lastEventValue is still updated, so the dropped release counts as the last
                    // event.
                    if ((state == 1) && (lastEventValue != 0))
                    {
                        lastEventValue = state;
                        return;
                    }
                }
                synchronized (eventQueue)
                {
                    // The mask keeps a negative source such as -9996 from sign-extending over the
                    // state half. For example, source -9996 with state 1 packs to
                    // 0x00000001FFFFD8F4.
                    eventQueue[queueSize++] = (source & 0xffffffffL) |
                        ((long) state << 32); // source in the low 32 bits,
                }
                lastEventValue = state; // state in the high 32 bits
            }
        }
    }

    /**
     * Application state callback for subclass implementation.  Called with 0
     * and 1 at startup, 2 on pause, 3 on resume and 4 on destruction.
     * @param state the current application state
     */
    protected void onStateChange(int state) {}

    /**
     * @return the elapsed application time in milliseconds.
     */
    public long getElapsedTime()
    {
        return System.currentTimeMillis() - startTime;
    }
    
    /**
     * @return the current screen.
     */
    public GameScreen getCurrentScreen()
    {
        return currentScreen;
    }
    
    /**
     * Designates a new next screen.  The actual screen transition will not take
     * place until the next iteration of the queue thread.
     * @param nextScreen the next screen
     */
    public void setNextScreen(GameScreen nextScreen)
    {
        // Asking for the screen already current changes nothing, and any pending switch to another
        // screen is kept.
        if (currentScreen == nextScreen) return;
        this.nextScreen = nextScreen;
    }

    /**
     * Switches screens.  There is no checking for a valid state (i.e.  null
     * next screen), any NullPointerExceptions encountered will be allowed to
     * pass to the handling thread.
     */
    private void switchScreen()
    {
        // switching blocks postEvent and paint until the switch ends. The old screen loses focus
        // before the new one gains it.
        switching = true;
        if (currentScreen != null)
        {
            currentScreen.dirty = false;
            currentScreen.onFocusChange(false);
        }
        nextScreen.onFocusChange(true);
        try
        {
            // This blocks while paused, so the new screen is not made current during a pause. The
            // notify in startApp ends the wait.
            synchronized (this)
            {
                while (paused) wait();
            }
        }
        catch (InterruptedException anyException) {}
        currentScreen = nextScreen;
        currentScreen.resetClip();
        Display.getDisplay(this).setCurrent(currentScreen);
        switching = false;
        // Events posted for the old screen before switching was set are discarded rather than
        // delivered to the new screen.
        queueSize = 0; // clear the queue
    }

    /**
     * Splits a string into many by the given delimiter characters.  Returns a
     * vector of strings.  Empty strings will be inserted if two delimiters are
     * directly adjacent or the source starts with a delimiter; an empty source
     * yields a single empty string.
     * @param source the string to split
     * @param delimit the delimiter characters
     */
    public static final Vector split(String source, String delimit)
    {
        Vector parts = new Vector();
        int s = 0, d = 0, l = source.length();
        if (l == 0)
        {
            // cannot add empty string in loop, therefore, check empty string,

            parts.addElement("");
            return parts;
        }
        while (s < l)
        {
            // look for delimiters.  d becomes the end index

            while ((d < l) && (delimit.indexOf(source.charAt(d)) < 0)) d++;
            // A trailing delimiter adds no empty element. Splitting "a,,b," on "," gives "a", "",
            // "b", while ",a" gives "", "a".
            if (d < l) parts.addElement(source.substring(s, d));
            else parts.addElement(source.substring(s));
            s = ++d; // increase d to skip delimiter, set as start index
        }
        return parts;
    }

    /**
     * Reads a string resource from the jar.
     * @param key the key for the string from the resources
     * @return the string read from the resource, or null if an error occurs
     */
    public static final String readString(String key)
    {
        byte[] arr = loadResource(key + ".str");
        String s;
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(arr));
            // readUTF expects a two-byte length followed by modified UTF-8. A null array from
            // loadResource fails inside the try, and the method returns null.
            s = in.readUTF();
            in.close();
        }
        catch (Exception ex) { return null; }
        return s;
    }

    /**
     * Reads a string array from the jar.
     * @param key the key for the string array from the resources
     * @return the string array read from the resource, or null if an error
     * occurs
     */
    public static final String[] readStringArray(String key)
    {
        DataInputStream in = null;
        byte[] arr = null;
        try
        {
            arr = loadResource(key + ".str");
            in = new DataInputStream(new ByteArrayInputStream(arr));
            // The count is a signed byte, so at most 127 strings can be read. A count byte of 0x80
            // or more reads as negative, the allocation throws, and null is returned.
            int size = in.readByte();
            String[] arr2 = new String[size];
            for (int i = 0; i < size; i++)
            {
                arr2[i] = in.readUTF();
            }
            in.close();
            return arr2;
        }
        catch (Exception ex) { return null; }
    }

    /**
     * Loads the resource into a byte array.
     * @param filename string name of the resource (not including preceding
     * slash)
     * @return the resource bytes, or null if it is missing or unreadable
     */
    public static final byte[] loadResource(String filename)
    {
        byte[] ret = null;
        byte[] tmpbuff = new byte[1024];
        ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
        try
        {
            InputStream in;
            in = bout.getClass()
                 .getResourceAsStream("/" + filename);
            // A missing resource yields null, while an existing empty one yields a zero-length
            // array.
            if (in == null) return null;
            int read = 0;
            while (read != -1)
            {
                read = in.read(tmpbuff);
                if (read != -1) bout.write(tmpbuff, 0, read);
            }
            in.close();
            ret = bout.toByteArray();
            bout.close();
        }
        catch (Exception ex) { return null; }
        return ret;
    }

    /**
     * Generates a random integer within the given range, including the
     * endpoints.
     * @param from minimum value
     * @param to maximum value
     */
    public static final int randomInt(int from, int to)
    {
        int n = random.nextInt();
        // Example randomInt(2, 5): abs(n) % 4 + 2 gives 2..5.
        if (from >= 0) return (Math.abs(n) % (to - from + 1)) + from;
        if (to >= 0)
        {
            // values above 'to' are folded into the negative part of the range
            int n2 = Math.abs(n) % (to - from + 1);
            // Example randomInt(-3, 2): n2 is 0..5. Residues 3, 4 and 5 become -1, -2 and -3, so
            // each value in -3..2 comes from exactly one residue.
            return n2 > to ? to - n2 : n2;
        }
        else
        {
            // Example randomInt(-5, -2): the bounds become 5 and 2, abs(n) % 4 + 2 gives 2..5, and
            // negation gives -5..-2.
            from = -from; // work with the magnitudes of both negative
            to = -to; // bounds and negate the result
            return -((Math.abs(n) % (from - to + 1)) + to);
        }
    }

    /**
     * Loads an image resource with the given resource name into an Image.
     * Returns null if the resource does not exist or could not be loaded.
     * @param filename resource name (not including preceding slash)
     */
    public static final Image loadImage(String filename)
    {
        Image image = null;
        try
        {
            image = Image.createImage("/" + filename);
        }
        catch (Exception ex) {}
        return image;
    }

    /**
     * Resets palette entries of an indexed PNG image resource and loads it into
     * a new image object.
     * @param filename resource name
     * @param palette array of two-element arrays, with palette index at [0]
     * and new color at [1].  Color is an RGB888 value as a packed integer.
     */
    public static final Image loadPaletteImage(String filename,
        int[][] palette)
    {
        byte[] buffer = loadResource(filename);
        
        // locate PLTE chunk

        int index = 0;
        // The resource must exist and contain a PLTE chunk. Otherwise this line or the scan throws
        // instead of returning null.
        while ((buffer[index] != 0x50) || (buffer[index+1] != 0x4c) ||
            (buffer[index+2] != 0x54) || (buffer[index+3] != 0x45))
        {
            index++;
        }

        // get PLTE length

        byte[] bytes = new byte[4];
        // The chunk length is the big-endian 4 bytes just before the chunk type.
        System.arraycopy(buffer, index - 4, bytes, 0, 4);
        int chunklength = ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) |
            ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
        // index now points at the first palette byte, just past the type.
        index += 4;

        // assume that PLTE chunk starts with palette data

        for (int p = 0; p < palette.length; p++)
        {
            // Each palette entry is 3 bytes (R, G, B), so entry k starts at k*3 = (k<<1)+k; entry
            // 5 starts 15 bytes into the data. The index must be below chunklength/3, or bytes
            // past the palette data are overwritten.
            int i = index + (palette[p][0] << 1) + palette[p][0];
            buffer[i] = (byte) GameScreen.getRed(palette[p][1]);
            buffer[i+1] = (byte) GameScreen.getGreen(palette[p][1]);
            buffer[i+2] = (byte) GameScreen.getBlue(palette[p][1]);
        }

        // next, update PLTE crc value (covers chunk type and data)

        chunklength += 4;
        // The CRC covers the 4 type bytes plus the data, which is why the length grows by 4 and
        // the sum starts at index-4. It is the standard PNG CRC-32 (reflected polynomial
        // 0xedb88320, initial and final XOR 0xffffffff). For a 16-colour palette, the data is 48
        // bytes and 52 bytes are summed.
        long crc, crcTable[] = new long[256];
        for (int n = 0; n < 256; n++)
        {
            crc = n;
            for (int k = 0; k < 8; k++)
            {
                if ((crc & 1) != 0) crc = 0xedb88320L ^ (crc >> 1);
                else crc = crc >> 1;
            }
            crcTable[n] = crc;
        }
        
        crc = 0xffffffffL;
        for (int k = 0; k < chunklength; k++)
        {
            // The & 0xff discards the sign extension of the byte before it is used as a table
            // index.
            crc = crcTable[(int) ((crc ^ buffer[k+index-4]) & 0xff)] ^
                (crc >> 8);
        }
        crc = crc ^ 0xffffffffL;

        // store new crc value back into PNG buffer

        buffer[index+chunklength-4] = (byte) ((crc & 0xff000000L) >> 24);
        buffer[index+chunklength-3] = (byte) ((crc & 0x00ff0000L) >> 16);
        buffer[index+chunklength-2] = (byte) ((crc & 0x0000ff00L) >> 8);
        buffer[index+chunklength-1] = (byte) (crc & 0x000000ffL);
        return Image.createImage(buffer, 0, buffer.length);
    }

    /**
     * Loads an image resource whose PLTE chunk data is replaced with the
     * contents of a data resource.  The data resource must hold at least as
     * many bytes as the image's palette chunk.
     * @param filename image resource name
     * @param dataname data resource name
     */
    public static final Image loadImageWithData(String filename,
        String dataname)
    {
        byte[] buffer = loadResource(filename);
        int index = 0;
        while ((buffer[index] != 0x50) || (buffer[index+1] != 0x4c) ||
            (buffer[index+2] != 0x54) || (buffer[index+3] != 0x45))
        {
            index++;
        }

        // get PLTE length

        byte[] bytes = new byte[4];
        System.arraycopy(buffer, index - 4, bytes, 0, 4);
        int chunklength = ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) |
            ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
        // chunklength bytes of the data resource then overwrite the palette data. A shorter or
        // missing data resource throws.
        index += 4;

        // replace PLTE chunk data with new data

        System.arraycopy(loadResource(dataname), 0, buffer, index, chunklength);

        // next, update PLTE crc value (covers chunk type and data)

        chunklength += 4;
        long crc, crcTable[] = new long[256];
        for (int n = 0; n < 256; n++)
        {
            crc = n;
            for (int k = 0; k < 8; k++)
            {
                if ((crc & 1) != 0) crc = 0xedb88320L ^ (crc >> 1);
                else crc = crc >> 1;
            }
            crcTable[n] = crc;
        }

        crc = 0xffffffffL;
        for (int k = 0; k < chunklength; k++)
        {
            crc = crcTable[(int) ((crc ^ buffer[k+index-4]) & 0xff)] ^
                (crc >> 8);
        }
        crc = crc ^ 0xffffffffL;

        // store new crc value back into PNG buffer

        buffer[index+chunklength-4] = (byte) ((crc & 0xff000000L) >> 24);
        buffer[index+chunklength-3] = (byte) ((crc & 0x00ff0000L) >> 16);
        buffer[index+chunklength-2] = (byte) ((crc & 0x0000ff00L) >> 8);
        buffer[index+chunklength-1] = (byte) (crc & 0x000000ffL);
        return Image.createImage(buffer, 0, buffer.length);
    }
}
