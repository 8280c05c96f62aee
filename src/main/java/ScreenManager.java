/*
 * Acts as the canvas that GameMIDlet shows. paint draws the frame through GameMIDlet.paintFrame,
 * then overlays up to two command labels or icons in the bottom corners. Key events go to
 * GameMIDlet.current(), except the two soft keys, which fire the command on their side instead.
 * Painting the frame, the key handlers and the visibility notifications all lock the MIDlet, the
 * same lock the game loop holds while it ticks, so none of them runs in the middle of a tick.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The full-screen canvas: paints the current screen, shows the commands on the soft keys
// and hands the keys to the current screen.
public final class ScreenManager extends Canvas {

    private final GameMIDlet app;
    /**
     * One slot per side: adding a second command of the same side replaces the first.
     */
    private final Command[] commands = new Command[2];
    private final Image[] images = new Image[2];

    public ScreenManager(GameMIDlet app) {
        this.app = app;
        // Full screen mode, so the canvas draws its own soft key labels.
        setFullScreenMode(true);
    }

    // BACK, CANCEL, STOP and EXIT go on the right soft key, the others on the left.
    private static int side(Command c) {
        int type = c.getCommandType();
        return type == Command.BACK || type == Command.CANCEL || type == Command.STOP || type == Command.EXIT ? 1 : 0;
    }

    public void addCommand(Command c, Image img) {
        commands[side(c)] = c;
        images[side(c)] = img;
    }

    public void removeCommand(Command c) {
        // A command is cleared only if it is still the one on its side; one that was already
        // replaced is left alone.
        if (c != null && commands[side(c)] == c) {
            commands[side(c)] = null;
        }
    }

    protected void paint(Graphics g) {
        synchronized (app) {
            app.paintFrame(g);
        }
        // Resets the clip, which Renderer.paint may have narrowed to its box.
        g.setClip(0, 0, getWidth(), getHeight());
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font);
        for (int i = 0; i < 2; i++) {
            if (commands[i] == null) {
                continue;
            }
            int anchor = (i == 0 ? Graphics.LEFT : Graphics.RIGHT) | Graphics.BOTTOM;
            int x = i == 0 ? 1 : getWidth() - 1;
            if (images[i] != null) {
                g.drawImage(images[i], x, getHeight() - 1, anchor);
            } else {
                g.setColor(0x000000);
                // A black copy one pixel down and right serves as a shadow behind the white label.
                g.drawString(commands[i].getLabel(), x + 1, getHeight(), anchor);
                g.setColor(0xFFFFFF);
                g.drawString(commands[i].getLabel(), x, getHeight() - 1, anchor);
            }
        }
    }

    protected void keyPressed(int keyCode) {
        synchronized (app) {
            // -6 fires the left command and -7 the right one; neither key ever reaches
            // onKeyPressed.
            if (keyCode == -6 || keyCode == -7) {
                Command c = commands[keyCode == -6 ? 0 : 1];
                if (c != null) {
                    app.current().onCommand(c);
                }
                return;
            }
            app.current().onKeyPressed(keyCode, getGameAction(keyCode));
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (app) {
            // Soft key releases are dropped as well, so screens never see a release without its
            // press.
            if (keyCode != -6 && keyCode != -7) {
                app.current().onKeyReleased(keyCode, getGameAction(keyCode));
            }
        }
    }

    protected void hideNotify() {
        synchronized (app) {
            app.onHide();
        }
    }

    protected void showNotify() {
        synchronized (app) {
            app.onShow();
        }
    }
}
