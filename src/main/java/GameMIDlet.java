/*
 * Runs the application frame. startApp builds the canvas, the sound player, the icons and the
 * assets once, then starts one thread whose loop calls tick and repaints about every 40 ms. tick
 * drives the subclass intro until updateIntro returns false, then builds the menu. From then on it
 * switches the current screen between the menu and the game, following GameState's next action.
 * The loop's tick and the canvas's paint, key and visibility handlers all lock this MIDlet, so
 * only one of them works on the game at a time. Settings marked dirty are written back on each
 * tick after the intro and again on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The MIDlet frame: the canvas, the settings and one loop thread that runs the intro, then the menu or the game.
public abstract class GameMIDlet extends MIDlet implements Runnable {

    /**
     * Set from the canvas size in startApp, before loadIcons and loadAssets run, so the subclass
     * can lay out against them.
     */
    public static int screenWidth, screenHeight;
    /**
     * Set in the constructor; Renderer.paint reaches the menu's colour table through it.
     */
    private static GameMIDlet instance;

    public ScreenManager canvas;
    public SoundPlayer sound;
    public ScriptScreen menu;
    private GameCallbacks current;
    private boolean started, running, intro = true;
    /**
     * The sound setting last passed to applySound; starting at -1 makes the first tick after the
     * intro call applySound unless the stored setting is itself -1.
     */
    private int appliedSound = -1;

    protected GameMIDlet() {
        instance = this;
        // Loaded before startApp, so the subclass constructor and loadAssets already see the
        // stored settings.
        GameState.loadSettings();
    }

    public static GameMIDlet getInstance() {
        return instance;
    }

    protected abstract void loadAssets();

    protected abstract void loadIcons();

    protected abstract boolean updateIntro(int dt, int now);

    protected abstract void paintIntro(Graphics g);

    protected abstract void onShow();

    protected abstract void onHide();

    protected abstract void applySound();

    protected abstract void paintMenuBackground(Graphics g);

    protected void startApp() {
        // startApp runs again on each resume; only the first call builds anything, and later calls
        // just show the canvas again.
        if (!started) {
            started = true;
            canvas = new ScreenManager(this);
            screenWidth = canvas.getWidth();
            screenHeight = canvas.getHeight();
            sound = new SoundPlayer();
            loadIcons();
            loadAssets();
            running = true;
            // Started last, after running is set, because the loop ends as soon as running is
            // false.
            new Thread(this).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
        sound.stop();
        if (GameState.dirty) {
            GameState.saveSettings();
        }
    }

    // The screen that gets the keys and commands: the game (this MIDlet) during the intro and in play, else the menu.
    GameCallbacks current() {
        return current == null ? (GameCallbacks) this : current;
    }

    public void refreshCommands() {
        canvas.repaint();
    }

    public void run() {
        long start = System.currentTimeMillis();
        long last = start;
        while (running) {
            long now = System.currentTimeMillis();
            // dt is the time since the previous tick; the second argument to tick is the time
            // since the thread started.
            int dt = (int) (now - last);
            last = now;
            synchronized (this) {
                tick(dt, (int) (now - start));
            }
            canvas.repaint();
            canvas.serviceRepaints();
            try {
                // Sleeps whatever is left of a 40 ms frame, but at least 5 ms: a tick and paint
                // that take 32 ms sleep 8, and one that takes 50 ms sleeps 5.
                Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
    }

    void tick(int dt, int now) {
        if (intro) {
            if (!updateIntro(dt, now)) {
                intro = false;
                // The menu exists only from here on; until then menu is null and current() returns
                // the game.
                menu = new ScriptScreen(canvas);
                current = menu;
            }
            return;
        }
        if (GameState.getValue(3) != appliedSound) {
            appliedSound = GameState.getValue(3);
            applySound();
        }
        if (GameState.dirty) {
            GameState.saveSettings();
        }
        // the action the menu asks for: 1 plays, 4 ends the MIDlet, else the menu
        int action = GameState.getNextAction();
        if (action == 4) {
            // destroyApp clears running and saves dirty settings, so the loop stops after this
            // tick.
            destroyApp(true);
            notifyDestroyed();
            return;
        }
        GameCallbacks next = action == 1 ? (GameCallbacks) this : menu;
        if (next != current) {
            current = next;
            // Only the game has enter called when it becomes current; the menu is switched to
            // without it.
            if (next != menu) {
                next.enter();
            }
        }
        // applyTransition runs before update on every tick.
        current.applyTransition();
        current.update(dt, 0);
    }

    void paintFrame(Graphics g) {
        if (intro) {
            paintIntro(g);
            return;
        }
        // The menu's screen is painted over the subclass background.
        if (current == menu) {
            paintMenuBackground(g);
        }
        current.paintScreen(g, false);
    }
}
