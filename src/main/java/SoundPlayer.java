import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays the sound resources through MMAPI; while disabled it stays silent.
public final class SoundPlayer {

    private Player player;
    private boolean enabled = true;

    // Plays sound id (a WAV resource); loops -1 plays it for ever.
    public void play(int id, int loops) {
        // One sound at a time: a new one stops the last, even while disabled.
        stop();
        if (!enabled) {
            return;
        }
        try {
            player = Manager.createPlayer(ResourceLoader.open(id), "audio/x-wav");
            player.setLoopCount(loops);
            player.start();
        } catch (Throwable e) {
            // Any failure, errors included, leaves no player.
            stop();
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }

    public void setEnabled(boolean on) {
        // Enabling again does not restart a stopped sound.
        enabled = on;
        if (!on) {
            stop();
        }
    }
}
