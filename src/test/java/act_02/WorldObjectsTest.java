/*
 * Tours the objects a scene builds, in one game reached by skipToScene1; tests a to k run in name
 * order and each goes to its scene with goTo. Objects are taken from canvas arrays with at(name,
 * index). The player is moved with placePlayer or walkPast, and effects are read from fields such
 * as moving, command and gamePhase and from the save byte arrays. walkPast holds a key until x
 * crosses a mark, and readOnTo presses FIRE through dialog until a chosen phase.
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

/** The objects a scene builds from its tables, met as a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldObjectsTest {
	@BeforeClass
	public static void play() throws Exception {
		skipToScene1();
	}

	static int hp() throws Exception {
		return num(player(), "hp");
	}

	static int defence() throws Exception {
		return ((Number) call(player(), "getDefensePower")).intValue();
	}

	/** Walks in a direction until the player's x passes a mark or the time runs out. */
	static void walkPast(final int key, final int mark, long ms) throws Exception {
		// The key stays down for at most ms. waitFor's result is ignored, so a walk that is
		// stopped short simply ends on time, and test a uses this at the locked gate.
		call(canvas, "keyPressed", key);
		waitFor(new Check() {
			public boolean ok() throws Exception {
				int x = num(player(), "x");
				return key == LEFT ? x < mark : x > mark;
			}
		}, ms);
		call(canvas, "keyReleased", key);
		// The 100 ms gives the game time to act on the release before the caller reads state.
		Thread.sleep(100);
	}

	@Test
	public void a_theKeyUnlocksTheGateAndTheChestOpensThenChecksItsCombo() throws Exception {
		goTo(1, 1);
		Object gate = at("creaturesA", 0);
		placePlayer(1600, 0);
		// Walking left from 1600 toward 1500 must stop at 1540 or more while the gate is locked,
		// and showHit must be 1.
		walkPast(LEFT, 1500, 1500);
		assertTrue("the locked gate stops the player", num(player(), "x") >= 1540);
		assertEquals("and shows the locked banner", 1, num(canvas, "showHit"));
		placePlayer(1950, 0);
		// Passing 1880 from 1950 takes the key, which sets saveDataB[1] to 1 and puts triggersE 0
		// at screenX 212 - 4 = 208.
		walkPast(LEFT, 1880, 2000);
		assertEquals("the key is taken", 1, bytes("saveDataB")[1]);
		Thread.sleep(150);
		assertEquals("and drawn in the HUD", 212 - 4, num(at("triggersE", 0), "screenX"));
		walkPast(LEFT, 1480, 4000);
		assertEquals("the gate opened", 1, num(gate, "moving"));
		walkPast(LEFT, 1100, 3000);
		assertTrue("the chest opens", waitNum(canvas, "gamePhase", 3, 2000));
		assertEquals(21, num(canvas, "pendingKey"));
		readOn();
		assertTrue("with its quest", (Boolean) call(canvas, "hasQuest", 0));
		placePlayer(1160, 1);
		walkPast(RIGHT, 1240, 2000);
		assertEquals("then it checks the combo: three relics", 3, num(canvas, "gamePhase"));
		assertEquals(24, num(canvas, "pendingKey"));
		readOn();
		for (int i = 0; i < 3; i++) {
			call(player(), "addSkill", 22);
		}
		placePlayer(1160, 1);
		walkPast(RIGHT, 1240, 2000);
		readOn();
		assertEquals(1, bagCount(13));
		assertEquals(0, bagCount(22));
		assertEquals(1, bytes("saveFlagsB")[0]);
	}

	@Test
	public void b_aSignShowsItsMessages() throws Exception {
		goTo(2, 0);
		placePlayer(110, 1);
		walkPast(RIGHT, 170, 1000);
		assertTrue(waitNum(canvas, "gamePhase", 3, 1000));
		assertEquals(28, num(canvas, "pendingKey"));
		readOn();
		assertEquals(2, num(canvas, "gamePhase"));
	}

	@Test
	public void c_theDropBoxGivesOneRisingItem() throws Exception {
		goTo(2, 0);
		placePlayer(260, 1);
		// The first blow at 260 sets unsetColors[0] to 1 and leaves an active kind-1 projectile
		// whose itemId is 0 to 6. Standing at 300 must collect it.
		strike();
		assertEquals(1, bytes("unsetColors")[0]);
		Object item = null;
		for (Object o : (Object[]) get(canvas, "projectiles")) {
			if (num(o, "active") == 1 && num(o, "kind") == 1) {
				item = o;
			}
		}
		assertNotNull(item);
		int id = num(item, "itemId");
		assertTrue(id >= 0 && id <= 6);
		int had = bagCount(id);
		placePlayer(300, 1);
		assertTrue(waitNum(item, "active", 0, 1000));
		assertEquals(had + 1, bagCount(id));
		placePlayer(260, 1);
		// A second blow at 260 must leave every projectile inactive.
		strike();
		for (Object o : (Object[]) get(canvas, "projectiles")) {
			assertEquals("only one item", 0, num(o, "active"));
		}
		placePlayer(360, 1);
		// The box at 360 uses projectile slot 0 as well, and its item's rise must pass 30.
		press(FIRE);
		assertTrue("the second box's item rises from the same slot", waitFor(new Check() {
			public boolean ok() throws Exception {
				return num(at("projectiles", 0), "rise") > 30;
			}
		}, 2000));
	}

	@Test
	public void d_aSwitchTogglesItsGateEachBlowAndPansTheCameraOnce() throws Exception {
		goTo(2, 0);
		Object gate = at("creaturesA", 0);
		placePlayer(1280, 1);
		int camera = num(canvas, "cX1");
		// The blow at 1280 sets the gate moving and starts a pan: phase 8 or more, with cX1 moved
		// right. The pan ends in phase 2 with saveDataE[0] at -1.
		strike();
		assertEquals(1, num(gate, "moving"));
		assertTrue("the camera event pans", num(canvas, "gamePhase") >= 8 && num(canvas, "cX1") > camera);
		assertTrue(waitNum(canvas, "gamePhase", 2, 5000));
		assertEquals("and is marked played", -1, bytes("saveDataE")[0]);
		walkPast(RIGHT, 1440, 2000);
		assertTrue("the open gate lets the player through", num(player(), "x") > 1440);
		placePlayer(1280, 1);
		// Later blows only flip moving between 0 and 1.
		strike();
		assertEquals("each later blow toggles the gate: closed", 0, num(gate, "moving"));
		strike();
		assertEquals("and open again", 1, num(gate, "moving"));
	}

	@Test
	public void e_zonesAndTrapsHurtLessDefence() throws Exception {
		goTo(2, 0);
		Object p = player();
		set(p, "attackTimer", (byte) 0);
		// The zone at 1590 costs 20% of maxHp less defence: with maxHp 100 and defence 3, 17 hp.
		// attackTimer was zeroed so its becoming nonzero marks the hit.
		int max = num(p, "maxHp");
		int hp = hp();
		placePlayer(1590, 1);
		assertTrue(waitFor(new Check() {
			public boolean ok() throws Exception {
				return num(player(), "attackTimer") != 0;
			}
		}, 1000));
		assertEquals(20 * max / 100 - defence(), hp - hp());
		// Waiting for the timer to clear lets the trap's hit be detected the same way.
		assertTrue(waitNum(p, "attackTimer", 0, 3000));
		placePlayer(1760, 1);
		Object trap = at("creaturesB", 0);
		int y = num(trap, "currentY");
		Thread.sleep(300);
		assertTrue("the trap cycles", num(trap, "currentY") != y);
		hp = hp();
		placePlayer(1812, 1);
		assertTrue(waitFor(new Check() {
			public boolean ok() throws Exception {
				return num(player(), "attackTimer") != 0;
			}
		}, 3000));
		// The trap costs 5 less defence but at least 1, so defence 7 still takes 1.
		assertEquals(Math.max(1, 5 - defence()), hp - hp());
	}

	@Test
	public void f_leversAreDrawn() throws Exception {
		goTo(2, 0);
		// triggersD 0 must use spriteSet 9, and its frameTick must advance while the player is at
		// 1660.
		Object lever = at("triggersD", 0);
		assertEquals(9, num(lever, "spriteSet"));
		placePlayer(1660, 1);
		int tick = num(lever, "frameTick");
		Thread.sleep(300);
		assertTrue(num(lever, "frameTick") != tick);
	}

	@Test
	public void g_boxesLowerDoorsAndABallFallsAndIsPushedOntoOne() throws Exception {
		goTo(4, 0);
		Object ball = at("balls", 0);
		assertTrue("the ball falls to the floor", waitNum(ball, "y", 288, 2000));
		placePlayer(270, 1);
		// Walking right from 270 past 296 presses box triggersB 0 to command 3. That sets door
		// creaturesC 0 moving, runs camera phase 8, and lowers the door to currentY 15.
		walkPast(RIGHT, 296, 1000);
		Object box = at("triggersB", 0);
		assertTrue(waitNum(box, "command", 3, 2000));
		assertEquals("the pressed box lowers its door", 1, num(at("creaturesC", 0), "moving"));
		assertTrue("and plays its camera event", waitNum(canvas, "gamePhase", 8, 1000));
		assertTrue(waitNum(canvas, "gamePhase", 2, 5000));
		assertTrue(waitNum(at("creaturesC", 0), "currentY", 15, 3000));
		java.lang.reflect.Field flags = field(gameClass("Player2"), "flags2");
		// flags2 is ORed with 4, the bit test j expects the scene-12 boss to grant. The push must
		// then be command 6 and carry the ball past 670 onto triggersB 1, which moves creaturesC
		// 1.
		flags.set(null, flags2() | 4);
		placePlayer(540, 1);
		call(canvas, "keyPressed", RIGHT);
		assertTrue("the player pushes the ball", waitNum(player(), "command", 6, 2000) && waitFor(new Check() {
			public boolean ok() throws Exception {
				return num(at("balls", 0), "x") > 670;
			}
		}, 4000));
		call(canvas, "keyReleased", RIGHT);
		assertTrue("the ball presses the second box", waitNum(at("triggersB", 1), "command", 3, 2000));
		assertEquals(1, num(at("creaturesC", 1), "moving"));
	}

	@Test
	public void h_platformsCarryAndBlinkAndConveyorsPush() throws Exception {
		goTo(4, 0);
		Object ellipse = at("anchorsA", 0);
		int ex = num(ellipse, "x");
		int ey = num(ellipse, "y");
		Object path = at("anchorsA", 1);
		placePlayer(1300, 1);
		Thread.sleep(200);
		// anchorsA 0 must move by itself within 200 ms.
		assertTrue("the ellipse moves", num(ellipse, "x") != ex || num(ellipse, "y") != ey);
		set(player(), "x", num(path, "x"));
		set(player(), "y", num(path, "y") - 30);
		// Dropped 30 above anchorsA 1, the player must get an anchor. His x offset from the
		// platform must stay the same over 400 ms.
		assertTrue("the player lands on the platform", waitFor(new Check() {
			public boolean ok() throws Exception {
				return get(player(), "anchor") != null;
			}
		}, 2000));
		int offset = num(player(), "x") - num(path, "x");
		Thread.sleep(400);
		assertEquals("and rides it", offset, num(player(), "x") - num(path, "x"));
		Object blink = at("anchorsA", 2);
		set(player(), "x", num(blink, "x"));
		set(player(), "y", num(blink, "y") - 30);
		// Standing on anchorsA 2 must drop its visible3 to 0 within three seconds.
		assertTrue("a blinking platform vanishes once stood on", waitNum(blink, "visible3", 0, 3000));
		placePlayer(1680, 1);
		// At 1680 the player gains a holder, and his x grows over 300 ms with no key held.
		assertTrue(waitFor(new Check() {
			public boolean ok() throws Exception {
				return get(player(), "holder") != null;
			}
		}, 1000));
		int x = num(player(), "x");
		Thread.sleep(300);
		assertTrue("the conveyor carries the player", num(player(), "x") > x);
	}

	@Test
	public void i_slopesAreWalked() throws Exception {
		goTo(4, 0);
		placePlayer(1820, 1);
		// Walking from 1820 past 1875 must lift him above y 278, ten above the floor height of
		// 288.
		walkPast(RIGHT, 1875, 2000);
		assertTrue("up the slope", num(player(), "y") < 288 - 10);
	}

	@Test
	public void j_theBossesOfScenes5And12LeavePowerUps() throws Exception {
		// Each row holds the scene, its flags2 bit, the expected actionCode and the minimum
		// wipeTicks. Scene 5 gives bit 1 and code 12 after more than 30 ticks; scene 12 gives bit
		// 4 and code 13 after more than 40.
		int[][] events = {{5, 1, 12, 30}, {12, 4, 13, 40}};
		for (int[] e : events) {
			goTo(e[0], 0);
			assertEquals(0, num(defeatBoss(), "visible2"));
			assertTrue("the camera pan", readOnTo(11));
			assertTrue(waitNum(canvas, "flashOn", 1, 8000));
			assertTrue("the camera pans, 5 pixels a frame", num(canvas, "wipeTicks") > e[3]);
			readOn();
			assertEquals("an item falls", 1, num(canvas, "flashOn"));
			placePlayer(248, 1);
			// At 248 flashOn must fall to 0, after which the bit, saveDataB[scene] and actionCode
			// are checked.
			assertTrue(waitFor(new Check() {
				public boolean ok() throws Exception {
					return num(canvas, "flashOn") == 0;
				}
			}, 2000));
			assertEquals(e[1], flags2() & e[1]);
			assertEquals(1, bytes("saveDataB")[e[0]]);
			assertTrue(waitNum(player(), "actionCode", e[2], 2000));
		}
	}

	@Test
	public void k_scene21PansOnEntering() throws Exception {
		goTo(21, 0);
		// Scene 21 reaches phase 11 either by itself or after reading. cX1 must then reach 112,
		// and reading on returns to phase 2.
		assertTrue(waitNum(canvas, "gamePhase", 11, 6000) || readOnTo(11));
		assertTrue(waitNum(canvas, "cX1", 112, 8000));
		readOn();
		assertEquals(2, num(canvas, "gamePhase"));
	}

	/**
	 * Polls up to 60 times 100 ms apart, about six seconds, pressing FIRE whenever phase 5 is up,
	 * and returns whether the wanted phase was reached.
	 */
	static boolean readOnTo(int phase) throws Exception {
		for (int i = 0; i < 60 && num(canvas, "gamePhase") != phase; i++) {
			if (num(canvas, "gamePhase") == 5) {
				press(FIRE);
			}
			Thread.sleep(100);
		}
		return num(canvas, "gamePhase") == phase;
	}
}
