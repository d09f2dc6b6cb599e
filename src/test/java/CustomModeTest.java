/*
 * Drives the custom-mode menus through Host, reading the menu's and the match screen's fields by
 * reflection to check what was chosen, saved, resumed or simulated. Each test boots a fresh game
 * to the main menu and presses keys to pick athletes, court, difficulty and format. The helpers
 * chain in a fixed order: startMatch waits for the serve, winGame enters a pause-menu code and
 * waits for the next serve or the results, and exitMatch or leaveResults return to the menu. Tests
 * that call the game's methods directly freeze its thread first and thaw it after, so the game and
 * the test never act on its state at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Custom Mode: Exhibition and Tournament, each with the shortest format (2 games a set, 1 set). */
public class CustomModeTest {
    /**
     * SERVE and RESULTS are compared with the match screen's screenState; DRAW and QUESTION are
     * compared with the menu's state.
     */
    static final int SERVE = 15, RESULTS = 33554432, DRAW = 12, QUESTION = 4;

    /**
     * Replaced before every test by a newly booted MIDlet and quit after it, so no state carries
     * from one test to the next.
     */
    Host h;

    @Before
    public void boot() {
        h = Host.toMainMenu();
    }

    @After
    public void quit() {
        h.quit();
    }

    /** On the format screen: 2 games a set, 1 set a match. */
    void shortestFormat() {
        // The presses move from the format screen's default choices rather than setting values, so
        // a different default would reach a different format.
        h.keys(Host.LEFT, Host.LEFT, Host.LEFT, Host.LEFT, Host.DOWN, Host.RIGHT);
    }

    void startMatch() {
        // The wait needs both the match screen shown and its serve state, so later key presses
        // reach a match that is ready to serve.
        h.keys(Host.RIGHT_SOFT, Host.RIGHT_SOFT, Host.RIGHT_SOFT, Host.RIGHT_SOFT);
        h.until("the match", () -> h.screen() == h.match() && h.matchState() == SERVE);
    }

    /** Wins a game through the pause menu's code entry. */
    void winGame() {
        h.key(Host.LEFT_SOFT);
        // The wait also accepts the results state, because the game just won may end the match.
        h.keys(35, 55, 51, 56);
        h.until("the next serve", () -> h.matchState() == SERVE || h.matchState() == RESULTS);
    }

    void exitMatch() {
        // Pause soft key, the exit entry, then confirm; menuState 0 is the same main-menu state
        // that toMainMenu waits for.
        h.keys(Host.LEFT_SOFT, 52, Host.RIGHT_SOFT);
        h.until("the main menu", () -> h.screen() == h.menu() && h.menuState() == 0);
    }

    /** From the results through the serve statistics back to the menu. */
    void leaveResults() {
        // The first FIRE leaves the results and the second leaves the serve statistics; the wait
        // checks only that the menu screen is shown, and callers check its state.
        h.keys(Host.FIRE, Host.FIRE);
        h.until("the menu", () -> h.screen() == h.menu());
    }

    int menuInt(String name) {
        // The field must hold an Integer; a null value fails with a NullPointerException when it
        // is unboxed.
        return (Integer) Host.get(h.menu(), name);
    }

    void tournamentDraw() {
        // Takes the first choice on every screen, so each tournament test starts from the same
        // kind of draw.
        h.keys(50, 50, Host.RIGHT_SOFT, Host.RIGHT_SOFT, Host.RIGHT_SOFT); // first court, athlete, difficulty
        shortestFormat();
        h.key(Host.RIGHT_SOFT);
        assertEquals(DRAW, h.menuState());
        // Painting once makes any exception thrown while drawing the draw fail the test.
        h.paint();
    }

    @Test
    public void exhibitionPlaysWithTheChosenAthleteOpponentCourtDifficultyAndFormat() {
        h.keys(50, 49);
        h.keys(Host.RIGHT, Host.RIGHT_SOFT); // the second athlete
        h.paint();
        h.keys(Host.RIGHT, Host.RIGHT, Host.RIGHT_SOFT); // opponent 3
        h.paint();
        h.keys(Host.RIGHT, Host.RIGHT_SOFT); // the GB Championship, on grass
        h.paint();
        h.keys(Host.RIGHT, Host.RIGHT, Host.RIGHT_SOFT); // Hard
        h.paint();
        h.keys(Host.LEFT, Host.DOWN, Host.LEFT); // 5 games a set, 3 sets a match
        startMatch();
        Object m = h.match();
        // The match stores the choices as numbers: the second athlete is 1, Hard is level 2, and
        // three sets a match become setsToWin 2.
        assertEquals(1, Host.get(m, "playerAthlete"));
        assertEquals(3, Host.get(m, "opponentAthlete"));
        assertEquals(1, Host.get(m, "surface"));
        assertEquals(2, Host.get(m, "level"));
        assertEquals(5, Host.get(m, "maxGames"));
        assertEquals(2, Host.get(m, "setsToWin"));
    }

    @Test
    public void savedExhibitionResumesOnYesAndIsForfeitedOnNo() {
        // Plays one game of a shortest-format exhibition and leaves through Exit; choosing the
        // same mode again must then ask whether to resume.
        h.keys(50, 49, Host.RIGHT_SOFT, Host.RIGHT_SOFT, Host.RIGHT_SOFT, Host.RIGHT_SOFT);
        shortestFormat();
        startMatch();
        winGame();
        exitMatch();
        h.keys(50, 49);
        assertEquals(QUESTION, h.menuState());
        h.paint();
        // RIGHT_SOFT answers yes to the resume question.
        h.key(Host.RIGHT_SOFT);
        h.until("the resumed match", () -> h.screen() == h.match() && h.matchState() == SERVE);
        // gameScores[0][0] is the player's games in the first set, so 1 shows the won game came
        // back with the match.
        assertEquals(1, ((int[][]) Host.get(h.match(), "gameScores"))[0][0]);
        assertEquals("the receiver of the first game serves", 1, Host.get(h.match(), "servingSide"));
        exitMatch();
        // This time LEFT_SOFT answers no, so the saved match is counted as forfeited and the menu
        // goes on to state 6.
        h.keys(50, 49, Host.LEFT_SOFT);
        assertEquals("a new choice", 6, h.menuState());
        assertEquals("forfeited", 1, menuInt("matchesForfeited"));
        // Asking for the mode again now skips the question, because the forfeited match is no
        // longer saved.
        h.keys(Host.LEFT_SOFT, 49);
        assertEquals("nothing left to resume", 6, h.menuState());
    }

    @Test
    public void tournamentWinsMoveThePlayerOnUntilTheChampion() {
        tournamentDraw();
        // slots holds athlete numbers, so the player is looked up by athlete number and not by
        // position.
        int player = ((int[]) Host.get(h.menu(), "athleteChoices"))[menuInt("playerIndex")];
        // With the shortest format, two won games end each match, and three rounds won take the
        // player to the final slot.
        for (int round = 0; round < 3; round++) {
            assertEquals(round, menuInt("round"));
            startMatch();
            winGame();
            winGame();
            assertEquals(RESULTS, h.matchState());
            leaveResults();
            assertEquals(DRAW, h.menuState());
            h.paint();
            assertEquals(round + 1, menuInt("round"));
            int[] slots = Host.ints(h.menu(), "slots");
            int[] offsets = Host.ints(h.menu(), "groupOffsets");
            boolean found = false;
            // groupOffsets gives where each round's slots begin; the next round is searched from
            // offsets[round + 1] up to the following offset, and after the third round up to slot
            // 15. For round 0 that is offsets[1] up to offsets[2].
            for (int i = offsets[round + 1]; i < (round == 2 ? 15 : offsets[round + 2]); i++) found |= slots[i] == player;
            assertTrue("the player moved on", found);
        }
        assertEquals("the champion", player, Host.ints(h.menu(), "slots")[14]);
    }

    @Test
    public void savedTournamentResumesItsMatchAfterAQuickMatch() {
        tournamentDraw();
        int opponent = menuInt("opponentIndex");
        // The copy is kept for comparison in case the game later changes the slots array in place.
        int[] slots = (int[]) Host.ints(h.menu(), "slots").clone();
        startMatch();
        winGame();
        exitMatch();
        h.key(49); // a quick match in between, two games won, and left
        startMatch();
        winGame();
        winGame();
        exitMatch();
        h.freeze();
        // Clearing the draw with the game frozen means the later comparison can only pass if the
        // draw is read back when the tournament resumes.
        Host.call(h.menu(), "resetSlots"); // the draw comes back from the record
        h.thaw();
        h.keys(50, 50);
        assertEquals(QUESTION, h.menuState());
        h.key(Host.RIGHT_SOFT);
        h.until("the resumed match", () -> h.screen() == h.match() && h.matchState() == SERVE);
        assertEquals(opponent, Host.get(h.match(), "opponentAthlete"));
        assertEquals(1, ((int[][]) Host.get(h.match(), "gameScores"))[0][0]);
        // The draw after resuming must match the one from before the first match, element by
        // element.
        assertEquals(java.util.Arrays.toString(slots), java.util.Arrays.toString(Host.ints(h.menu(), "slots")));
    }

    @Test
    public void simulatedSetsAndMatchesKeepToTheFormat() {
        // The whole test runs frozen and calls the menu's methods directly.
        h.freeze();
        Object menu = h.menu();
        Host.set(menu, "gamesPerSetIndex", 4); // 6 games a set
        Host.set(menu, "setsToWinIndex", 2); // 3 sets to win, of 5
        Host.set(menu, "setsPerMatchIndex", 2);
        // Forty draws, each reset, shuffled and started from round 0, so a rare bad set score is
        // likely to show up.
        for (int draw = 0; draw < 40; draw++) {
            Host.call(menu, "resetSlots");
            Host.call(menu, "shuffleSlots", 0);
            Host.set(menu, "round", 0);
            assertTrue("the player's match is left to play", (Boolean) Host.call(menu, "simulateRound"));
            int[] scores = Host.ints(menu, "scores");
            int[][] sets = (int[][]) Host.get(menu, "matchScores");
            // Starts at index 2 so the first pair, the player's unplayed match, is skipped; each
            // step of two is one simulated match.
            for (int i = 2; i < 8; i += 2) {
                assertEquals("the winner has the sets needed", 3, Math.max(scores[i], scores[i + 1]));
                assertTrue(Math.min(scores[i], scores[i + 1]) < 3);
                for (int s = 0; s < 5; s++) {
                    int won = Math.max(sets[i][s], sets[i + 1][s]), lost = Math.min(sets[i][s], sets[i + 1][s]);
                    // Sets after the last one played, that is at index scores[i] + scores[i + 1]
                    // and beyond, must be empty; for a 3-1 result, sets 0 to 3 are checked and set
                    // 4 must be 0.
                    if (s >= scores[i] + scores[i + 1]) {
                        assertEquals("no set after the match", 0, won);
                    } else {
                        // A played set ends at 6 or more with a two-game lead, or at 7-6; for
                        // example 6-4 and 7-5 pass, 6-5 fails, and 8-6 fails the check below.
                        assertTrue(won + "-" + lost, won >= 6 && won - lost >= 2 || won == 7 && lost == 6);
                        assertTrue(won + "-" + lost, won <= 7);
                    }
                }
            }
        }
    }

    @Test
    public void aPlayerWhoLostLeavesTheDrawWhichIsPlayedOut() {
        tournamentDraw();
        int player = ((int[]) Host.get(h.menu(), "athleteChoices"))[menuInt("playerIndex")];
        h.freeze();
        // The player's match is recorded as a loss, 1 set to 3; the rest of the draw is then
        // played out at once, so the round reaches 3 and roundsFinished is set.
        Host.call(h.menu(), "recordResult", (Object) new int[][] {{1, 0, 0, 0, 0}, {3, 0, 0, 0, 0}});
        assertEquals(3, menuInt("round"));
        assertTrue((Boolean) Host.get(h.menu(), "roundsFinished"));
        int[] slots = Host.ints(h.menu(), "slots");
        // Slots 8 to 14 hold the later rounds, and the player must appear in none of them.
        for (int i = 8; i < 15; i++) assertTrue("the player is out", slots[i] != player);
        // Integer division by 8 sorts athlete numbers into groups of eight, and the champion must
        // be in the player's group.
        assertTrue("a champion of the group", slots[14] / 8 == player / 8);
        h.thaw();
    }
}
