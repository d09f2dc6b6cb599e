import org.junit.Test;
import java.util.Arrays;
public class ScratchTest {
    void p(Host h, String what) {
        Object mm = h.menu();
        System.err.println(what + ": menu state " + h.menuState() + " sel " + Arrays.toString(Host.ints(mm,"optionSelected")) + " p=" + Host.get(mm,"playerIndex") + " o=" + Host.get(mm,"opponentIndex") + " s=" + Host.get(mm,"surfaceIndex") + " d=" + Host.get(mm,"difficultyIndex") + " ai=" + Host.get(mm,"aiIndex") + " round=" + Host.get(mm,"round") + " slots=" + Arrays.toString(Host.ints(mm,"slots")) + " scores=" + Arrays.toString(Host.ints(mm,"scores")) + " ms=" + Arrays.deepToString((int[][])Host.get(mm,"matchScores")) + " pair=" + Host.get(mm,"pairA") + "/" + Host.get(mm,"pairB") + " fin=" + Host.get(mm,"roundsFinished"));
    }
    void win(Host h, int games) {
        h.keys(Host.RIGHT_SOFT, Host.RIGHT_SOFT, Host.RIGHT_SOFT, Host.RIGHT_SOFT);
        h.until("match", () -> h.screen() == h.match() && h.matchState() == 15);
        System.err.println("opponent tier " + Host.get(h.match(), "opponentTier") + " player tier " + Host.get(h.match(), "playerTier"));
        for (int i = 0; i < games; i++) { h.key(Host.LEFT_SOFT); h.keys(35, 55, 51, 56); h.until("pt", () -> h.matchState() == 15 || h.matchState() == 33554432); }
        h.keys(-5, -5);
        h.until("menu", () -> h.screen() == h.menu());
    }
    @Test
    public void t() {
        Host h = Host.toMainMenu();
        h.keys(50, 50); p(h, "tournament");
        h.keys(Host.RIGHT_SOFT); p(h, "athlete");
        h.keys(Host.RIGHT_SOFT); p(h, "difficulty");
        h.keys(Host.RIGHT_SOFT); p(h, "format");
        h.keys(Host.LEFT, Host.LEFT, Host.LEFT, Host.LEFT, Host.DOWN, Host.RIGHT);
        h.keys(Host.RIGHT_SOFT); p(h, "draw");
        h.keys(Host.RIGHT_SOFT, Host.RIGHT_SOFT, Host.RIGHT_SOFT, Host.RIGHT_SOFT);
        h.until("match", () -> h.screen() == h.match() && h.matchState() == 15);
        h.key(Host.LEFT_SOFT); h.keys(35, 55, 51, 56); h.until("pt", () -> h.matchState() == 15);
        h.keys(Host.LEFT_SOFT, 52, Host.RIGHT_SOFT);
        h.until("menu", () -> h.screen() == h.menu());
        p(h, "exited");
        h.keys(50, 50); p(h, "question");
        h.key(Host.RIGHT_SOFT);
        h.until("match", () -> h.screen() == h.match() && h.matchState() == 15);
        System.err.println("resumed: match games " + Arrays.deepToString((int[][])Host.get(h.match(),"gameScores")) + " opp " + Host.get(h.match(), "opponentTier"));
        h.key(Host.LEFT_SOFT); h.keys(35, 54, 55, 51, 56); h.until("pt", () -> h.matchState() == 15 || h.matchState() == 33554432);
        h.key(Host.LEFT_SOFT); h.keys(35, 54, 55, 51, 56); h.until("pt", () -> h.matchState() == 15 || h.matchState() == 33554432);
        h.key(Host.LEFT_SOFT); h.keys(35, 54, 55, 51, 56); h.until("pt", () -> h.matchState() == 15 || h.matchState() == 33554432);
        System.err.println("lost? " + h.matchState() + " games " + Arrays.deepToString((int[][])Host.get(h.match(),"gameScores")));
        h.keys(-5, -5);
        h.until("menu", () -> h.screen() == h.menu());
        p(h, "after loss");
        h.key(Host.RIGHT_SOFT); p(h, "end");
        h.keys(50, 50); p(h, "new tournament");
        h.quit();
    }
}
