import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots Tennis in MicroEmulator headless and reaches the running game by
 * reflection: its classes live in the MIDlet class loader (HOST.md, facts 2, 3).
 */
final class Host {
    /**
     * FIRE and the arrow keys are negative, as MIDP game keys are here. The number keys use their
     * character codes, 48 to 57, and # is 35.
     */
    static final int LEFT_SOFT = 21, RIGHT_SOFT = 22, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    final Object midlet;

    private Host(Object midlet) {
        this.midlet = midlet;
    }

    /** Boots the MIDlet (extra arguments go to the emulator) and waits for the first splash. */
    static Host boot(String... extra) {
        Object before = MIDletBridge.getCurrentMIDlet();
        String[] args = new String[extra.length + 1];
        System.arraycopy(extra, 0, args, 0, extra.length);
        // Headless takes the MIDlet to run as its last argument.
        args[extra.length] = "Tennis";
        Headless.main(args);
        long end = System.currentTimeMillis() + 20000;
        Object m;
        // A MIDlet left from an earlier boot is skipped. The new one counts only once its menu
        // field is set, because every helper reads through it.
        while ((m = MIDletBridge.getCurrentMIDlet()) == before || m == null || get(m, "menu") == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Tennis did not start");
            sleep(20);
        }
        return new Host(m);
    }

    /** Boots and goes through the splash screens to the main menu. */
    static Host toMainMenu(String... extra) {
        Host h = boot(extra);
        h.until("the second splash", () -> h.menuState() == 103);
        h.key(49);
        h.until("the third splash", () -> h.menuState() == 102);
        h.key(49);
        h.until("the main menu", () -> h.menuState() == 0 && h.screen() == h.menu());
        return h;
    }

    void quit() {
        // Skipped when the game already destroyed itself, for example after the left soft key on
        // the main menu.
        if (!(Boolean) get(midlet, "destroyed")) call(midlet, "quit");
    }

    /** Paints the current screen once, with the game stopped; fails on any exception while drawing. */
    void paint() {
        freeze();
        try {
            Object screen = screen();
            // The clip is reset so the full 176 by 208 image is drawn.
            call(screen, "resetClip");
            call(screen, "paint", Image.createImage(176, 208).getGraphics());
        } finally {
            thaw();
        }
    }

    Object menu() {
        return get(midlet, "menu");
    }

    Object match() {
        return get(midlet, "matchScreen");
    }

    Object screen() {
        return call(midlet, "getCurrentScreen");
    }

    Object soundManager() {
        try {
            // SoundManager is loaded through the MIDlet's class loader. The test class loader
            // would give a different class.
            return menu().getClass().getClassLoader().loadClass("SoundManager").getField("instance").get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The state of the sound player at that index (Player.STARTED while it plays). */
    int soundState(int index) {
        return (Integer) call(((java.util.Vector) get(soundManager(), "players")).elementAt(index), "getState");
    }

    int menuState() {
        return (Integer) get(menu(), "state");
    }

    int matchState() {
        return (Integer) get(match(), "screenState");
    }

    /** Presses and releases a key on the current screen, as the phone delivers it. */
    void key(int code) {
        post("keyPressed", code);
        post("keyReleased", code);
    }

    void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) key(codes[i]);
    }

    void post(String event, int code) {
        // A key is posted only once no screen switch is pending and the event queue is empty.
        // Otherwise it could reach a screen that is being left.
        until("a settled screen", () -> !(Boolean) get(midlet, "switching") && get(midlet, "nextScreen") == screen()
            && (Integer) get(midlet, "queueSize") == 0);
        // The handler is called directly on the test thread.
        call(screen(), event, code);
        // The queue is emptied by the running game thread, so this waits forever while frozen.
        // Keys need thaw() first.
        until("the key handled", () -> (Integer) get(midlet, "queueSize") == 0);
        // A short pause keeps keys from being delivered back to back.
        sleep(40);
    }

    /** Stops the game's thread so that a test can call into it safely; thaw() lets it run again. */
    void freeze() {
        set(midlet, "running", false);
        // Gives a pass of the game loop that is already under way time to end before the test
        // touches state.
        sleep(120);
    }

    void thaw() {
        set(midlet, "running", true);
    }

    interface Condition {
        boolean holds();
    }

    void until(String what, Condition c) {
        long end = System.currentTimeMillis() + 30000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(10);
        }
    }

    static Object get(Object o, String name) {
        try {
            return field(o.getClass(), name).get(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o.getClass(), name).set(o, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int[] ints(Object o, String name) {
        return (int[]) get(o, name);
    }

    static Object call(Object o, String name, Object... args) {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            Method[] ms = c.getDeclaredMethods();
            for (int i = 0; i < ms.length; i++) {
                // Only the name and the argument count are matched. The first such method from the
                // runtime class upward is called, whatever its parameter types.
                if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
                    try {
                        ms[i].setAccessible(true);
                        // Integer arguments are unboxed for int parameters. Any exception thrown
                        // inside the game is wrapped in an AssertionError.
                        return ms[i].invoke(o, args);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static Field field(Class c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                // A field declared in a subclass hides one with the same name further up.
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
