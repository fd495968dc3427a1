/*
 * The MIDlet that the host starts. startApp makes the game once, on the MIDlet's Display, and runs
 * it in a thread of its own; the game ends the MIDlet through destroyApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class P11 extends MIDlet {
    public static P11 midlet = null;

    protected void startApp() {
        if (midlet != null) {
            return;
        }
        midlet = this;
        new Thread(new GameScreen(Display.getDisplay(this))).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
