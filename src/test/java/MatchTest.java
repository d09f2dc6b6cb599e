/*
 * Checks a quick match's scoring, shots, faults and menus. startQuickMatch boots to the main menu
 * and starts the match, and each test then either presses keys through Host or freezes the game
 * and calls the match screen's methods, such as scorePoint, updateAi and aimShot, by reflection.
 * The scoring checks read gameScores, setsWon, setsPlayed and scoreLog straight after each call,
 * so they rely on each call updating those fields at once. The one test that needs the game to
 * play on thaws it before entering keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** A quick match against the computer: 3 games a set, 2 sets to win, the player serves first. */
public class MatchTest {
    /**
     * screenState values; MATCH_OVER has the same value as RESULTS but is compared with
     * setsPlayed, which holds it once the match has ended.
     */
    static final int SERVE = 15, RALLY = 255, PAUSED = 1048576, SETTINGS = 3145728, CONTROLS = 4194304,
        EXIT = 5242880, RESULTS = 33554432, SERVE_STATS = 50331648, MATCH_OVER = 33554432;

    Host h;
    /**
     * The match screen, read once after setup; tests read and write its fields through Host.
     */
    Object m;

    @Before
    public void startQuickMatch() {
        h = Host.toMainMenu();
        h.key(49); // Quick Match, then the difficulty and the three tutorial screens
        h.keys(Host.RIGHT_SOFT, Host.RIGHT_SOFT, Host.RIGHT_SOFT, Host.RIGHT_SOFT);
        h.until("the serve", () -> h.screen() == h.match() && h.matchState() == SERVE);
        m = h.match();
    }

    @After
    public void quit() {
        h.quit();
    }

    /** Enters a code in the pause menu, then waits for the serve or the end of the match. */
    void code(int... digits) {
        // Opens the pause menu and presses the code key before the digits, so callers pass only
        // the digits.
        h.key(Host.LEFT_SOFT);
        h.key(35);
        h.keys(digits);
        h.until("the point played", () -> h.matchState() == SERVE || h.matchState() == RESULTS);
    }

    void score(int side, boolean game) {
        // Host.call finds the method by name and number of arguments only; side and game are boxed
        // to Integer and Boolean.
        Host.call(m, "scorePoint", side, game);
    }

    int[] games(int side) {
        return ((int[][]) Host.get(m, "gameScores"))[side];
    }

    Vector log() {
        return (Vector) Host.get(m, "scoreLog");
    }

    @Test
    public void quickMatchPlayedToItsEndIsCountedInStatistics() {
        h.paint();
        // Three games a set and two sets to win make six won games the shortest win, so six codes
        // are enough, and the loop stops once the results show.
        for (int i = 0; i < 6 && h.matchState() != RESULTS; i++) code(55, 51, 56);
        assertEquals(RESULTS, h.matchState());
        assertEquals(2, Host.ints(m, "setsWon")[0]);
        h.paint();
        // FIRE goes from the results to the serve statistics, and RIGHT_SOFT from there to the
        // main menu.
        h.key(Host.FIRE);
        assertEquals(SERVE_STATS, h.matchState());
        h.paint();
        h.key(Host.RIGHT_SOFT);
        h.until("the main menu", () -> h.screen() == h.menu() && h.menuState() == 0);
        // Opens the statistics, whose first value must read 1 after this single match.
        h.key(51);
        assertEquals("1", ((String[]) Host.get(h.menu(), "values"))[0]);
    }

    @Test
    public void theComputerReturnsTheBallIntoThePlayersHalf() {
        // Freezes the game, then for each level places the ball at the computer's position with
        // the player as the last hitter and the computer's action and plan at 0.
        h.freeze();
        for (int level = 0; level < 3; level++) {
            // the player's shot reaches the computer, standing at its baseline
            Host.set(m, "level", level);
            Host.set(m, "screenState", RALLY);
            Host.set(m, "lastHitter", 0);
            Host.set(m, "aiPlan", 0);
            Host.ints(m, "action")[1] = 0;
            Host.set(m, "ballX", Host.ints(m, "playerX")[1]);
            Host.set(m, "ballY", Host.ints(m, "playerY")[1]);
            Host.set(m, "ballZ", 4096);
            Host.set(m, "aimY", -40550);
            // One updateAi call must make the computer hit, so lastHitter becomes 1 and aimY turns
            // positive, the player's side.
            Host.call(m, "updateAi", 86000L);
            assertEquals("the computer hit the ball", 1, Host.get(m, "lastHitter"));
            assertTrue("aims into the player's half", (Integer) Host.get(m, "aimY") > 0);
        }
        // on Hard the computer always hits at full power, so the ball lands where it aims
        int landing = (Integer) Host.get(m, "targetY");
        // targetY comes from the last pass of the loop, level 2, and must fall between 0 and
        // 48680.
        assertTrue("lands beyond the net in the player's half: " + landing, landing > 0 && landing < 48680);
    }

    @Test
    public void deuceAndAdvantage() {
        h.freeze();
        // Three points each bring the game to 40-40, which is logged as DEUCE.
        for (int i = 0; i < 3; i++) {
            score(0, false);
            score(1, false);
        }
        assertEquals("DEUCE", log().lastElement());
        score(0, false);
        assertEquals("A-40", log().lastElement());
        score(1, false);
        assertEquals("back to deuce", "DEUCE", log().lastElement());
        score(1, false);
        assertEquals("40-A", log().lastElement());
        score(1, false);
        // From 40-A, one more point gives side 1 the game; the first set then has one game for
        // side 1 and both point counts are back to 0.
        assertEquals("GAME LOST", log().lastElement());
        assertEquals(1, games(1)[0]);
        assertEquals(0, Host.ints(m, "pointCount")[0] + Host.ints(m, "pointCount")[1]);
    }

    @Test
    public void tieBreakAtGamesAllIsPlayedToSevenByTwo() {
        h.freeze();
        // Three games each make 3-3, games all in a three-game set, which starts the tie-break.
        for (int i = 0; i < 3; i++) {
            score(0, true);
            score(1, true);
        }
        assertTrue((Boolean) Host.get(m, "tieBreak"));
        int server = (Integer) Host.get(m, "servingSide");
        score(0, false);
        assertEquals("the serve changes after the first point", 1 - server, Host.get(m, "servingSide"));
        // The tie-break points go from 1-0 to 6-0, then to 6-6; 7-6 keeps the tie-break going and
        // 8-6 ends it, winning the set 4-3 in games.
        for (int i = 0; i < 5; i++) score(0, false);
        for (int i = 0; i < 6; i++) score(1, false);
        score(0, false);
        assertTrue("7-6 is not enough", (Boolean) Host.get(m, "tieBreak"));
        score(0, false);
        assertFalse((Boolean) Host.get(m, "tieBreak"));
        assertEquals(4, games(0)[0]);
        assertEquals(1, Host.ints(m, "setsWon")[0]);
        assertEquals(1, Host.get(m, "setsPlayed"));
    }

    @Test
    public void aSetNeedsTwoClearGamesAndTheMatchEndsAtTheSetsNeeded() {
        h.freeze();
        // Games go to 2-2 and then 3-2, which is not two clear; 4-2 wins the first set.
        score(0, true);
        score(0, true);
        score(1, true);
        score(1, true);
        score(0, true);
        assertEquals("3-2 is not a set", 0, Host.get(m, "setsPlayed"));
        score(0, true);
        assertEquals(1, Host.ints(m, "setsWon")[0]);
        assertEquals(1, Host.get(m, "setsPlayed"));
        // Three games give side 1 the second set 3-0 and start a third; two more games and the
        // coded one make it 3-0 and end the match.
        for (int i = 0; i < 3; i++) score(1, true);
        assertEquals(1, Host.ints(m, "setsWon")[1]);
        assertEquals("a third set", 2, Host.get(m, "setsPlayed"));
        score(1, true);
        score(1, true);
        // Thawed before the code, because key entry needs the game's own thread to run.
        h.thaw();
        code(54, 55, 51, 56); // the computer takes the last game
        assertEquals(RESULTS, h.matchState());
        assertEquals(MATCH_OVER, Host.get(m, "setsPlayed"));
        int athlete = (Integer) Host.get(m, "playerAthlete");
        // losses is indexed by athlete number, so the player's athlete is read from the match
        // first.
        assertEquals("the loss is counted", 1, Host.ints(h.menu(), "losses")[athlete]);
    }

    @Test
    public void aFaultThenADoubleFaultGivesThePointToTheReceiver() {
        for (int serve = 0; serve < 2; serve++) {
            // a tapped serve has no power and falls short of the net
            h.until("the serve", () -> h.matchState() == SERVE && Host.ints(m, "action")[0] == 1);
            h.key(50);
            h.until("the fault", () -> log().size() > 0);
            assertEquals(serve == 0 ? "FAULT" : "DOUBLE FAULT", log().firstElement());
        }
        assertEquals(1, Host.ints(m, "firstServes")[0]);
        assertEquals(1, Host.ints(m, "secondServes")[0]);
        assertEquals(1, Host.ints(m, "doubleFaults")[0]);
        // One first serve and one second serve are counted, and the double fault gives side 1, the
        // receiver, one point.
        assertEquals(1, Host.ints(m, "pointCount")[1]);
    }

    @Test
    public void pauseMenuFromThePhoneWithSettingsControlsAndResume() throws Exception {
        // Pausing and resuming the MIDlet, as the phone does, must bring up the pause menu.
        MIDletBridge.getMIDletAccess((MIDlet) h.midlet).pauseApp();
        MIDletBridge.getMIDletAccess((MIDlet) h.midlet).startApp();
        h.until("the pause menu", () -> h.matchState() == PAUSED);
        h.paint();
        h.key(50);
        assertEquals(SETTINGS, h.matchState());
        h.paint();
        h.keys(Host.RIGHT, Host.LEFT_SOFT); // the sound off, then Back
        assertEquals(PAUSED, h.matchState());
        // musicMenu is the index of a sound player, which must be playing again once Back restores
        // the sound.
        assertEquals("the music again", Player.STARTED, h.soundState((Integer) Host.get(h.menu(), "musicMenu")));
        h.key(50);
        boolean kmh = (Boolean) Host.get(h.menu(), "metricUnits");
        // The unit is compared with the value read before, so the check holds whichever unit the
        // game started with.
        h.keys(Host.DOWN, Host.DOWN, Host.RIGHT, Host.RIGHT_SOFT);
        assertEquals(PAUSED, h.matchState());
        assertEquals("the unit changed", !kmh, Host.get(h.menu(), "metricUnits"));
        h.key(51);
        assertEquals(CONTROLS, h.matchState());
        h.paint();
        assertTrue(((Vector) Host.get(h.menu(), "pages")).size() > 0);
        h.key(Host.LEFT_SOFT);
        h.key(49);
        h.until("the match again", () -> h.matchState() == SERVE);
    }

    /**
     * Reads index 0, the player's entry, from each stat array so that two readings can be compared
     * after codes change them.
     */
    int[] playerStats() {
        String[] names = {"accuracy", "staminaGain", "staminaLoss", "maxPower", "minPower", "moveRate"};
        int[] stats = new int[names.length];
        for (int i = 0; i < names.length; i++) stats[i] = Host.ints(m, names[i])[0];
        return stats;
    }

    @Test
    public void codesForTheSuperAthleteAndForNoStaminaLoss() {
        int[] own = playerStats();
        h.key(Host.LEFT_SOFT);
        h.keys(35, 54, 50, 54, 52, 50, 50, 35, 54, 50, 54, 52, 50, 50); // the super athlete, on and off
        // The code entered twice turns the super athlete on and then off, and the stats must come
        // back exactly.
        assertArrayEquals("the athlete's own stats again", own, playerStats());
        h.keys(35, 51, 54, 51, 55, 52, 57); // no stamina loss
        h.freeze();
        // a perfect serve: the power meter at its mark
        Host.set(m, "ballX", Host.ints(m, "playerX")[0]);
        Host.set(m, "ballY", Host.ints(m, "playerY")[0]);
        Host.set(m, "ballZ", 8192);
        Host.set(m, "aimY", -21299);
        Host.set(m, "aimHeight", 7987);
        Host.set(m, "powerLevel", 53 << 12);
        Host.set(m, "safeShot", false);
        Host.call(m, "aimShot", 0);
        // trailActive marks a perfect shot, and under the no-stamina-loss code stamina must still
        // read 4096 after it.
        assertTrue("a perfect shot", (Boolean) Host.get(m, "trailActive"));
        assertEquals("no stamina lost", 4096, Host.ints(m, "stamina")[0]);
    }

    @Test
    public void exitGameAsksFirstAndCountsTheQuickMatchAsForfeited() {
        h.key(Host.LEFT_SOFT);
        h.key(52);
        assertEquals(EXIT, h.matchState());
        h.paint();
        // LEFT_SOFT on the exit question returns to the pause menu; only RIGHT_SOFT leaves, and
        // that counts one forfeited match.
        h.key(Host.LEFT_SOFT);
        assertEquals("No goes back", PAUSED, h.matchState());
        h.key(52);
        h.key(Host.RIGHT_SOFT);
        h.until("the main menu", () -> h.screen() == h.menu() && h.menuState() == 0);
        assertEquals(1, Host.get(h.menu(), "matchesForfeited"));
    }
}
