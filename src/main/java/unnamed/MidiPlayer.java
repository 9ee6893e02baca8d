/*
 * Loads a MIDI resource from the classpath into a Mobile Media API player, sets its loop count and
 * prefetches it in the constructor, so that play() only has to start it.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer {

    /**
     * Set before start() is called, so each instance starts its player at most once, even if
     * start() throws.
     */
    public boolean started;
    private Player player;
    private InputStream stream;

    public MidiPlayer(String resPath, int loops) {
        try {
            this.stream = this.getClass().getResourceAsStream(resPath);
            this.player = Manager.createPlayer(this.stream, "audio/midi");
            if (this.player == null) {
                return;
            }
            this.player.setLoopCount(loops);
            // Realizing and prefetching here moves resource acquisition out of play().
            this.player.realize();
            this.player.prefetch();
            this.started = false;
        }
        catch (Exception e) {
            // If loading or player creation fails, player stays null and play() does nothing.
            e.printStackTrace();
        }
    }

    public final void play() {
        if (this.player != null && !this.started) {
            try {
                this.started = true;
                this.player.start();
            }
            catch (MediaException mediaException) {
                mediaException.printStackTrace();
            }
        }
    }
}
