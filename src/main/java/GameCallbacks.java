import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface GameCallbacks {

	public void start();

	public void stop();

	public void onPointerPressed(int x, int y);

	public void paintScreen(Graphics g, boolean b);

	public void onPointerDragged(int x, int y);

	public void onPointerReleased(int x, int y);

	public void onCommand(Command c);
}
