/*
 * MIDlet entry point: the constructor records the sole instance and creates the GameCanvas; quit
 * destroys it and clears instance.
 */
import javax.microedition.midlet.MIDlet;

public class GMIDlet extends MIDlet {

    public static GMIDlet instance = null;

    public GMIDlet() {
        instance = this;
        new GameCanvas();
    }

    public final void startApp() {
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean destroy) {
    }

    public static final void quit() {
        instance.notifyDestroyed();
        instance = null;
    }
}
