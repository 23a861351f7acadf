/*
 * Drives the exit entry of the main menu through its prompt. Answering no with the right soft key
 * must return to the menu with this MIDlet still current. Answering yes with the left soft key
 * must end it, which the test detects by polling until the host no longer reports it as the
 * current MIDlet.
 */
package pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The exit job, alone in its JVM: "yes" ends the MIDlet for the rest of the run. */
public class ExitTest {
    @Test
    public void exitAsksNoStaysYesDestroys() throws Exception {
        final MIDlet1 midlet = Phone.midlet();
        final PoolCanvas canvas = midlet.screen;
        // Entry 10000 is the last on the menu, and menuTo reaches it by DOWN taps.
        Phone.menuTo(canvas, 10000);
        Phone.tap(canvas, Phone.FIRE);
        // While the prompt shows, DOWN must not move the menu.
        Phone.tap(canvas, Phone.DOWN);
        assertEquals("the prompt waits", 10000, canvas.menuOffset);
        Phone.tap(canvas, Phone.RIGHT_SOFT);
        // DOWN from 10000 wraps to entry 0, which proves the menu has the keys again.
        Phone.tap(canvas, Phone.DOWN);
        assertEquals("no: back on the menu", 0, canvas.menuOffset);
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        Phone.tap(canvas, Phone.UP);
        Phone.tap(canvas, Phone.FIRE);
        // Yes is pressed and never released, and the wait below polls every 10 ms for up to 10 s.
        canvas.keyPressed(Phone.LEFT_SOFT);
        Phone.waitFor("notifyDestroyed", 10000, new Phone.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
    }
}
