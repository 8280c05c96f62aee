/*
 * Declares the hooks a screen supplies for entering, timed updates, painting, key presses and
 * releases, and handling commands.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface GameCallbacks {

	public void applyTransition();

	public void enter();

	public void update(int dt, int now);

	public void paintScreen(Graphics g, boolean overlay);

	public void onKeyPressed(int keyCode, int gameAction);

	public void onKeyReleased(int keyCode, int gameAction);

	public void onCommand(Command c);
}
