package act_02;

import static act_02.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Defeating the bosses of scenes 32 and 39 plays the two endings, each back to the title. */
public class EndingsTest {
	static void defeatBossOf(int scene) throws Exception {
		goTo(scene, 0);
		readOn();
		Object boss = actor(1);
		call(boss, "jumpToRoutine", 1);
		set(boss, "health", (short) 1);
		placePlayer(num(boss, "x") - 46, 1);
		strike();
		assertEquals(0, num(boss, "visible2"));
	}

	/** Reads the ending's lines, waits for its fade to end on a text phase, then a key returns to the title. */
	static void endsOn(String fading, int textPhase) throws Exception {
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
		press(FIRE);
		waitFor(new Check() {
			public boolean ok() throws Exception {
				return num(canvas, "state") == 5 && num(canvas, "sceneId") == 40;
			}
		}, 10000);
		scripted();
		press(STAR);
		inScene(0);
		scripted();
		press(STAR);
		inScene(1);
		defeatBossOf(39);
		endsOn("fadingOut", 0);
	}
}
