package act_02;

import static act_02.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Defeating the bosses of scenes 32 and 39 plays the two endings, each back to the title. */
public class EndingsTest {
	/**
	 * One blow from defeatBoss must leave the boss undrawn (visible2 0).
	 */
	static void defeatBossOf(int scene) throws Exception {
		goTo(scene, 0);
		assertEquals(0, num(defeatBoss(), "visible2"));
	}

	/** Reads the ending's lines, waits for its fade to end on a text phase, then a key returns to the title. */
	static void endsOn(String fading, int textPhase) throws Exception {
		// Up to 80 rounds of 100 ms, about 8 s, pressing 5 on every line until the fade flag is
		// set.
		for (int i = 0; i < 80 && num(canvas, fading) == 0; i++) {
			if (num(canvas, "gamePhase") == 5) {
				press(FIRE);
			}
			Thread.sleep(100);
		}
		assertEquals(1, num(canvas, fading));
		assertTrue(waitNum(canvas, "gamePhase", textPhase, 8000));
		press(FIRE);
		assertTrue(waitState(1, 2000));
	}

	@Test
	public void theTwoEndingsFadeToTheirTextsAndReturnToTheTitle() throws Exception {
		skipToScene1();
		defeatBossOf(32);
		endsOn("fadingIn", 1);
		// On the title, 5 starts a new game again, so the second ending is played from a fresh
		// opening.
		press(FIRE);
		inScene(40);
		skipOpening();
		defeatBossOf(39);
		endsOn("fadingOut", 0);
	}
}
