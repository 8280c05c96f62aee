import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays the sound resources through MMAPI; while disabled it stays silent.
public final class SoundPlayer {

    private Player player;
    private boolean enabled = true;

    // Plays sound id (a WAV resource); loops -1 plays it for ever.
    public void showMessage(int id, int loops) {
        clear();
        if (!enabled) {
            return;
        }
        try {
            player = Manager.createPlayer(ResourceLoader.open(id), "audio/x-wav");
            player.setLoopCount(loops);
            player.start();
        } catch (Throwable e) {
            clear();
        }
    }

    public void clear() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }

    public void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            clear();
        }
    }
}
