/*
 * Entry point. Only the first startApp call creates the GameCanvas, shows it and runs it on its
 * own thread. quit clears running and reports the MIDlet destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BGMidlet extends MIDlet {

    GameCanvas canvas = null;
    boolean running = true;

    public void startApp() {
        // The null check stops a resume after pauseApp from building a second canvas and thread.
        if (canvas == null) {
            Display display = Display.getDisplay(this);
            canvas = new GameCanvas(this);
            display.setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void quit() {
        try {
            running = false;
            destroyApp(true);
            notifyDestroyed();
        } catch (Exception exception) {
        }
    }
}
