/*
 * STAR must skip from scene 40 to scene 0 leaving actionCode 0, then to scene 1 with the low three
 * bits of Player2.flags2 clear.
 */
package act_02;

import static act_02.Harness.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SkipTest {
	@Test
	public void starSkipsTheOpeningAndTheTutorial() throws Exception {
		newGame();
		scripted();
		press(STAR);
		inScene(0);
		assertEquals(0, num(player(), "actionCode"));
		scripted();
		press(STAR);
		inScene(1);
		assertEquals(0, ((Number) stat("Player2", "flags2")).intValue() & 7);
	}
}
