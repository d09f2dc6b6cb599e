/*
 * Boots without toMainMenu so that each splash state can be checked and painted. One test steps
 * through the splashes to the main menu and quits with the left soft key; the other pauses during
 * the first splash and checks that the pause does not count toward its time.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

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

    @Test
    public void aPauseByThePhoneDoesNotCountInTheSplashTime() throws Exception {
        Host h = Host.boot();
        // The pause starts only once the first splash shows and initial is false.
        h.until("the first splash", () -> h.screen() == h.menu() && h.menuState() == 101
            && !(Boolean) Host.get(h.midlet, "initial"));
        MIDletBridge.getMIDletAccess((MIDlet) h.midlet).pauseApp();
        // A pause of 4.5 seconds, after which the first splash must still show 300 milliseconds
        // after resuming.
        Host.sleep(4500);
        MIDletBridge.getMIDletAccess((MIDlet) h.midlet).startApp();
        Host.sleep(300);
        assertEquals("still the first splash", 101, h.menuState());
        h.until("the second splash", () -> h.menuState() == 103);
        h.quit();
    }
}
