package act_02;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest {
	@Test
	public void theMidletShowsItsCanvasAndLeavesTheLogoForTheMusicPrompt() throws Exception {
		Harness.start();
		final Class<?> display = Class.forName("javax.microedition.lcdui.Display", true, Harness.midlet.getClass().getClassLoader());
		assertTrue(Harness.waitFor(new Harness.Check() {
			public boolean ok() throws Exception {
				Object shown = display.getMethod("getDisplay", Harness.gameClass("Start").getSuperclass()).invoke(null, Harness.midlet);
				return display.getMethod("getCurrent").invoke(shown) == Harness.canvas;
			}
		}, 5000));
		assertTrue(Harness.waitState(8, 10000));
	}
}
