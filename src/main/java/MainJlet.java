import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It shows the boot canvas, which checks the protected payload; after the boot the
 * canvas calls prepareGame and startGame, which put the game canvas on the screen.
 */
public final class MainJlet extends MIDlet {
    public static MainJlet instance;
    private GameCanvas canvas;

    public MainJlet() {
        instance = this;
    }

    /**
     * The first start shows the boot canvas; a start after pauseApp finds a canvas current and
     * goes on with it.
     */
    protected void startApp() {
        if (Display.getDisplay(this).getCurrent() == null) {
            new GameCanvas(this, 0).startThread();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void prepareGame() {
        canvas = new GameCanvas(this);
    }

    public void startGame() {
        Display.getDisplay(this).setCurrent(canvas);
    }
}
