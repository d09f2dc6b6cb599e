import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The default game screen generally using abstract callbacks:
 * onTick, onKeyPressed, onKeyReleased, drawContent, drawOverlay, onFocusChange
 */
public abstract class GameScreen extends Canvas
{
    public String[] labels = new String[2];
    public int[] codes = new int[2];
    protected GameMidlet app; // the host midlet
    Rect clip = new Rect(); // clip rectangle
    boolean dirty = false; // is a repaint pending?
    private int[] softKeyCodes = new int[2]; // soft key codes
    
    /**
     * Constructs the game screen from its host midlet object, the midlet will
     * be responsible for calling the abstract callback methods of this class.
     */
    protected GameScreen(GameMidlet app)
    {
        super();
        this.app = app;
        setFullScreenMode(true);
        // getGameAction reports these two key codes as -9996 and -9997.
        softKeyCodes[0] = 22;
        softKeyCodes[1] = 21;
    }
    
    /**
     * Final and empty so that subclasses cannot override it.
     */
    protected final void hideNotify() {}
    
    /**
     * Final and empty so that subclasses cannot override it.
     */
    protected final void showNotify() {}

    /**
     * @return the width, always 176 pixels
     */
    public final int getWidth()
    {
        // This size is repeated in resetClip and in the bounds test in setClip, so all three must
        // change together.
        return 176;
    }

    /**
     * @return the height, always 208 pixels
     */
    public final int getHeight()
    {
        return 208;
    }

    /**
     * Converts a keycode into a game action code.  Using the default value for
     * numbers, # and *, but using special negative values for the softkeys.
     */
    public final int getGameAction(int keyCode)
    {
        if (((keyCode >= KEY_NUM0) && (keyCode <= KEY_NUM9)) ||
            (keyCode == KEY_POUND) || (keyCode == KEY_STAR)) return keyCode;
        // Soft keys get negative values so they cannot be confused with game actions or with the
        // digit, # and * codes passed through above.
        if (keyCode == softKeyCodes[0]) return -9996;
        else if (keyCode == softKeyCodes[1]) return -9997;
        else return super.getGameAction(keyCode);
    }

    /**
     * Resets the clip rectangle to the default full screen rectangle.
     */
    public void resetClip()
    {
        setClip(0, 0, 176, 208);
    }

    /**
     * Adds the given rectangle to the area to be repainted.  Rectangles lying
     * entirely off screen are ignored.  The repaint itself happens in the
     * midlet's event loop.
     * @param rx top-left shape x-axis location
     * @param ry top-left shape y-axis location
     * @param rw shape width
     * @param rh shape height
     */
    public void setClip(int rx, int ry, int rw, int rh)
    {
        // Only rectangles with no overlap with the 176x208 screen are dropped. Partly visible ones
        // are stored without trimming.
        if (! ((rx + rw) > 0 && (ry + rh) > 0 && (rx < 176) && (ry < 208)))
        {
            return; // return immediately if shape outside of clip bounds
        }
        // While a repaint is pending, new areas are merged into the pending clip. Otherwise the
        // rectangle replaces the old clip and marks the screen dirty so run() repaints it.
        if (dirty)
        {
            clip.union(rx, ry, rw, rh); // unify clip rectangles
        }
        else
        {
            clip.x = rx;
            clip.y = ry;
            clip.width = rw;
            clip.height = rh;
            dirty = true; // toggle the dirty flag
        }
    }

    /**
     * Registers the given keycode into its game action code and calls an
     * appropriate midlet method.
     */
    protected final void keyPressed(int keyCode)
    {
        // State 0 means press and 1 means release, matching the dispatch in run().
        app.postEvent(getGameAction(keyCode), 0);
    }

    /**
     * Registers the given keycode into its game action code and calls an
     * appropriate midlet method.
     */
    protected final void keyReleased(int keyCode)
    {
        app.postEvent(getGameAction(keyCode), 1);
    }

    /**
     * Final and empty so that subclasses cannot override it.
     */
    protected final void keyRepeated(int keyCode) {}

    /**
     * Sets the clip area and paints content and overlay.
     */
    protected final void paint(Graphics g)
    {
        // Only areas requested through setClip are drawn. Paints with nothing pending, or during a
        // screen switch, draw nothing. Clearing dirty before drawing lets setClip calls made while
        // drawing schedule another repaint.
        if (dirty && ! app.switching)
        {
            dirty = false;
            g.setClip(clip.x, clip.y, clip.width, clip.height);
            drawContent(g);
            drawOverlay(g);
        }
    }

    /**
     * Called in the midlet event loop.  Must not be too time consuming.  Used
     * in game loops for updating the status of game objects.
     * @param time elapsed application time in milliseconds
     */
    protected void onTick(long time) {}

    /**
     * Called when a keyboard event is registered.
     */
    protected void onKeyPressed(int keyCode) {}

    /**
     * Called when a keyboard event is registered.
     */
    protected void onKeyReleased(int keyCode) {}

    /**
     * Called when switching from or to this screen.
     * @param focused true if switching to this screen, false if switching
     * from it
     */
    protected void onFocusChange(boolean focused) {}

    /**
     * Called during repaint.
     * @param g graphics for drawing content
     */
    protected abstract void drawContent(Graphics g);

    /**
     * Called during repaint after drawContent.
     * @param g graphics for drawing content
     */
    protected void drawOverlay(Graphics g) {}

    /**
     * Retrieves the red 8-bit color channel of the RGB888 int.
     */
    public static final int getRed(int rgb24)
    {
        // For example, 0x123456 gives red 0x12, green 0x34 and blue 0x56.
        return (rgb24 & 0xff0000) >> 16;
    }

    /**
     * Retrieves the green 8-bit color channel of the RGB888 int.
     */
    public static final int getGreen(int rgb24)
    {
        return (rgb24 & 0xff00) >> 8;
    }

    /**
     * Retrieves the blue 8-bit color channel of the RGB888 int.
     */
    public static final int getBlue(int rgb24)
    {
        return rgb24 & 0xff;
    }

   /**
     * Draws a vector of strings into separate lines.
     */
    public static final void drawLines(Graphics g, Vector strings, Rect r,
        int alignment, BitmapFont f)
    {
        // TOP is always added, so the top of line n sits at r.y + n * font height. Only HCENTER
        // moves x, to the middle of r.
        int align = alignment | Graphics.TOP;
        int xpos;
        for (int n = 0; n < strings.size(); n++)
        {
            xpos = r.x;
            if ((align & Graphics.HCENTER) != 0) xpos = xpos + r.width / 2;
            f.drawString(g, (String) strings.elementAt(n), xpos,
                r.y + (n * f.getHeight()), align);
        }
    }

    /**
     * Given a string, a bounding rectangle and a bitmap font, breaks the text
     * into words and lines narrower than the rectangle's width.  Both the pipe
     * character and \n force a line break.  Returns a vector of pages, each a
     * vector of at most as many lines as fit into the rectangle's height, to
     * be drawn with drawLines().
     */
    public static final Vector wrapText(String text, Rect bounds, BitmapFont f)
    {
        Vector ret = new Vector();
        Vector paragraphs, current_line = new Vector();
        String line = "";

        paragraphs = GameMidlet.split(text, "\n|");

        int h = f.getHeight();
        // This is the number of lines per page; for example, height 50 with a 12-pixel font gives
        // 4.
        int max_lines = bounds.height / h;
        
        for (int p = 0; p < paragraphs.size(); p++)
        {
            // split string into words

            Vector words = GameMidlet.split((String) paragraphs.elementAt(p),
                " ");
            Enumeration e = words.elements();
            line = "";
            while (e.hasMoreElements())
            {
                String word = (String) e.nextElement();
                // Empty words from repeated spaces are skipped, so a run of spaces counts as one.
                if (! word.equals(""))
                {
                    String test;
                    if (line == "")
                    {
                        test = word;
                    }
                    else
                    {
                        test = line + " " + word;
                    }
                    
                    // check if word fits on line

                    if (f.getStringWidth(test) < bounds.width)
                    {
                        // then we'll add it to the line

                        line = test;
                    }
                    else
                    {
                        // A word that does not fit starts a new line, even when it alone is wider
                        // than the bounds. A zero-width line is added only when the page already
                        // has lines.
                        if ((f.getStringWidth(line) > 0) ||
                            (current_line.size() > 0))
                        {
                            // and if it has width
                            // then add it to the current page

                            current_line.addElement(line);
                        }
                        line = word;
                        if (current_line.size() >= max_lines)
                        {
                            // page is full, start a new one

                            ret.addElement(current_line);
                            current_line = new Vector();
                        }
                    }
                }
            }
            if ((f.getStringWidth(line) > 0) || (current_line.size() > 0))
            {
                current_line.addElement(line);
            }
            // If a paragraph's last line fills the page, the page is closed here, so the next
            // paragraph starts on a fresh one.
            if (current_line.size() >= max_lines)
            {
                ret.addElement(current_line);
                current_line = new Vector();
            }
        }
        // The final partial page is kept. Empty or all-space text yields no pages.
        if (current_line.size() > 0) ret.addElement(current_line);
        return ret;
    }
}
