/*
 * Runs each menu job of the game through keys on the one canvas that Phone.midlet() caches for the
 * whole JVM, and reads the canvas's fields directly to judge the outcome. The @Before step waits
 * for the main menu, and every test that starts a game leaves through Phone.backToMenu, so the
 * tests can run in any order. Timing rests on Phone.waitFor, which polls a condition every 10 ms
 * until a limit. Short sleeps appear only where a frame or a rolling ball needs time. Anything a
 * test changes on the shared canvas, such as the sound setting or a font glyph, is put back before
 * the test ends.
 */
package pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * One test a job, on the canvas that MIDlet1 made in MicroEmulator's Headless host.
 * Each test starts and ends on the main menu.
 */
public class JobsTest {
    /**
     * The same instance in every test, because Phone starts the host only once.
     */
    private PoolCanvas canvas;

    @Before
    public void atMainMenu() throws Exception {
        // The first call in the JVM starts the host and waits for loading; later calls return the
        // cached MIDlet.
        this.canvas = Phone.midlet().screen;
        Phone.waitForMainMenu(this.canvas, 30000);
    }

    @Test
    public void startLoadsImagesAndFontAndShowsTheMenu() throws Exception {
        MIDlet1 midlet = Phone.midlet();
        assertSame(this.canvas, Display.getDisplay(midlet).getCurrent());
        assertNotNull(this.canvas.images[25]);
        for (int i = 0; i < 4; i++) {
            assertNotNull("table " + i, this.canvas.images[i]);
        }
        for (int ball = 0; ball < 16; ball++) {
            assertNotNull("ball " + ball, this.canvas.images[this.canvas.balls[ball].stillImage]);
        }
        for (int glyph = 0; glyph < 40; glyph++) {
            assertNotNull("glyph " + glyph, this.canvas.fontImages[glyph]);
        }
        // The back-buffer column where column 10 of the centred title lands. For example, a
        // 240-wide screen and a 200-wide title give a left edge of 20 and a titleX of 30.
        final int titleX = (this.canvas.screenWidth - this.canvas.images[17].getWidth()) / 2 + 10;
        Phone.waitFor("the title at the top of the menu", 5000, new Phone.Condition() {
            public boolean holds() {
                // Row 10 is sampled in both images, so this holds only when the title is drawn
                // from y 0.
                return Phone.pixel(canvas.images[17], 10, 10) == Phone.pixel(canvas.backBuffer, titleX, 10);
            }
        });
        // Calls startApp again, as the host does on resume, and the canvas must be reused rather
        // than rebuilt.
        midlet.startApp();
        assertSame("the host's next startApp reuses the canvas", this.canvas, midlet.screen);
        assertSame(this.canvas, Display.getDisplay(midlet).getCurrent());
        // After that call the canvas sets pauseRequested, and the left soft key clears it.
        Phone.waitFor("the pause screen after the canvas was hidden", 5000, new Phone.Condition() {
            public boolean holds() {
                return canvas.pauseRequested;
            }
        });
        Phone.tap(this.canvas, Phone.LEFT_SOFT);
        assertFalse(this.canvas.pauseRequested);
    }

    @Test
    public void menuMovesOverItsEntriesSkippingTheEmptySlotAndWraps() throws Exception {
        Phone.menuTo(this.canvas, 0);
        // From 0 each DOWN goes up by 2000, but 2000 is never reached, so that slot is skipped and
        // 10000 wraps to 0.
        int[] down = {4000, 6000, 8000, 10000, 0};
        for (int i = 0; i < down.length; i++) {
            Phone.tap(this.canvas, Phone.DOWN);
            assertEquals(down[i], this.canvas.menuOffset);
        }
        // UP from 0 wraps to 10000 and walks back, again skipping 2000.
        int[] up = {10000, 8000, 6000, 4000, 0};
        for (int i = 0; i < up.length; i++) {
            Phone.tap(this.canvas, Phone.UP);
            assertEquals(up[i], this.canvas.menuOffset);
        }
    }

    @Test
    public void soundEntryFlipsAndStoresTheSetting() throws Exception {
        // Entry 4000 is the sound switch.
        Phone.menuTo(this.canvas, 4000);
        // Two flips bring the setting back to where it started on the shared canvas.
        for (int i = 0; i < 2; i++) {
            final boolean before = this.canvas.soundOn;
            Phone.tap(this.canvas, Phone.FIRE);
            Phone.waitFor("the sound setting to flip", 5000, new Phone.Condition() {
                public boolean holds() {
                    return canvas.soundOn != before;
                }
            });
            // Record 1 of the "suono" store must already exist (create is false). It holds "si"
            // after switching on and "no" after switching off.
            RecordStore store = RecordStore.openRecordStore("suono", false);
            assertEquals(before ? "no" : "si", new String(store.getRecord(1)));
            store.closeRecordStore();
            assertEquals(!before, this.canvas.isSoundOn());
        }
    }

    @Test
    public void helpShowsHelpTextWrappedToTheScreen() throws Exception {
        this.showsTextFile(6000, "/textfiles/help.txt");
        // The help text needs more than 8 wrapped lines.
        assertTrue(this.canvas.textLines.size() > 8);
    }

    @Test
    public void aboutShowsAboutText() throws Exception {
        this.showsTextFile(8000, "/textfiles/about.txt");
    }

    /**
     * Builds the expected text by dropping every '\r' and '\n' from the resource, and counts the
     * '\n' bytes as the fewest lines the screen may show. Each byte becomes one char, so the
     * comparison suits single-byte text only.
     */
    private void showsTextFile(int entry, String path) throws Exception {
        String expected = "";
        int lines = 0;
        InputStream in = getClass().getResourceAsStream(path);
        for (int c = in.read(); c != -1; c = in.read()) {
            if (c == '\n') {
                lines++;
            } else if (c != '\r') {
                expected += (char) c;
            }
        }
        in.close();
        final String text = expected;
        Phone.menuTo(this.canvas, entry);
        Phone.tap(this.canvas, Phone.FIRE);
        // The joined lines must equal the file text exactly, so wrapping may neither drop nor add
        // a character.
        Phone.waitFor("the text screen", 10000, new Phone.Condition() {
            public boolean holds() {
                String shown = "";
                for (int i = 0; i < canvas.textLines.size(); i++) {
                    shown += canvas.textLines.elementAt(i);
                }
                return shown.equals(text);
            }
        });
        assertTrue(this.canvas.textLines.size() >= lines);
        for (int i = 0; i < this.canvas.textLines.size(); i++) {
            String line = (String) this.canvas.textLines.elementAt(i);
            // Every wrapped line must be narrower than the screen in the menu font.
            assertTrue(line, this.canvas.menuFont.stringWidth(line) < this.canvas.screenWidth);
        }
        // paint runs on an offscreen Graphics, so the font it leaves set can be compared with
        // menuFont afterwards.
        Graphics g = Image.createImage(this.canvas.screenWidth, this.canvas.screenHeight).getGraphics();
        this.canvas.canDraw = true;
        this.canvas.fullRedraw = true;
        this.canvas.paint(g);
        assertEquals("drawn in the font it was wrapped for", this.canvas.menuFont.getSize(), g.getFont().getSize());
        assertEquals(this.canvas.menuFont.getFace(), g.getFont().getFace());
        // DOWN on the text screen must leave the menu offset alone.
        Phone.tap(this.canvas, Phone.DOWN);
        assertEquals("the text screen takes the keys", entry, this.canvas.menuOffset);
        Phone.tap(this.canvas, Phone.RIGHT_SOFT);
        Phone.tap(this.canvas, Phone.DOWN);
        // After leaving the text, DOWN moves to the next entry: 6000 goes to 8000 and 8000 goes to
        // 10000.
        assertEquals("back on the menu", entry + 2000, this.canvas.menuOffset);
    }

    @Test
    public void tableChoiceMovesOverFourTablesAndStartsTheChosenOne() throws Exception {
        Phone.openTableChoice(this.canvas);
        // The trace from table 0 fits a two-by-two layout, with 0 and 1 on top and 2 and 3 below:
        // RIGHT gives 1, DOWN 3, LEFT 2, UP 0, and UP again wraps to 2.
        int[] keys = {Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.UP, Phone.UP};
        int[] tables = {1, 3, 2, 0, 2};
        for (int i = 0; i < keys.length; i++) {
            Phone.tap(this.canvas, keys[i]);
            assertEquals(tables[i], this.canvas.selectedTable);
        }
        // '#' leaves the table choice for the main menu.
        Phone.tap(this.canvas, PoolCanvas.KEY_POUND);
        Phone.waitForMainMenu(this.canvas, 10000);
        Phone.tap(this.canvas, Phone.FIRE);
        // Table 1 is asserted below, so the reopened choice must start again from table 0 for
        // RIGHT to give 1.
        Phone.tap(this.canvas, Phone.RIGHT);
        Phone.tap(this.canvas, Phone.FIRE);
        Phone.waitFor("the game", 30000, new Phone.Condition() {
            public boolean holds() {
                return canvas.gameRunning && !canvas.inTableChoice && canvas.cueReady;
            }
        });
        // Gives the game time to paint the table before the back buffer is sampled.
        Thread.sleep(300);
        assertEquals(1, this.canvas.selectedTable);
        // At (150, 100) the screen must match table 1's image and differ from table 0's, both
        // sampled at the same point.
        assertEquals(Phone.pixel(this.canvas.images[1], 150, 100), Phone.pixel(this.canvas.backBuffer, 150, 100));
        assertNotEquals(Phone.pixel(this.canvas.images[0], 150, 100), Phone.pixel(this.canvas.backBuffer, 150, 100));
        Phone.backToMenu(this.canvas);
    }

    @Test
    public void shotSendsTheCueBallToTheAimPointAndTheBallsComeToRest() throws Exception {
        Phone.startGame(this.canvas);
        // Each held key must move the aim point its way; signum checks only the direction.
        int[] keys = {Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT};
        int[] dx = {0, 0, -1, 1};
        int[] dy = {-1, 1, 0, 0};
        for (int i = 0; i < keys.length; i++) {
            int x = this.canvas.cue.aimX;
            int y = this.canvas.cue.aimY;
            Phone.hold(this.canvas, keys[i], 300);
            assertEquals(dx[i], Integer.signum(this.canvas.cue.aimX - x));
            assertEquals(dy[i], Integer.signum(this.canvas.cue.aimY - y));
        }
        // Keeps the rack x of object balls 1 to 15 to count which ones moved.
        int[] rackX = new int[16];
        for (int i = 1; i < 16; i++) {
            rackX[i] = this.canvas.balls[i].x;
        }
        // Aim is in screen units and ball positions in hundredths, so a ball at x 12345 gives aimX
        // 123.
        this.canvas.cue.aimX = this.canvas.balls[15].x / 100;
        this.canvas.cue.aimY = this.canvas.balls[15].y / 100;
        final GameState cueBall = this.canvas.balls[0];
        int aimX = this.canvas.cue.aimX * 100;
        int aimY = this.canvas.cue.aimY * 100;
        // Manhattan distance, in ball units, from the cue ball to the aim point.
        int distance = Math.abs(aimX - cueBall.x) + Math.abs(aimY - cueBall.y);
        // Key 7 charges the power while it is held; it is released once power reaches 100.
        this.canvas.keyPressed(PoolCanvas.KEY_NUM7);
        Phone.waitFor("full power", 10000, new Phone.Condition() {
            public boolean holds() {
                return canvas.cue.power >= 100;
            }
        });
        this.canvas.keyReleased(PoolCanvas.KEY_NUM7);
        Phone.waitFor("the cue ball to roll", 5000, new Phone.Condition() {
            public boolean holds() {
                return cueBall.speed > 0;
            }
        });
        // The cue ball must head within 3 degrees of aimAngle, measured from its current position.
        assertEquals(this.canvas.aimAngle(aimX / 100, aimY / 100, cueBall.x, cueBall.y), cueBall.angle, 3);
        Thread.sleep(150);
        // After 150 ms the cue ball must have closed on the aim point.
        assertTrue(Math.abs(aimX - cueBall.x) + Math.abs(aimY - cueBall.y) < distance);
        Phone.waitFor("the balls to come to rest", 60000, new Phone.Condition() {
            public boolean holds() {
                return !canvas.ballsMoving && canvas.allBallsStopped() && canvas.cueReady && canvas.turnReady
                        && !canvas.pendingTurnChange;
            }
        });
        // A ball counts as moved if its x changed or it was pocketed; more than 3 means the break
        // spread the rack.
        int moved = 0;
        for (int i = 1; i < 16; i++) {
            if (this.canvas.balls[i].x != rackX[i] || this.canvas.balls[i].pocketed) {
                moved++;
            }
        }
        assertTrue("object balls moved: " + moved, moved > 3);
        Phone.backToMenu(this.canvas);
    }

    @Test
    public void phonePlaysItsShotAndHandsTheTurnBack() throws Exception {
        Phone.startGame(this.canvas);
        // Aims at x 40 on the cue ball's own row, then plays a short 200 ms shot.
        this.canvas.cue.aimX = 40;
        this.canvas.cue.aimY = this.canvas.balls[0].y / 100;
        Phone.hold(this.canvas, PoolCanvas.KEY_NUM7, 200);
        Phone.waitFor("the phone's shot", 60000, new Phone.Condition() {
            public boolean holds() {
                // Player 1 must be taking its turn, with handOver set and the cue ball rolling.
                return canvas.currentPlayer == 1 && canvas.handOver && canvas.balls[0].speed > 0;
            }
        });
        // Up to 180 s for player 1's play and the return of the turn to player 0 with the table at
        // rest.
        Phone.waitFor("the turn to come back", 180000, new Phone.Condition() {
            public boolean holds() {
                return canvas.currentPlayer == 0 && canvas.cueReady && canvas.allBallsStopped() && canvas.turnReady
                        && !canvas.pendingTurnChange;
            }
        });
        assertFalse(this.canvas.gameOver);
        Phone.backToMenu(this.canvas);
    }

    @Test
    public void starPausesUntilTheLeftSoftKey() throws Exception {
        Phone.startGame(this.canvas);
        // '*' pauses play, and UP must then leave aimY alone.
        Phone.tap(this.canvas, PoolCanvas.KEY_STAR);
        assertTrue(this.canvas.pauseRequested);
        int y = this.canvas.cue.aimY;
        Phone.hold(this.canvas, Phone.UP, 300);
        assertEquals("play stops", y, this.canvas.cue.aimY);
        Phone.tap(this.canvas, Phone.LEFT_SOFT);
        assertFalse(this.canvas.pauseRequested);
        Phone.hold(this.canvas, Phone.UP, 300);
        // Once resumed, UP lowers aimY.
        assertTrue("play goes on", this.canvas.cue.aimY < y);
        Phone.backToMenu(this.canvas);
    }

    @Test
    public void poundAsksAndYesEndsTheGame() throws Exception {
        Phone.startGame(this.canvas);
        // '#' opens the prompt, which holds the aim still while the game still counts as running.
        Phone.tap(this.canvas, PoolCanvas.KEY_POUND);
        int y = this.canvas.cue.aimY;
        Phone.hold(this.canvas, Phone.UP, 300);
        assertEquals("the prompt waits", y, this.canvas.cue.aimY);
        assertTrue(this.canvas.gameRunning);
        // Yes is held until the menu shows and only then released.
        this.canvas.keyPressed(Phone.LEFT_SOFT);
        Phone.waitForMainMenu(this.canvas, 10000);
        this.canvas.keyReleased(Phone.LEFT_SOFT);
        // Leaving through the prompt does not count as finishing a game.
        assertFalse(this.canvas.gameOver);
        Phone.tap(this.canvas, Phone.DOWN);
        // DOWN giving 4000 shows that the menu returns on entry 0.
        assertEquals(4000, this.canvas.menuOffset);
    }

    @Test
    public void pottingTheEightBallLastWinsNamesTheWinnerAndTheMenuReturns() throws Exception {
        // Of the names in play only "player 1" holds a '1': a red '1' shows where the winner's name is drawn.
        int oneGlyph = this.canvas.charIndex('1');
        // The real glyph is kept so it can be put back at the end.
        Image one = this.canvas.fontImages[oneGlyph];
        Image red = Image.createImage(one.getWidth(), one.getHeight());
        Graphics g = red.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, one.getWidth(), one.getHeight());
        this.canvas.fontImages[oneGlyph] = red;
        // Played once with one player and once with two.
        for (int players = 1; players <= 2; players++) {
            Phone.startGame(this.canvas);
            this.canvas.twoPlayers = players == 2;
            // Player 0 is on group 2, the eight ball, and balls 1 to 7 are already potted, so the
            // eight is their last ball.
            this.canvas.players[0].group = 2;
            this.canvas.players[1].group = 1;
            for (int i = 1; i < 8; i++) {
                this.canvas.balls[i].pocketed = true;
            }
            // The cue ball at x 6000 and the aim point at (20, 105), that is x 2000 on the same
            // row, lie in line with the eight ball at x 3400, so the shot drives it straight left.
            this.canvas.balls[8].x = 3400;
            this.canvas.balls[8].y = 10500;
            this.canvas.balls[0].x = 6000;
            this.canvas.balls[0].y = 10500;
            this.canvas.cue.aimX = 20;
            this.canvas.cue.aimY = 105;
            Phone.hold(this.canvas, PoolCanvas.KEY_NUM7, 300);
            Phone.waitFor("the end of the game", 30000, new Phone.Condition() {
                public boolean holds() {
                    return canvas.gameOver;
                }
            });
            // Winner 0 is player 0, the first player.
            assertEquals(0, this.canvas.winner);
            assertTrue(this.canvas.balls[8].pocketed);
            Phone.waitFor("player 1's name in the result, " + players + " player(s)", 5000, new Phone.Condition() {
                public boolean holds() {
                    for (int x = 0; x < canvas.screenWidth; x++) {
                        // Looks for the red '1' across the row 5 pixels below mid-screen.
                        if (Phone.pixel(canvas.backBuffer, x, canvas.screenHeight / 2 + 5) == 0xff0000) {
                            return true;
                        }
                    }
                    return false;
                }
            });
            // After the result, the game goes back to the menu with no key pressed.
            Phone.waitForMainMenu(this.canvas, 60000);
        }
        this.canvas.twoPlayers = false;
        this.canvas.fontImages[oneGlyph] = one;
    }
}
