/*
 * Runs the shop in scene 3, opened at gamePhase 6 by walking right from x 110 with gold 100. The
 * gold chains through each step: item 12 costs 22 (78 left), item 3 at 110 is refused (invMode 5),
 * and selling item 12 pays 11 (89). After thirty more items, a buy is refused as the bag is full
 * (invMode 4).
 */
package act_02;

import static act_02.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest {
	static int invMode() throws Exception {
		return num(canvas, "invMode");
	}

	@Test
	public void buyAndSellWithGoldAndTheFullBagAndTooLittleGoldMessages() throws Exception {
		skipToScene1();
		goTo(3, 0);
		readOn();
		Object p = player();
		set(p, "gold", (short) 100);
		placePlayer(110, 1);
		hold(RIGHT, 300);
		assertTrue("the shop point opens the shop", waitNum(canvas, "gamePhase", 6, 2000));
		set(canvas, "inventoryCursor2", 2);
		press(FIRE);
		assertEquals(2, invMode());
		press(FIRE);
		assertEquals("item 12 costs 22", 78, num(p, "gold"));
		assertEquals(1, bagCount(12));
		assertEquals(1, invMode());
		press(LEFT);
		press(FIRE);
		press(FIRE);
		assertEquals("item 3 costs 110: too little gold", 5, invMode());
		assertEquals(78, num(p, "gold"));
		press(FIRE);
		assertEquals(1, invMode());
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(LEFT);
		// Three DOWNs and a LEFT from the top of the sell list must land on cursor 30.
		assertEquals(30, num(canvas, "inventoryCursor2"));
		press(FIRE);
		assertEquals(3, invMode());
		press(FIRE);
		assertEquals("selling pays half", 89, num(p, "gold"));
		assertEquals(0, bagCount(12));
		for (int i = 0; i < 30; i++) {
			call(p, "addSkill", 1);
		}
		set(canvas, "inventoryCursor2", 0);
		press(FIRE);
		press(FIRE);
		assertEquals("the full bag", 4, invMode());
		assertEquals(89, num(p, "gold"));
		press(FIRE);
		press(SOFT_RIGHT);
		assertTrue(waitNum(canvas, "gamePhase", 2, 1000));
	}
}
