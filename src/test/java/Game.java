import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game as the host does (MicroEmulator, headless, in this JVM), presses keys and reads its state.
final class Game {
	static Class<?> screenClass;
	static Object screen;

	static void start(String jad) throws Exception {
		MIDletBridge.setCurrentMIDlet(null);
		Headless.main(new String[] { "--propertiesjad", jad, "AppMidlet" });
		MIDlet midlet = null;
		for (int i = 0; i < 200 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++) {
			Thread.sleep(50);
		}
		screenClass = midlet.getClass().getClassLoader().loadClass("GameScreen");
		for (int i = 0; i < 200 && (screen = get("instance")) == null; i++) {
			Thread.sleep(50);
		}
	}

	static Object get(String name) throws Exception {
		Field f = screenClass.getDeclaredField(name);
		f.setAccessible(true);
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
		return c.holds();
	}
}
