package pool;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts pool.MIDlet1 in MicroEmulator's Headless host, once per test JVM,
 * and drives its canvas as a player does, through keyPressed / keyReleased.
 */
final class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    /**
     * Set once and never cleared: all tests in a JVM share this MIDlet and its canvas.
     */
    private static MIDlet1 midlet;

    private Phone() {
    }

    /** The MIDlet the host started; its canvas has loaded and shows the main menu. */
    static synchronized MIDlet1 midlet() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--usesystemclassloader", "pool.MIDlet1"});
            waitFor("the MIDlet to start", 60000, new Condition() {
                public boolean holds() {
                    return MIDletBridge.getCurrentMIDlet() instanceof MIDlet1
                            && ((MIDlet1) MIDletBridge.getCurrentMIDlet()).screen != null;
                }
            });
            midlet = (MIDlet1) MIDletBridge.getCurrentMIDlet();
            final PoolCanvas canvas = midlet.screen;
            waitFor("the images and font", 120000, new Condition() {
                public boolean holds() {
                    // Index 39 is the last of the 40 font glyphs.
                    return canvas.fontImages[39] != null && canvas.loadingDone;
                }
            });
            waitForMainMenu(canvas, 30000);
        }
        return midlet;
    }

    static void waitForMainMenu(final PoolCanvas canvas, long millis) throws InterruptedException {
        waitFor("the main menu", millis, new Condition() {
            public boolean holds() {
                return canvas.inMainMenu && !canvas.inTableChoice && !canvas.gameRunning;
            }
        });
    }

    /**
     * Polls every 10 ms; on timeout the AssertionError fails the test and names what it waited
     * for.
     */
    static void waitFor(String what, long millis, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Holds the key for the given time, then lets it go. */
    static void hold(PoolCanvas canvas, int key, long millis) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(millis);
        canvas.keyReleased(key);
        // A pause after the release before the caller reads state or sends the next key.
        Thread.sleep(150);
    }

    static void tap(PoolCanvas canvas, int key) throws InterruptedException {
        hold(canvas, key, 250);
    }

    /** Taps down in the main menu until the given entry is selected. */
    static void menuTo(final PoolCanvas canvas, int offset) throws InterruptedException {
        // Five entries and DOWN wraps, so six taps are more than any entry needs; still off means
        // the offset is no entry.
        for (int i = 0; i < 6 && canvas.menuOffset != offset; i++) {
            tap(canvas, DOWN);
        }
        if (canvas.menuOffset != offset) {
            throw new AssertionError("menu entry " + offset + " not reached");
        }
    }

    /** From the main menu: play now; waits for the table choice. */
    static void openTableChoice(final PoolCanvas canvas) throws InterruptedException {
        menuTo(canvas, 0);
        tap(canvas, FIRE);
        waitFor("the table choice", 10000, new Condition() {
            public boolean holds() {
                return canvas.inTableChoice && !canvas.inMainMenu;
            }
        });
    }

    /** From the main menu: play now, then select on the table choice; waits for the player's first shot
     * and puts the aim point back in the middle of the screen, where the game first puts it. */
    static void startGame(final PoolCanvas canvas) throws InterruptedException {
        openTableChoice(canvas);
        tap(canvas, FIRE);
        waitFor("the game", 30000, new Condition() {
            public boolean holds() {
                return canvas.gameRunning && !canvas.inTableChoice && canvas.cueReady && canvas.currentPlayer == 0;
            }
        });
        canvas.cue.aimX = canvas.screenWidth / 2;
        canvas.cue.aimY = canvas.screenHeight / 2;
    }

    /** In a game: '#', then "yes" on the prompt; waits for the main menu. */
    static void backToMenu(final PoolCanvas canvas) throws InterruptedException {
        tap(canvas, PoolCanvas.KEY_POUND);
        // "yes" acts on the press; the release is sent only once the menu shows.
        canvas.keyPressed(LEFT_SOFT);
        waitForMainMenu(canvas, 30000);
        canvas.keyReleased(LEFT_SOFT);
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha dropped, so results compare with plain 0xRRGGBB values such as 0xff0000.
        return rgb[0] & 0xffffff;
    }
}
