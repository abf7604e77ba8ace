import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game as the host does (MicroEmulator, headless, in this JVM), presses keys and reads its state.
final class Game {
	static final File HOME = new File("target/home");

	static {
		// Set in a static block so the emulator's record stores go under target/home before it
		// reads user.home.
		System.setProperty("user.home", HOME.getAbsolutePath());
	}

	/**
	 * Children go first, since File.delete fails on a directory that is not empty.
	 */
	static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}

	static Class<?> screenClass;
	static Object screen;

	// A fresh start: no record stores left from an earlier test.
	static void start(String jad) throws Exception {
		delete(new File(HOME, ".microemulator"));
		restart(jad);
	}

	// Starts the game again; the record stores ("ropt", "stf") are kept on disk in target/home.
	static void restart(String jad) throws Exception {
		if (screenClass != null) {
			set("gameThread", null);          // the game started before leaves its loop
		}
		// Cleared so the loop below waits for the new MIDlet instead of finding the old one.
		MIDletBridge.setCurrentMIDlet(null);
		// "--rms file" keeps record stores on disk, which restart relies on.
		Headless.main(new String[] { "--rms", "file", "--propertiesjad", jad, "AppMidlet" });
		MIDlet midlet = null;
		// Up to 200 polls of 50 ms, 10 s in all.
		for (int i = 0; i < 200 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++) {
			Thread.sleep(50);
		}
		// Loaded through the MIDlet's class loader; the test's own loader would give a class with
		// other statics.
		screenClass = midlet.getClass().getClassLoader().loadClass("GameScreen");
		// instance stays null until the game has built its screen.
		for (int i = 0; i < 200 && (screen = get("instance")) == null; i++) {
			Thread.sleep(50);
		}
	}

	// Starts the game, answers the sound question, ends the splash with a key, waits for the hub and
	// closes its tutorial hints (one box at a time, the last is hint 32).
	static void toHub(String jad, boolean sound) throws Exception {
		start(jad);
		waitFor(() -> (Boolean) get("confirmBoxShown"), 5000);
		// LSK (-6) turns sound on, RSK (-7) leaves it off.
		key(sound ? -6 : -7);
		waitFor(() -> (Boolean) get("introSceneStarted"), 5000);
		key(-5);
		waitFor(() -> screen() == 2002 && (Boolean) get("inPlay"), 10000);
		// Stops once hint 32 is seen and no box is open; 20 tries at most.
		for (int i = 0; i < 20 && !(((boolean[]) get("unlockFlags"))[32] && !boxShown()); i++) {
			key(-5);
			waitFor(() -> !boxShown(), 1000);
		}
	}

	// Closes the tutorial hints that are shown, one key each.
	static void closeHints() throws Exception {
		for (int i = 0; i < 10 && hintShown(); i++) {
			key(-5);
			waitFor(() -> !boxShown(), 1000);
		}
	}

	// A tutorial hint (string 168 + its id) is the message box's text.
	static boolean hintShown() throws Exception {
		// Compared by reference: the box text must be the table's own string object.
		return boxShown() && get("lastLayoutText") == ((String[]) get("stringTable"))[168 + getInt("shownHintId")];
	}

	// The message box is shown, closing, or waiting to be shown.
	static boolean boxShown() throws Exception {
		// Slot 13 of both arrays belongs to the message box; -1 in both means no box.
		return ((int[]) get("counters"))[13] > -1 || ((int[]) get("actionFlags"))[13] > -1;
	}

	// The screen (state id) on top of the history stack, or -1.
	static int screen() throws Exception {
		int n = getInt("historyCount");
		// history is a stack; the last pushed screen is current.
		return n > 0 ? ((int[]) get("history"))[n - 1] : -1;
	}

	static int[] menuItems() throws Exception {
		return java.util.Arrays.copyOf((int[]) get("itemIndices"), getInt("itemCount"));
	}

	static int menu() throws Exception {
		return ((int[]) get("menuStack"))[getInt("menuStackTop")];
	}

	static byte[] options() throws Exception {
		return (byte[]) get("optionFlags");
	}

	static Object get(String name) throws Exception {
		Field f = screenClass.getDeclaredField(name);
		f.setAccessible(true);
		// Static fields only: null is passed as the instance.
		return f.get(null);
	}

	static int getInt(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		Field f = screenClass.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	static Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method m = screenClass.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	// Presses and releases a key (MIDP key code), then lets the game run a few frames.
	static void key(int code) throws Exception {
		screenClass.getMethod("keyPressed", int.class).invoke(screen, code);
		// The pause between press and release lets the game thread see the key held.
		Thread.sleep(120);
		screenClass.getMethod("keyReleased", int.class).invoke(screen, code);
		Thread.sleep(200);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static boolean waitFor(Condition c, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (c.holds()) {
				return true;
			}
			Thread.sleep(50);
		}
		// One last check after the deadline, so a condition met at the end still counts.
		return c.holds();
	}
}
