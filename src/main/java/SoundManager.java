/*
 * Loads sounds into an indexed list of MMAPI players and plays or stops them by index, keeping at
 * most one player marked current. loadSound picks a MIME type from the file extension, realizes
 * the player and returns its list index. playSound and stopSound take that index, and releaseAll
 * closes every player and empties the list. All four methods synchronize on the object.
 */
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundManager {
    public static final SoundManager instance;
    public boolean soundEnabled;
    private Vector players;
    private final Class resourceClass;
    private int currentPlayer;


    static {
        instance = new SoundManager();
    }

    public SoundManager() {

        this.soundEnabled = true;
        this.players = new Vector(3);
        // Its class is used only to open resources by absolute path.
        this.resourceClass = new Object().getClass();
        this.currentPlayer = -1;
    }


    public synchronized int loadSound(String name, int priority) {

        // Stays -1 when the extension is unknown or when creating or realizing the player fails.
        int id = -1;
        String type = null;

        if (name.endsWith(".wav"))
            type = "audio/x-wav";
        else if (name.endsWith(".midm") || name.endsWith(".midp") || name.endsWith(".mid"))
            type = "audio/midi";
        else if (name.endsWith(".tone"))
            type = "audio/x-tone-seq";
        else if (name.endsWith(".mp3"))
            type = "audio/x-mp3";

        if (type == null) return -1;

        Player player = null;
        try {

            // The leading slash resolves the name from the resource root.
            player = Manager.createPlayer(resourceClass.getResourceAsStream("/" + name), type);

            player.realize();
            this.players.addElement(player);
            id = this.players.size() - 1;
            currentPlayer = id;

        } catch (Exception e) {
            if (player != null) player.close();
        }

        return id;
    }


    public synchronized void playSound(int index, int count) {

        if (!this.soundEnabled) return;

        Player player = null;
        // index must come from loadSound; elementAt throws for one outside the list.
        Object obj = this.players.elementAt(index);

        if (obj instanceof Long) {
            // A Long entry packs the tone frequency in its upper 32 bits and the duration in the
            // lower 32 bits.
            long packed = ((Long)obj).longValue();
            long freq = packed >>> 32;
            long duration = packed & 0xFFFFFFFFL;

            try {
                Manager.playTone((int)freq, (int)duration, 300);
            } catch (Exception e) {}

        } else if (obj instanceof Player) {
            player = (Player)obj;

            if (player == null) return;

            try {
                // Replaying the current sound stops and deallocates it before setting the loop
                // count, since MMAPI rejects setLoopCount on a started player.
                if (currentPlayer == index) {

                    player.stop();
                    player.deallocate();
                    player.setLoopCount(count);
                    player.start();

                } else if (currentPlayer >= 0) {
                    ((Player)this.players.elementAt(currentPlayer)).deallocate();

                    // Both the previous current player and this one are deallocated before this
                    // one starts and becomes current.
                    player.deallocate();
                    currentPlayer = index;
                    player.setLoopCount(count);
                    player.start();

                } else {
                    currentPlayer = index;
                    player.setLoopCount(count);
                    player.start();
                }

            } catch (Exception e) {}
        }
    }


    public synchronized void stopSound(int index) {

        Player player = null;
        Object obj = this.players.elementAt(index);

        if (obj instanceof Player) {
            player = (Player)obj;

            if (player != null) {
                try {

                    player.stop();
					player.deallocate();

                } catch (MediaException e) {
                } catch (IllegalStateException e) {}
            }
        }
    }


    public synchronized void releaseAll() {
        try {

            for (int i = 0; i < this.players.size(); i++) {
                if (this.players.elementAt(i) instanceof Player)
                    ((Player)this.players.elementAt(i)).close();
            }

        } catch (IllegalStateException ex) {}

        // Indices from loadSound are invalid afterwards, because the list starts again from 0.
        this.players.removeAllElements();
    }
}
