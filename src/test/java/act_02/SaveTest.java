/*
 * Continue with nothing saved must show state 7. A new game then passes the opening, and the
 * player gets gold 123, item 5 and 150 exp (level 2) before saving from the system menu in scene
 * 3. Continue must then restore those values, x 100 and the visited-scene mark.
 */
package act_02;

import static act_02.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Saving from the system menu and Continue on the title. */
public class SaveTest {
	/**
	 * Setting introTick to 180 lets the options take keys at once. Here option 0 starts a new game
	 * and option 1 continues.
	 */
	static void titleOption(int option) throws Exception {
		assertTrue(waitState(1, 3000));
		set(canvas, "introTick", 180);
		set(canvas, "cursorIndex", option);
		press(FIRE);
	}

	@Test
	public void continueWithoutASaveShowsTheNoSaveScreenThenRestoresTheSavedGame() throws Exception {
		start();
		waitState(8, 10000);
		press(SOFT_RIGHT);
		titleOption(1);
		assertTrue("no saved game", waitState(7, 3000));
		press(SOFT_RIGHT);
		titleOption(0);
		inScene(40);
		skipOpening();
		Object p = player();
		set(p, "gold", (short) 123);
		call(p, "addSkill", 5);
		call(p, "gainExp", 150);
		readOn();
		int level = num(p, "level");
		assertEquals(2, level);
		goTo(3, 0);
		readOn();
		press(SOFT_LEFT);
		assertTrue(waitNum(canvas, "gamePhase", 7, 5000));
		// LEFT wraps to the system entry. FIRE enters it, FIRE saves and FIRE goes back; UP wraps
		// to the last entry, and FIRE leaves for the title.
		press(LEFT);
		press(FIRE);
		press(FIRE);
		assertEquals("saved", 6, num(canvas, "subPage"));
		press(FIRE);
		press(UP);
		press(FIRE);
		titleOption(1);
		inScene(3);
		p = player();
		assertEquals(123, num(p, "gold"));
		assertEquals(1, bagCount(5));
		assertEquals(level, num(p, "level"));
		assertEquals(100, num(p, "x"));
		assertEquals("the scenes seen are restored", 1, bytes("saveData")[1]);
	}
}
