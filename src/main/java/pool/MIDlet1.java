/*
 * MIDP entry point that shows one PoolCanvas on start, clears the current screen on pause, and
 * ends the application from destroyApp, exitApp or quitApp.
 */
package pool;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDlet1 extends MIDlet {
    public PoolCanvas screen;
    private Display display;

    public MIDlet1() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
    }

    public void startApp() {
        // Created only on the first start, so resuming after a pause shows the same canvas.
        if (this.screen == null) {
            this.screen = new PoolCanvas(this);
        }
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
