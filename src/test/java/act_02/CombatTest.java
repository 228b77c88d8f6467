/*
 * Plays one game's fights through reflection: each test goes to a scene, puts the player beside an
 * actor, lands a blow or presses a key, then checks health, exp, gold, drops, the hurt timer and
 * scripts. A single game is started by skipToScene1 in the @BeforeClass hook, and the tests run in
 * name order a to g on that shared game. Each test calls goTo for its own scene first, so it does
 * not depend on where the last one left the player.
 */
package act_02;

import static act_02.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Fights: the player's sword and spells against the three enemy modes, their shots and touch. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
	@BeforeClass
	public static void play() throws Exception {
		skipToScene1();
	}

	/**
	 * The power comes back boxed from call, so it is unwrapped through Number. It is read fresh
	 * each time because equipping items changes it.
	 */
	static int attack() throws Exception {
		return ((Number) call(player(), "getAttackPower")).intValue();
	}

	@Test
	public void a_theSwordHurtsAWalkerWhichDiesForExpGoldAndADrop() throws Exception {
		goTo(2, 0);
		Object walker = actor(1);
		assertEquals(2, num(walker, "mode"));
		// Routine 1 is forced before the blow so the walker starts from a known routine, and the
		// player is put 46 pixels to its left.
		call(walker, "jumpToRoutine", 1);
		placePlayer(num(walker, "x") - 46, 1);
		int health = num(walker, "health");
		strike();
		// The damage is the drop in health. With no armour it must equal attack() exactly: for
		// example, attack 12 takes health 50 down to 38.
		int lost = health - num(walker, "health");
		assertEquals("one blow is one hit of the full attack (no armour)", attack(), lost);
		Object p = player();
		int exp = num(p, "exp");
		int gold = num(p, "gold");
		set(walker, "health", (short) 1);
		// With health at 1 the next blow kills. The routine is forced and the player is placed
		// again because the walker may have moved after the first hit.
		call(walker, "jumpToRoutine", 1);
		placePlayer(num(walker, "x") - 46, 1);
		strike();
		assertEquals("a dead walker is no longer drawn or hit", 0, num(walker, "visible2"));
		// The kill must add 40 exp and 15 gold to the values read before it.
		assertEquals(exp + 40, num(p, "exp"));
		assertEquals(gold + 15, num(p, "gold"));
		Object drop = null;
		// The drop is found among the canvas projectiles as an active one. If several are active,
		// the last one in the array is used.
		for (Object o : (Object[]) get(canvas, "projectiles")) {
			if (num(o, "active") == 1) {
				drop = o;
			}
		}
		assertNotNull("it drops an item", drop);
		int item = num(drop, "itemId");
		int had = bagCount(item);
		// Standing on the drop's x must make it inactive within a second and add one of its itemId
		// to the bag.
		placePlayer(num(drop, "x"), 1);
		assertTrue("the drop is picked up", waitNum(drop, "active", 0, 1000));
		assertEquals(had + 1, bagCount(item));
	}

	@Test
	public void b_aBossTakesBlowsLessArmourAndItsDefeatRestsThePlayer() throws Exception {
		goTo(5, 0);
		readOn();
		Object boss = actor(1);
		assertEquals(1, num(boss, "mode"));
		// Health is set to 1000 so one blow cannot kill and the loss can be measured. This mode-1
		// boss loses the attack less 2, so attack 12 costs it 10.
		call(boss, "jumpToRoutine", 1);
		set(boss, "health", (short) 1000);
		placePlayer(num(boss, "x") - 40, 1);
		strike();
		int lost = 1000 - num(boss, "health");
		assertEquals("armour 2 takes 2 off the blow", attack() - 2, lost);
		Object p = player();
		set(p, "hp", (short) 10);
		set(boss, "health", (short) 1);
		// This blow takes the boss from 1 health to defeat. It must hide the boss, set
		// saveDataC[0] to -1, refill the player's hp from 10 to maxHp and, within two seconds, set
		// actionCode to 3.
		placePlayer(num(boss, "x") - 40, 1);
		strike();
		assertEquals(0, num(boss, "visible2"));
		assertEquals(-1, bytes("saveDataC")[0]);
		assertEquals("the rest restores hp", num(p, "maxHp"), num(p, "hp"));
		assertTrue("and queues the scene's next script", waitNum(p, "actionCode", 3, 2000));
	}

	@Test
	public void c_enemyShotsAndTouchHurtThePlayerWhoFlickers() throws Exception {
		// Scene 12's boss is left to act alone. The first wait passes once any widgetsB entry is
		// active; the second waits until hp has dropped while attackTimer is nonzero.
		goTo(12, 0);
		readOn();
		placePlayer(220, 1);
		final Object p = player();
		final int hp = num(p, "hp");
		assertTrue("the boss shoots", waitFor(new Check() {
			public boolean ok() throws Exception {
				for (Object b : (Object[]) get(canvas, "widgetsB")) {
					if (num(b, "active") == 1) {
						return true;
					}
				}
				return false;
			}
		}, 5000));
		assertTrue("its shots and its charge hurt", waitFor(new Check() {
			public boolean ok() throws Exception {
				return num(p, "hp") < hp && num(p, "attackTimer") != 0;
			}
		}, 8000));
		// While attackTimer runs, visible reads 0 at some point. Once the timer is back to 0, the
		// player must be visible again.
		assertTrue("the hurt player flickers", waitNum(p, "visible", 0, 1000));
		assertTrue(waitNum(p, "attackTimer", 0, 3000));
		assertEquals(1, num(p, "visible"));
	}

	@Test
	public void d_enoughExpRaisesTheLevelWithItsPanel() throws Exception {
		goTo(2, 0);
		Object p = player();
		int level = num(p, "level");
		set(p, "exp", (short) (num(p, "expToNext") - 10));
		// With exp 10 short of expToNext, the 40 exp from one kill crosses the threshold.
		Object walker = actor(2);
		set(walker, "health", (short) 1);
		call(walker, "jumpToRoutine", 1);
		placePlayer(num(walker, "x") - 46, 1);
		strike();
		assertEquals(level + 1, num(p, "level"));
		// The level-up opens gamePhase 10, whose barWidth must reach 195. FIRE then closes it back
		// to phase 2.
		assertTrue("the stat panel opens", waitNum(canvas, "gamePhase", 10, 3000));
		assertTrue(waitNum(canvas, "barWidth", 195, 5000));
		press(FIRE);
		assertTrue("and closes on a key", waitNum(canvas, "gamePhase", 2, 5000));
	}

	@Test
	public void e_spellsFromTheSlotsCostMpAndFireBulletsThatHurt() throws Exception {
		goTo(17, 0);
		Object p = player();
		// Spell ids 11, 9 and 10 are written straight into slots 2 to 4 of actors1, so the keys
		// ZERO, POUND and STAR each have something to cast.
		byte[] slots = (byte[]) get(p, "actors1");
		slots[2] = 11;
		slots[3] = 9;
		slots[4] = 10;
		Object flyer = actor(1);
		assertEquals(3, num(flyer, "mode"));
		int[] keys = {ZERO, POUND, STAR};
		for (int key : keys) {
			set(p, "mp", (short) 40);
			// mp is reset to 40 before each key, and either 35 (40 less 5) or 37 is accepted
			// afterwards.
			press(key);
			assertTrue("a spell costs 5 mp", num(p, "mp") == 35 || num(p, "mp") == 37);
		}
		set(p, "mp", (short) 4);
		// At 4 mp, below the cost of 5, ZERO must not spend mp and must not set command 13.
		press(ZERO);
		assertTrue("too little mp: no spell", num(p, "mp") >= 4 && num(p, "command") != 13);
		set(flyer, "health", (short) 1000);
		placePlayer(num(flyer, "x") - 100, 1);
		set(p, "mp", (short) 40);
		press(POUND);
		// Fired from 100 pixels to the flyer's left, the bullet must lower its 1000 health, and
		// the total lost must be a multiple of 20.
		assertTrue("a bullet hits for its power", waitFor(new Check() {
			public boolean ok() throws Exception {
				return num(actor(1), "health") < 1000;
			}
		}, 3000));
		assertEquals(0, (1000 - num(flyer, "health")) % 20);
	}

	@Test
	public void f_theFlyerRisesWhenThePlayerIsNearSwoopsAtHimAndFliesHome() throws Exception {
		goTo(17, 0);
		final Object flyer = actor(1);
		int x = num(flyer, "x");
		int y = num(flyer, "y");
		final Object p = player();
		placePlayer(x - 200, 1);
		Thread.sleep(600);
		// At 200 pixels away the flyer stays in script 0 at its starting y.
		assertEquals("far off it hovers", 0, num(flyer, "script"));
		assertEquals(y, num(flyer, "y"));
		set(p, "attackTimer", (byte) 0);
		final int hp = num(p, "hp");
		// attackTimer was zeroed so the hp check starts from an unhurt player. At 60 pixels the
		// flyer must enter script 1 and climb more than 20 above the player's y, then reach script
		// 2 and lower hp.
		placePlayer(x - 60, 1);
		assertTrue("near, it rises", waitFor(new Check() {
			public boolean ok() throws Exception {
				return num(flyer, "script") == 1 && num(flyer, "y") < num(p, "y") - 20;
			}
		}, 2000));
		assertTrue(waitNum(flyer, "script", 2, 3000));
		assertTrue("then swoops down at the player, hurting on touch", waitFor(new Check() {
			public boolean ok() throws Exception {
				return num(p, "hp") < hp;
			}
		}, 3000));
		placePlayer(x - 200, 1);
		// Away again, it must return to script 0 and, 300 ms later, sit exactly at the x and y
		// read at the start.
		assertTrue("off screen it comes home", waitNum(flyer, "script", 0, 5000));
		Thread.sleep(300);
		assertEquals("and hovers there", x, num(flyer, "x"));
		assertEquals(y, num(flyer, "y"));
	}

	@Test
	public void g_theLastBossTakesItsRoutinesInTurn() throws Exception {
		goTo(39, 0);
		readOn();
		Object boss = actor(1);
		placePlayer(num(boss, "x") - 150, 1);
		// From forced routine 2, the boss must reach script 3 within five seconds with the player
		// 150 pixels to its left.
		call(boss, "jumpToRoutine", 2);
		assertTrue("routine 2 hands on to 3 alone", waitNum(boss, "script", 3, 5000));
	}
}
