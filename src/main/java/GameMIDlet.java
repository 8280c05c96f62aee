import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The MIDlet frame: the canvas, the settings and one loop thread that runs the intro, then the menu or the game.
public abstract class GameMIDlet extends MIDlet implements Runnable {

    public static int screenWidth, screenHeight;
    private static GameMIDlet instance;

    public ScreenManager commandBar;
    public SoundPlayer menuBar;
    public ScriptScreen screenHost;
    private GameCallbacks current;
    private boolean started, running, intro = true;
    private int appliedSound = -1;

    protected GameMIDlet() {
        instance = this;
        GameState.loadSettings();
    }

    public static GameMIDlet getInstance() {
        return instance;
    }

    protected abstract void loadAssets();

    protected abstract void loadIcons();

    protected abstract boolean updateMenu(int dt, int now);

    protected abstract void paintLoading(Graphics g);

    protected abstract void startGame();

    protected abstract void onHide();

    protected abstract void pauseGame();

    protected abstract void drawButtons(Graphics g);

    protected void startApp() {
        if (!started) {
            started = true;
            commandBar = new ScreenManager(this);
            screenWidth = commandBar.getWidth();
            screenHeight = commandBar.getHeight();
            menuBar = new SoundPlayer();
            loadIcons();
            loadAssets();
            running = true;
            new Thread(this).start();
        }
        Display.getDisplay(this).setCurrent(commandBar);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
        menuBar.clear();
        if (GameState.dirty) {
            GameState.saveSettings();
        }
    }

    // The screen that gets the keys and commands: the game (this MIDlet) during the intro and in play, else the menu.
    GameCallbacks current() {
        return current == null ? (GameCallbacks) this : current;
    }

    public void refreshCommands() {
        commandBar.repaint();
    }

    public void run() {
        long start = System.currentTimeMillis();
        long last = start;
        while (running) {
            long now = System.currentTimeMillis();
            int dt = (int) (now - last);
            last = now;
            synchronized (this) {
                tick(dt, (int) (now - start));
            }
            commandBar.repaint();
            commandBar.serviceRepaints();
            try {
                Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
    }

    void tick(int dt, int now) {
        if (intro) {
            if (!updateMenu(dt, now)) {
                intro = false;
                screenHost = new ScriptScreen(commandBar);
                current = screenHost;
            }
            return;
        }
        if (GameState.getValue(3) != appliedSound) {
            appliedSound = GameState.getValue(3);
            pauseGame();
        }
        if (GameState.dirty) {
            GameState.saveSettings();
        }
        // the action the menu asks for: 1 plays, 4 ends the MIDlet, else the menu
        int track = GameState.getMusicTrack();
        if (track == 4) {
            destroyApp(true);
            notifyDestroyed();
            return;
        }
        GameCallbacks next = track == 1 ? (GameCallbacks) this : screenHost;
        if (next != current) {
            current = next;
            if (next != screenHost) {
                next.stop();
            }
        }
        current.start();
        current.onPointerPressed(dt, 0);
    }

    void paintFrame(Graphics g) {
        if (intro) {
            paintLoading(g);
            return;
        }
        if (current == screenHost) {
            drawButtons(g);
        }
        current.paintScreen(g, false);
    }
}
