import javax.microedition.midlet.MIDlet;

// Starts headless MicroEmulator once in this JVM (record stores in memory), so that Image, Font and RecordStore work.
public final class Emulator extends MIDlet {

    private static boolean started;

    public static synchronized void start() {
        if (!started) {
            // Runs once per JVM, so the record stores and GameState's static fields carry over
            // from test to test.
            started = true;
            org.microemu.app.Headless.main(new String[]{"Emulator"});
        }
    }

    // An Ally with its icons and assets loaded, as GameMIDlet.startApp leaves it, without the loop thread.
    public static Ally game() {
        start();
        // No canvas is shown, so the screen size is set by hand.
        GameMIDlet.screenWidth = 176;
        GameMIDlet.screenHeight = 220;
        // Clears an action left by an earlier test.
        GameState.setNextAction(0);
        Ally ally = new Ally();
        ally.canvas = new ScreenManager(ally);
        ally.sound = new SoundPlayer();
        ally.loadIcons();
        ally.loadAssets();
        return ally;
    }

    // A private member of Ally or its framework, for the tests that drive the game between its frames.
    public static Object field(Class owner, Object of, String name) throws Exception {
        // Finds only fields declared on owner itself, so pass the class that declares an inherited
        // field.
        java.lang.reflect.Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    public static int intField(Object of, String name) throws Exception {
        // Looks only at the object's own class, as call does.
        return ((Integer) field(of.getClass(), of, name)).intValue();
    }

    public static Object call(Object of, String name, Class[] types, Object[] args) throws Exception {
        java.lang.reflect.Method m = of.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(of, args);
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
