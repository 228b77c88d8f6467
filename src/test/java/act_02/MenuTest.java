/*
 * Walks the in-game menu (gamePhase 7) of one game reached by skipToScene1. The tests run in name
 * order, so each starts where the previous one left the menu. Test a opens it; b to e each step
 * RIGHT to the next top entry, enter it with FIRE and leave with SOFT_RIGHT back to subPage 1.
 * Test e closes the menu, and f reopens it to return to the title. Pages are told apart by
 * subPage, and the cursors are cursorIndex, subCursor and itemCursor.
 */
package act_02;

import static act_02.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu: its pages, in the order a player walks through them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void play() throws Exception {
		skipToScene1();
	}

	static int subPage() throws Exception {
		return num(canvas, "subPage");
	}

	/**
	 * The left soft key must open the menu within five seconds on the top page, subPage 1.
	 */
	static void openMenu() throws Exception {
		press(SOFT_LEFT);
		assertTrue(waitNum(canvas, "gamePhase", 7, 5000));
		assertEquals(1, subPage());
	}

	@Test
	public void a_theLeftSoftKeyOpensTheMenuWhoseTopPagesWrap() throws Exception {
		openMenu();
		// From 0, LEFT wraps to 3, the last of four top entries, and RIGHT wraps back to 0.
		press(LEFT);
		assertEquals(3, num(canvas, "cursorIndex"));
		press(RIGHT);
		assertEquals(0, num(canvas, "cursorIndex"));
	}

	@Test
	public void b_theMapMarksTheVisitedScenes() throws Exception {
		press(FIRE);
		assertEquals(0, subPage());
		// The map reads saveData, where scene 1 is marked 1 as visited and entry 30 holds -1.
		assertEquals(1, bytes("saveData")[1]);
		assertEquals(-1, bytes("saveData")[30]);
		java.util.Set<Integer> timer = new java.util.HashSet<Integer>();
		// stateTimer is sampled 20 times about 17 ms apart; seeing more than one value shows it
		// advancing while the page is up.
		for (int i = 0; i < 20; i++) {
			timer.add(num(canvas, "stateTimer"));
			Thread.sleep(17);
		}
		assertTrue("the marker blinks with the page's timer", timer.size() > 1);
		press(RIGHT);
		assertEquals("the map scrolls", 1, num(canvas, "subCursor"));
		press(SOFT_RIGHT);
		assertEquals(1, subPage());
	}

	@Test
	public void c_theBagUsesPotionsEquipsAndUnequips() throws Exception {
		Object p = player();
		// Items 0, 3, 6 and 9 are added, then used in that order: the potion, then three FIREs
		// that equip the sword, the leather and the spell.
		for (int item : new int[] {0, 3, 6, 9}) {
			call(p, "addSkill", item);
		}
		set(p, "hp", (short) 20);
		int attack = ((Number) call(p, "getAttackPower")).intValue();
		press(RIGHT);
		press(FIRE);
		assertEquals(2, subPage());
		press(FIRE);
		// The heal uses integer maths: with maxHp 100, hp goes from 20 to 20 + 3000 / 100 = 50.
		assertEquals("the potion heals 30 %", 20 + 30 * num(p, "maxHp") / 100, num(p, "hp"));
		assertEquals(0, bagCount(0));
		byte[] slots = (byte[]) get(p, "actors1");
		press(FIRE);
		assertEquals("the sword goes to slot 0", 3, slots[0]);
		assertTrue(((Number) call(p, "getAttackPower")).intValue() > attack);
		press(FIRE);
		assertEquals("the leather to slot 1", 6, slots[1]);
		press(FIRE);
		assertEquals("the spell to slot 2", 9, slots[2]);
		assertEquals(-1, ((byte[]) get(p, "skillSlots"))[0]);
		press('1');
		press(RIGHT);
		press(RIGHT);
		// This FIRE must empty slot 2 and put item 9 back in the bag.
		press(FIRE);
		assertEquals("unequipped into the bag", -1, slots[2]);
		assertEquals(1, bagCount(9));
		press(SOFT_RIGHT);
		assertEquals(1, subPage());
	}

	@Test
	public void d_questsListTheirTitles() throws Exception {
		press(RIGHT);
		press(FIRE);
		assertEquals(3, subPage());
		press(DOWN);
		assertEquals(1, num(canvas, "itemCursor"));
		press(SOFT_RIGHT);
		assertEquals(1, subPage());
	}

	@Test
	public void e_systemSavesTogglesMusicShowsHelpAndClosesToTheScene() throws Exception {
		press(RIGHT);
		press(FIRE);
		assertEquals(4, subPage());
		// The first system entry saves (subPage 6). The record store "data" is opened by
		// reflection through the MIDlet's loader and must hold one record.
		press(FIRE);
		assertEquals("saved", 6, subPage());
		Class<?> store = Class.forName("javax.microedition.rms.RecordStore", true, midlet.getClass().getClassLoader());
		Object data = store.getMethod("openRecordStore", String.class, boolean.class).invoke(null, "data", false);
		assertEquals(1, store.getMethod("getNumRecords").invoke(data));
		press(FIRE);
		assertEquals(4, subPage());
		press(DOWN);
		press(FIRE);
		assertEquals(5, subPage());
		int music = num(canvas, "musicOn");
		// FIRE on the music page flips musicOn between 0 and 1.
		press(FIRE);
		assertEquals(1 - music, num(canvas, "musicOn"));
		press(SOFT_RIGHT);
		assertEquals(4, subPage());
		assertEquals("the music page leaves the cursor on top", 0, num(canvas, "itemCursor"));
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals("help", 7, subPage());
		press(SOFT_RIGHT);
		assertEquals(1, subPage());
		press(SOFT_RIGHT);
		// From the top page, SOFT_RIGHT must return to gamePhase 2, and redrawAll must fall to 0
		// within a second.
		assertTrue("the menu closes to the scene", waitNum(canvas, "gamePhase", 2, 5000));
		assertTrue(waitNum(canvas, "redrawAll", 0, 1000));
	}

	@Test
	public void f_systemReturnsToTheTitle() throws Exception {
		openMenu();
		press(LEFT);
		press(FIRE);
		// UP from the first system entry wraps to entry 3, which returns to the title (state 1).
		press(UP);
		assertEquals(3, num(canvas, "itemCursor"));
		press(FIRE);
		assertTrue(waitState(1, 2000));
	}
}
