import javax.microedition.midlet.MIDlet;

// Starts headless MicroEmulator once in this JVM (record stores in memory), so that Image, Font and RecordStore work.
public final class Emulator extends MIDlet {

    private static boolean started;

    public static synchronized void start() {
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[]{"Emulator"});
        }
    }

    // An Ally with its icons and assets loaded, as GameMIDlet.startApp leaves it, without the loop thread.
    public static Ally game() {
        start();
        GameMIDlet.screenWidth = 176;
        GameMIDlet.screenHeight = 220;
        GameState.setMusicTrack(0);
        Ally ally = new Ally();
        ally.commandBar = new ScreenManager(ally);
        ally.menuBar = new SoundPlayer();
        ally.loadIcons();
        ally.loadAssets();
        return ally;
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
