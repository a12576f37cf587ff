/*
 * Creates the single game canvas at construction and forwards startApp and pauseApp to its resume
 * and pause; destroyApp only signals destruction.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
    static long serialVersion = 12345678;
    static cMIDlet instance;
    static SplinterCellCanvas game;

    public cMIDlet() {
        cMIDlet.instance = this;
        game = new SplinterCellCanvas();
    }

    public final void startApp() {
        game.resume();
    }

    public final void pauseApp() {
        game.pause();
    }

    public final void destroyApp(boolean z) {
        notifyDestroyed();
    }
}
