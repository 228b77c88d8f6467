package act_02;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

/**
 * Runs the game as a user does: MicroEmulator headless in this JVM, the MIDlet loaded by the
 * emulator's own class loader. Game objects are reached by reflection through that loader.
 */
public class Harness {
	/**
	 * Keypad keys are sent as their character codes. The soft keys use negative codes.
	 */
	static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', ZERO = '0', STAR = '*', POUND = '#';
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static Object midlet;
	static Object canvas;

	interface Check {
		boolean ok() throws Exception;
	}

	static void start() throws Exception {
		// A daemon thread, because Headless.main does not return and must not keep the JVM alive
		// after the tests.
		Thread t = new Thread(new Runnable() {
			public void run() {
				// A 240 x 320 device, with record stores kept in memory rather than on disk.
				org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory", "act_02.Start"});
			}
		});
		t.setDaemon(true);
		t.start();
		// Polls for up to 20 s until the MIDlet exists and has created its canvas.
		if (!waitFor(new Check() {
			public boolean ok() throws Exception {
				midlet = MIDletBridge.getCurrentMIDlet();
				return midlet != null && get(midlet, "canvas") != null;
			}
		}, 20000)) {
			throw new IllegalStateException("the MIDlet did not start");
		}
		canvas = get(midlet, "canvas");
	}

	static Class<?> gameClass(String name) throws Exception {
		// Must load through the MIDlet's loader. The same name through the test's loader is a
		// different class, whose statics the game never touches.
		return Class.forName("act_02." + name, true, midlet.getClass().getClassLoader());
	}

	static Field field(Class<?> c, String name) throws Exception {
		// getDeclaredField sees only one class, so inherited fields are looked up in each
		// superclass in turn.
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Object get(Object target, String name) throws Exception {
		return field(target.getClass(), name).get(target);
	}

	static int num(Object target, String name) throws Exception {
		Object v = get(target, name);
		// Booleans read as 1 or 0, so flags compare as ints like every other field.
		return v instanceof Boolean ? (((Boolean) v) ? 1 : 0) : ((Number) v).intValue();
	}

	static Object stat(String cls, String name) throws Exception {
		return field(gameClass(cls), name).get(null);
	}

	/**
	 * Field.set only widens, so the value's type must fit the field. An Integer into a short field
	 * throws, hence the (short) and (byte) casts.
	 */
	static void set(Object target, String name, Object value) throws Exception {
		field(target.getClass(), name).set(target, value);
	}

	static Object call(Object target, String name, Object... args) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// The first method with this name and number of arguments wins. Overloads with the
				// same count are not told apart.
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Presses and releases a key the way the phone's keypad does: held until the game loop has
	 * taken it, that is until a pass that began after the press has cleared inputPending.
	 */
	static void press(int key) throws Exception {
		call(canvas, "keyPressed", key);
		// This first wait may end on a pass already under way when the key went down. The two
		// forced passes make sure at least one whole pass saw the key.
		waitNum(canvas, "inputPending", 0, 2000);
		for (int pass = 0; pass < 2; pass++) {
			set(canvas, "inputPending", true);
			waitNum(canvas, "inputPending", 0, 2000);
		}
		call(canvas, "keyReleased", key);
		// The gap lets the next press be seen as a new key.
		Thread.sleep(60);
	}

	static Object player() throws Exception {
		return get(canvas, "player");
	}

	static Object at(String array, int i) throws Exception {
		return ((Object[]) get(canvas, array))[i];
	}

	static Object actor(int i) throws Exception {
		return at("boardActors", i);
	}

	static int flags2() throws Exception {
		return ((Number) stat("Player2", "flags2")).intValue();
	}

	static byte[] bytes(String name) throws Exception {
		return (byte[]) stat("ResourceLoader", name);
	}

	/** Puts the player dx pixels from x on the floor row it stands on, facing the given way. */
	static void placePlayer(int x, int facing) throws Exception {
		set(player(), "x", x);
		// Flag 0 is the facing: 1 is right, 0 is left.
		call(player(), "setFlag", (byte) 0, (byte) facing);
		// Gives the game loop a pass to take the new position.
		Thread.sleep(120);
	}

	/** One blow of the sword: 5, then wait for the swing to end. */
	static void strike() throws Exception {
		press(FIRE);
		waitNum(player(), "command", 0, 2000);
	}

	/** Presses 5 through the lines shown until play is back to walking. */
	static void readOn() throws Exception {
		// Capped at 120 rounds of 100 ms. If play is still not walking after that, it returns
		// without failing.
		for (int i = 0; i < 120 && num(canvas, "gamePhase") != 2; i++) {
			int phase = num(canvas, "gamePhase");
			if (phase == 3 || phase == 5) {
				press(FIRE);
			}
			Thread.sleep(100);
		}
	}

	/** Holds a key down for a while, as a player walking does. */
	static void hold(int key, long ms) throws Exception {
		call(canvas, "keyPressed", key);
		Thread.sleep(ms);
		call(canvas, "keyReleased", key);
		Thread.sleep(60);
	}

	/** Starts the MIDlet, declines the music and waits on the title with its intro played. */
	static void toTitle() throws Exception {
		start();
		waitState(8, 10000);
		press(SOFT_RIGHT);
		waitState(1, 2000);
		set(canvas, "introTick", 180);
	}

	/** Starts the MIDlet and chooses New Game once the title is up; returns in the opening scene. */
	static void newGame() throws Exception {
		toTitle();
		press(FIRE);
		inScene(40);
	}

	static int bagCount(int item) throws Exception {
		return ((Number) call(player(), "countSkill", item)).intValue();
	}

	/** Starts a new game and skips to scene 1. */
	static void skipToScene1() throws Exception {
		newGame();
		skipOpening();
	}

	/** Skips the opening and the tutorial with * and waits in scene 1, walking. */
	static void skipOpening() throws Exception {
		scripted();
		press(STAR);
		inScene(0);
		scripted();
		press(STAR);
		inScene(1);
	}

	/** Strikes down the boss of the current scene: its script idles, one blow is enough. */
	static Object defeatBoss() throws Exception {
		readOn();
		Object boss = actor(1);
		call(boss, "jumpToRoutine", 1);
		set(boss, "health", (short) 1);
		placePlayer(num(boss, "x") - 46, 1);
		strike();
		return boss;
	}

	/** Waits until the player's script runs (phase 4, or 5 while it shows a line): * skips only then. */
	static void scripted() throws Exception {
		// The result is ignored. If the script never runs, the * press goes unseen and the
		// following inScene throws.
		waitFor(new Check() {
			public boolean ok() throws Exception {
				int phase = num(canvas, "gamePhase");
				return phase == 4 || phase == 5;
			}
		}, 5000);
	}

	/** Sends the player on to a scene's entry point the way an exit does, and waits there. */
	static void goTo(int scene, int entry) throws Exception {
		readOn();
		set(canvas, "statIndex", (byte) entry);
		set(canvas, "eventId", (byte) scene);
		inScene(scene);
	}

	static void inScene(final int scene) throws Exception {
		if (!waitFor(new Check() {
			public boolean ok() throws Exception {
				// eventId back at -1 means the game has taken the move and finished it.
				return num(canvas, "state") == 5 && num(canvas, "sceneId") == scene && num(canvas, "eventId") == -1;
			}
		}, 10000)) {
			throw new IllegalStateException("scene " + scene + " was not entered");
		}
		Thread.sleep(200);
	}

	static boolean waitFor(Check check, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			// RuntimeExceptions, such as an object not made yet, count as not ready. Checked
			// exceptions propagate at once.
			try {
				if (check.ok()) {
					return true;
				}
			} catch (RuntimeException e) {
				// not there yet
			}
			Thread.sleep(20);
		}
		// One last check after the deadline. A condition met just then still counts, and any
		// exception from it is thrown.
		return check.ok();
	}

	static boolean waitNum(final Object target, final String name, final int value, long ms) throws Exception {
		return waitFor(new Check() {
			public boolean ok() throws Exception {
				return num(target, name) == value;
			}
		}, ms);
	}

	static boolean waitState(int state, long ms) throws Exception {
		return waitNum(canvas, "state", state, ms);
	}
}
