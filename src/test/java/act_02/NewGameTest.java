package act_02;

import static act_02.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game: the opening scene 40 and its dialog panel, then the key tutorial of scene 0, then scene 1. */
public class NewGameTest {
	static int pendingKey() throws Exception {
		return num(canvas, "pendingKey");
	}

	/** Presses key until the dialog line changes or the panel closes; returns the presses it took. */
	static int answer(int key) throws Exception {
		// Makes up to six presses 150 ms apart. A result of -1 means none moved the dialog on;
		// callers reject it with their > 0 checks.
		int line = pendingKey();
		for (int n = 1; n <= 6; n++) {
			press(key);
			Thread.sleep(150);
			if (pendingKey() != line || num(canvas, "gamePhase") != 5) {
				return n;
			}
		}
		return -1;
	}

	@Test
	public void theOpeningHandsOverToTheTutorialWhichWaitsForEachKeyThenScene1() throws Exception {
		toTitle();
		// FIRE is held down while the loop polls roughly 2000 ms for state 6, so the brief loading
		// screen is caught before the key is released.
		call(canvas, "keyPressed", FIRE);
		boolean loading = false;
		for (int i = 0; i < 2000 && !loading; i++) {
			loading = num(canvas, "state") == 6;
			Thread.sleep(1);
		}
		call(canvas, "keyReleased", FIRE);
		assertTrue("the loading screen", loading);
		inScene(40);
		Object hidden = ((Object[]) get(canvas, "boardActors"))[1];
		assertEquals(0, num(hidden, "visible2"));
		// the first line types in, 5 finishes it and closes the panel
		assertTrue(waitNum(canvas, "gamePhase", 5, 3000));
		assertEquals(7, pendingKey());
		press(FIRE);
		assertEquals("5 finishes the typing", 1, num(canvas, "typing"));
		assertEquals(5, num(canvas, "gamePhase"));
		assertTrue(waitNum(canvas, "typeDone", 1, 1000));
		press(FIRE);
		assertTrue("and then closes the panel", waitNum(canvas, "gamePhase", 4, 1000));
		// the long second line pages with the arrow
		assertTrue(waitNum(canvas, "pendingKey", 8, 10000));
		assertTrue(waitFor(new Check() {
			public boolean ok() throws Exception {
				return num(canvas, "textPages") >= 4;
			}
		}, 6000));
		press(FIRE);
		assertEquals(1, num(canvas, "textLine"));
		boolean shown = false;
		boolean vanished = false;
		// Runs at most 400 rounds of 60 ms, stopping early once sceneId leaves 40.
		for (int i = 0; i < 400 && num(canvas, "sceneId") == 40; i++) {
			if (!shown && num(hidden, "visible2") == 1) {
				shown = true;
				// The first time the hidden actor shows, its getRect(true) must intersect the
				// canvas viewport.
				assertTrue("it appears where the camera shows it", (Boolean) call(canvas, "intersects", call(hidden, "getRect", true), call(canvas, "viewport")));
			}
			vanished |= num(player(), "visible2") == 0;
			if (num(canvas, "gamePhase") == 5) {
				press(FIRE);
			}
			Thread.sleep(60);
		}
		assertTrue("the hidden actor appears at step 28", shown);
		assertTrue("the hero vanishes at step 36", vanished);
		inScene(0);
		assertTrue(waitNum(canvas, "pendingKey", 1, 3000));
		assertEquals("5 answers line 1", 1, answer(FIRE) > 0 ? 1 : 0);
		assertTrue(waitNum(canvas, "pendingKey", 2, 3000));
		press(FIRE);
		assertEquals("line 2 waits for 2, not 5", 2, pendingKey());
		assertTrue(answer(UP) > 0);
		assertTrue(waitNum(canvas, "pendingKey", 3, 3000));
		assertTrue(answer(DOWN) > 0);
		assertTrue(waitNum(canvas, "pendingKey", 4, 3000));
		assertTrue(answer(DOWN) > 0);
		assertTrue(waitNum(canvas, "pendingKey", 5, 3000));
		assertTrue(answer(ZERO) > 0);
		assertTrue(waitNum(canvas, "pendingKey", 6, 3000));
		assertTrue(answer(SOFT_LEFT) > 0);
		inScene(1);
		// Scene 1 begins with the player at 98 * 24 - 100 = 2252.
		assertEquals(98 * 24 - 100, num(player(), "x"));
		assertEquals(2, num(canvas, "gamePhase"));
	}
}
