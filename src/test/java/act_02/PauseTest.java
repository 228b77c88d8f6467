/*
 * Pauses a game in scene 1 by calling hideNotify, which must bring state 9 and hold it. SOFT_LEFT
 * resumes to state 5 with gamePhase 2, sceneId 1 and a full redraw. After a second hideNotify,
 * SOFT_RIGHT must end the game, seen as the emulator's current MIDlet changing.
 */
package act_02;

import static act_02.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
	@Test
	public void hidingTheCanvasPausesFiveResumesSixQuits() throws Exception {
		skipToScene1();
		call(canvas, "hideNotify");
		assertTrue("the pause screen", waitState(9, 1000));
		Thread.sleep(300);
		assertEquals("the scene stands still", 9, num(canvas, "state"));
		press(SOFT_LEFT);
		assertEquals(5, num(canvas, "state"));
		assertEquals(2, num(canvas, "gamePhase"));
		assertEquals(1, num(canvas, "sceneId"));
		assertTrue("redrawn", waitNum(canvas, "redrawAll", 0, 1000));
		call(canvas, "hideNotify");
		assertTrue(waitState(9, 1000));
		press(SOFT_RIGHT);
		assertTrue("6 ends the game", waitFor(new Check() {
			public boolean ok() {
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		}, 3000));
	}
}
