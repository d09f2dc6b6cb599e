import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashesLeadToTheMainMenuAndTheLeftSoftKeyQuits() {
        Host h = Host.toMainMenu();
        h.key(Host.LEFT_SOFT);
        h.until("the MIDlet destroyed", () -> (Boolean) Host.get(h.midlet, "destroyed"));
        assertTrue((Boolean) Host.get(h.midlet, "destroyed"));
        h.quit();
    }
}
