import org.junit.Test;

public class StartTest {
    @Test
    public void splashesLeadToTheMainMenuAndTheLeftSoftKeyQuits() {
        Host h = Host.boot();
        h.until("the first splash", () -> h.screen() == h.menu() && h.menuState() == 101);
        h.paint();
        h.until("the second splash", () -> h.menuState() == 103);
        h.paint();
        h.key(49);
        h.until("the third splash", () -> h.menuState() == 102);
        h.paint();
        h.key(49);
        h.until("the main menu", () -> h.menuState() == 0 && h.screen() == h.menu());
        h.paint();
        h.key(Host.LEFT_SOFT);
        h.until("the MIDlet destroyed", () -> (Boolean) Host.get(h.midlet, "destroyed"));
    }
}
