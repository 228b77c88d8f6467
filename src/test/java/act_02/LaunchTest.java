/*
 * Launches the game, waits for the music prompt (state 8), and checks that the MIDlet's Display
 * shows the game canvas. The Display class is loaded through the MIDlet's own class loader.
 */
package act_02;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest {
	@Test
	public void theMidletShowsItsCanvasAndLeavesTheLogoForTheMusicPrompt() throws Exception {
		Harness.start();
		assertTrue(Harness.waitState(8, 10000));
		Class<?> display = Class.forName("javax.microedition.lcdui.Display", true, Harness.midlet.getClass().getClassLoader());
		// getDisplay takes a MIDlet, and that class is found as the superclass of the game's Start
		// class.
		Object shown = display.getMethod("getDisplay", Harness.gameClass("Start").getSuperclass()).invoke(null, Harness.midlet);
		assertSame(Harness.canvas, display.getMethod("getCurrent").invoke(shown));
	}
}
