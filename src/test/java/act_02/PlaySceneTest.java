package act_02;

import static act_02.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Walking a scene: moves, collisions, the camera and an exit. */
public class PlaySceneTest {
	/**
	 * Flag 0 is the facing: 1 is right, 0 is left.
	 */
	static int facing() throws Exception {
		return ((Number) call(player(), "getFlag", (byte) 0)).intValue();
	}

	@Test
	public void walkJumpCrouchAttackFallAndLeaveByTheExit() throws Exception {
		skipToScene1();
		final Object p = player();
		int x0 = num(p, "x");
		int camera0 = num(canvas, "cX1");
		hold(LEFT, 600);
		assertTrue("walks left", num(p, "x") < x0 - 60);
		assertEquals(0, facing());
		assertTrue("the camera follows", num(canvas, "cX1") < camera0);
		// The background follows the camera, so lastPlayerX must equal cX1.
		assertEquals("the background is redrawn for the camera", num(canvas, "cX1"), num(canvas, "lastPlayerX"));
		hold(RIGHT, 100);
		assertEquals("turns", 1, facing());
		assertTrue(waitNum(p, "command", 0, 1000));
		// jump, rise, fall back onto the floor
		press(UP);
		Thread.sleep(100);
		// 288 is the floor's y here, so any smaller y means the player is in the air.
		assertTrue("rises", num(p, "y") < 288);
		assertTrue("lands on the floor", waitNum(p, "y", 288, 3000));
		assertTrue(waitNum(p, "command", 0, 1000));
		press(DOWN);
		assertEquals("crouches", 2, num(p, "command"));
		press(UP);
		assertEquals("stands up under open sky", 0, num(p, "command"));
		call(canvas, "keyPressed", FIRE);
		assertTrue("strikes", waitNum(p, "command", 8, 1000));
		call(canvas, "keyReleased", FIRE);
		assertTrue(waitNum(p, "command", 0, 2000));
		// the wall at the left edge stops the walk
		set(p, "x", 100);
		hold(LEFT, 600);
		// Walking left from 100 stops at x 40, against the wall.
		assertEquals(40, num(p, "x"));
		assertEquals(288, num(p, "y"));
		// the exit at the right edge leads to scene 2's first entry point
		set(p, "x", 98 * 24 - 100);
		// A raw key held until scene 2 appears, then released.
		call(canvas, "keyPressed", RIGHT);
		inScene(2);
		call(canvas, "keyReleased", RIGHT);
		// Entry point 0 of scene 2 puts the player at x 100.
		assertEquals(100, num(player(), "x"));
	}
}
