/*
 * One emulator is started in @BeforeClass at the music prompt (state 8), and tests a to d run in
 * name order on it. Test a says yes to music and waits for introTick 180; until then keys don't
 * move the cursor. Test b checks the wrap over six options, c opens options 3 and 4, whose text
 * scrolls, and d toggles music in the sound settings (state 10).
 */
package act_02;

import static act_02.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The launch and title screens, one emulator for the class, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
	@BeforeClass
	public static void launch() throws Exception {
		start();
		assertTrue(waitState(8, 10000));
	}

	@Test
	public void a_musicYesStartsTheMusicAndTheIntroEndsOnTheOptions() throws Exception {
		press(SOFT_LEFT);
		assertTrue(waitState(1, 2000));
		assertEquals(1, num(canvas, "musicOn"));
		press(DOWN);
		assertEquals("keys wait for the intro", 0, num(canvas, "cursorIndex"));
		assertTrue(waitNum(canvas, "introTick", 180, 15000));
	}

	@Test
	public void b_upAndDownMoveTheCursorWithWrapAround() throws Exception {
		press(UP);
		assertEquals(5, num(canvas, "cursorIndex"));
		press(DOWN);
		assertEquals(0, num(canvas, "cursorIndex"));
		press(DOWN);
		assertEquals(1, num(canvas, "cursorIndex"));
	}

	@Test
	public void c_helpAndAboutScrollAndStartOverAndBackReturns() throws Exception {
		for (int option = 3; option <= 4; option++) {
			set(canvas, "cursorIndex", option);
			press(FIRE);
			// Option n opens state n - 1, so 3 opens state 2 and 4 opens state 3.
			assertTrue(waitState(option - 1, 2000));
			int first = num(canvas, "scrollPos");
			Thread.sleep(300);
			assertTrue("the text scrolls up", num(canvas, "scrollPos") < first);
			set(canvas, "scrollPos", (short) -400);
			assertTrue("and starts over", waitNum(canvas, "scrollPos", 320, 1000));
			press(SOFT_RIGHT);
			assertTrue(waitState(1, 2000));
		}
	}

	@Test
	public void d_soundSettingsToggleTheMusic() throws Exception {
		set(canvas, "cursorIndex", 2);
		// With the cursor on 2 this opens state 10; each further SOFT_LEFT flips musicOn, which
		// test a left at 1.
		press(SOFT_LEFT);
		assertTrue(waitState(10, 2000));
		press(SOFT_LEFT);
		assertEquals(0, num(canvas, "musicOn"));
		press(SOFT_LEFT);
		assertEquals(1, num(canvas, "musicOn"));
		press(SOFT_RIGHT);
		assertTrue(waitState(1, 2000));
	}
}
