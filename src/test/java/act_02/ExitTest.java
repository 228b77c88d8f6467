/*
 * Runs from launch to exit. SOFT_RIGHT at the music prompt (state 8) leaves music off on the
 * title, and once introTick reaches 180, UP wraps to the last option. Confirming that option must
 * set exitRequested and replace the emulator's current MIDlet.
 */
package act_02;

import static act_02.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void musicNoThenTheLastOptionEndsTheGameAndTheMidlet() throws Exception {
		start();
		assertTrue(waitState(8, 10000));
		press(SOFT_RIGHT);
		assertTrue(waitState(1, 2000));
		assertEquals(0, num(canvas, "musicOn"));
		assertTrue(waitNum(canvas, "introTick", 180, 15000));
		press(UP);
		press(FIRE);
		assertTrue(waitFor(new Check() {
			public boolean ok() {
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		}, 3000));
		assertEquals(1, num(canvas, "exitRequested"));
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
