/*
 * Exercises the main-menu screens other than match play. Each test boots its own game into h,
 * moves through screens with keys, and reads by reflection the menu's state, its shown values and
 * lists, and the sound manager's flag. The statistics test edits the win and loss arrays with the
 * game frozen before opening the screen that shows them. The last test boots twice with file
 * record stores, so settings and statistics saved in one run must be read by the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** Statistics, Settings, Help, About and the tutorial, from the main menu. */
public class MenuTest {
    /**
     * Values compared with the menu's state field.
     */
    static final int MAIN = 0, STATISTICS = 1, HELP = 2, ABOUT = 3, SETTINGS = 11, RESET = 17;

    Host h;

    @After
    public void quit() {
        // h is still null if a test failed before booting, and then there is nothing to quit.
        if (h != null) h.quit();
    }

    String[] values() {
        return (String[]) Host.get(h.menu(), "values");
    }

    int[] selected() {
        return Host.ints(h.menu(), "optionSelected");
    }

    boolean sound() {
        return (Boolean) Host.get(h.soundManager(), "soundEnabled");
    }

    /** A quick match left at once through Exit Game: one forfeited match. */
    void forfeitQuickMatch(boolean tutorial) {
        h.keys(49, Host.RIGHT_SOFT);
        // The three tutorial screens come only when hints are on, so callers say whether to step
        // past them.
        if (tutorial) h.keys(Host.RIGHT_SOFT, Host.RIGHT_SOFT, Host.RIGHT_SOFT);
        h.until("the match", () -> h.screen() == h.match() && h.matchState() == 15);
        h.keys(Host.LEFT_SOFT, 52, Host.RIGHT_SOFT);
        h.until("the main menu", () -> h.screen() == h.menu() && h.menuState() == MAIN);
    }

    @Test
    public void statisticsShowTheRecordAndTheBestAthleteAndReset() {
        h = Host.toMainMenu();
        forfeitQuickMatch(true);
        h.freeze();
        // The arrays are edited in place with the game frozen: athlete 5, with 1 win and no loss,
        // has a better ratio than athlete 2, with 3 wins to 1 loss.
        int[] wins = Host.ints(h.menu(), "wins"), losses = Host.ints(h.menu(), "losses");
        wins[2] = 3;
        losses[2] = 1;
        wins[5] = 1; // the best ratio, though with fewer wins
        h.thaw();
        h.key(51);
        assertEquals(STATISTICS, h.menuState());
        h.paint();
        assertEquals("4", values()[0]);
        assertEquals("1", values()[1]);
        assertEquals("1", values()[2]);
        assertEquals("80", values()[3]);
        assertEquals("A. Dhalsim", values()[4]);
        // RIGHT_SOFT then LEFT_SOFT answers no to the reset and keeps the record; RIGHT_SOFT twice
        // resets it, after which the best-athlete value is an empty string.
        h.keys(Host.RIGHT_SOFT, Host.LEFT_SOFT);
        assertEquals("No keeps them", "4", values()[0]);
        h.key(Host.RIGHT_SOFT);
        assertEquals(RESET, h.menuState());
        h.paint();
        h.key(Host.RIGHT_SOFT);
        assertEquals(STATISTICS, h.menuState());
        assertEquals("0", values()[0]);
        assertEquals("0", values()[2]);
        assertEquals("", values()[4]);
    }

    @Test
    public void settingsApplyOnOkAndBackRestoresTheSound() {
        h = Host.toMainMenu();
        h.key(52);
        assertEquals(SETTINGS, h.menuState());
        h.paint();
        h.key(Host.RIGHT);
        // The sound flag changes on RIGHT alone, before any OK.
        assertFalse("the sound goes off at once", sound());
        h.key(Host.LEFT_SOFT);
        assertTrue("Back restores it", sound());
        assertEquals("and its music", Player.STARTED, h.soundState((Integer) Host.get(h.menu(), "musicMenu")));
        // Reopens settings, changes the rows below the first and confirms with RIGHT_SOFT: speed
        // index 2, miles per hour and hints off are checked next.
        h.keys(52, Host.DOWN, Host.RIGHT, Host.RIGHT, Host.DOWN, Host.RIGHT, Host.DOWN, Host.RIGHT, Host.RIGHT_SOFT);
        assertEquals(MAIN, h.menuState());
        assertEquals(2, Host.get(h.menu(), "speedIndex"));
        assertFalse("km/h to mph", (Boolean) Host.get(h.menu(), "metricUnits"));
        assertFalse("no tutorial", (Boolean) Host.get(h.menu(), "hintsEnabled"));
        h.keys(49, Host.RIGHT_SOFT);
        h.until("the match without the tutorial", () -> h.screen() == h.match());
        // The fast speed is (90 << 12) / 100 = 3686, and with hints off the match opens without
        // the tutorial.
        assertEquals("fast", (90 << 12) / 100, Host.get(h.match(), "gameSpeed"));
    }

    @Test
    public void helpTopicsAndTheirPages() {
        h = Host.toMainMenu();
        h.key(53);
        assertEquals(HELP, h.menuState());
        h.paint();
        String[] texts = (String[]) Host.get(h.menu(), "listStrings");
        // One text for each of the nine help topics; each starts with the first line of the first
        // page shown.
        assertEquals(9, texts.length);
        assertTrue(texts[0].startsWith(firstLine()));
        h.key(Host.RIGHT);
        assertEquals(1, Host.get(h.menu(), "listIndex"));
        assertTrue(texts[1].startsWith(firstLine()));
        // From topic 1, two LEFT presses wrap round to the last topic, 8.
        h.keys(Host.LEFT, Host.LEFT);
        assertEquals("the last topic", 8, Host.get(h.menu(), "listIndex"));
        h.key(Host.LEFT);
        int pages = (Integer) Host.get(h.menu(), "pageCount");
        assertTrue("Controls runs over pages", pages > 1);
        // As many DOWN presses as there are pages stop at the last page, pageCount - 1, instead of
        // wrapping.
        for (int i = 0; i < pages; i++) h.key(Host.DOWN);
        assertEquals(pages - 1, Host.get(h.menu(), "pageIndex"));
        h.key(Host.UP);
        assertEquals(pages - 2, Host.get(h.menu(), "pageIndex"));
        h.key(Host.LEFT_SOFT);
        assertEquals(MAIN, h.menuState());
    }

    String firstLine() {
        // The first line of the first page in the menu's current pages.
        return (String) ((Vector) ((Vector) Host.get(h.menu(), "pages")).elementAt(0)).elementAt(0);
    }

    @Test
    public void aboutIsPaged() {
        h = Host.toMainMenu();
        h.key(54);
        assertEquals(ABOUT, h.menuState());
        h.paint();
        assertTrue(firstLine().startsWith("Tennis"));
        assertTrue((Integer) Host.get(h.menu(), "pageCount") > 1);
        h.key(Host.DOWN);
        assertEquals(1, Host.get(h.menu(), "pageIndex"));
        h.key(Host.LEFT_SOFT);
        assertEquals(MAIN, h.menuState());
    }

    @Test
    public void tutorialScreensGoBackAndOnToTheMatch() {
        h = Host.toMainMenu();
        h.keys(49, Host.RIGHT_SOFT);
        // 13 is the first tutorial screen, and LEFT_SOFT leads back to the difficulty screen,
        // state 9.
        assertEquals(13, h.menuState());
        h.paint();
        h.key(Host.LEFT_SOFT);
        assertEquals("back to the difficulty", 9, h.menuState());
        h.keys(Host.RIGHT_SOFT, Host.RIGHT_SOFT);
        assertEquals(14, h.menuState());
        h.paint();
        h.key(Host.RIGHT_SOFT);
        assertEquals(15, h.menuState());
        h.paint();
        h.key(Host.LEFT_SOFT);
        assertEquals(14, h.menuState());
        h.keys(Host.RIGHT_SOFT, Host.RIGHT_SOFT);
        h.until("the match", () -> h.screen() == h.match() && h.matchState() == 15);
    }

    @Test
    public void settingsAndStatisticsAreReadBackByTheNextStart() {
        // Deletes the emulator's record-store folder in the home directory so the first boot
        // starts with no saved data.
        File stores = new File(System.getProperty("user.home"), ".microemulator");
        delete(stores);
        // The file record-store option keeps the stores on disk, so they are still there after the
        // MIDlet is destroyed.
        h = Host.toMainMenu("--rms", "file");
        h.keys(52, Host.RIGHT, Host.DOWN, Host.LEFT, Host.DOWN, Host.DOWN, Host.RIGHT, Host.RIGHT_SOFT);
        forfeitQuickMatch(false);
        // LEFT_SOFT on the main menu quits the game, which ends the first run before the second
        // boot.
        h.key(Host.LEFT_SOFT);
        h.until("the game quit", () -> (Boolean) Host.get(h.midlet, "destroyed"));

        h = Host.toMainMenu("--rms", "file");
        assertFalse(sound());
        assertEquals("fast", 2, Host.get(h.menu(), "speedIndex"));
        assertFalse((Boolean) Host.get(h.menu(), "hintsEnabled"));
        h.key(52);
        // The settings screen's option selections must come back as chosen in the first run.
        assertEquals("[0, 2, 1, 0]", java.util.Arrays.toString(selected()));
        h.keys(Host.LEFT_SOFT, 51);
        assertEquals("the forfeit", "1", values()[2]);
    }

    /**
     * Deletes children first, because a folder must be empty before it can be deleted; a plain or
     * missing file gives null children, and the loop skips them.
     */
    static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) delete(children[i]);
        f.delete();
    }
}
