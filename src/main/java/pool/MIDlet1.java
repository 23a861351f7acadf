package pool;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDlet1 extends MIDlet {
    public PoolCanvas screen = new PoolCanvas(this);
    private Display display;

    public MIDlet1() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        this.startApp();
    }

    public void startApp() {
        this.display.setCurrent(screen);
    }

    public void pauseApp() {
        this.display.setCurrent(null);
    }

    public void destroyApp(boolean flag) {
        this.notifyDestroyed();
    }

    public void exitApp() {
        this.notifyDestroyed();
    }

    public void quitApp() {
        this.notifyDestroyed();
    }
}
