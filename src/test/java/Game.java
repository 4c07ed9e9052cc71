import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GoldSand in MicroEmulator's Headless host and reaches the running game, whose classes
 * live in the host's MIDlet class loader, through reflection.
 */
public class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, CONFIRM = -6, CANCEL = -7;

	final ClassLoader loader;

	Game() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "GoldSand" });
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	/** Starts the game and answers the sound prompt, then waits for the main menu. */
	static Game atMenu(boolean music) throws Exception {
		Game game = new Game();
		game.waitScene(6, 10000);
		game.key(music ? CONFIRM : CANCEL);
		game.waitScene(1, 5000);
		return game;
	}

	Field field(String cls, String name) throws Exception {
		Field f = loader.loadClass(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	Object get(String cls, String name) throws Exception {
		return field(cls, name).get(null);
	}

	int num(String cls, String name) throws Exception {
		return ((Number) get(cls, name)).intValue();
	}

	void set(String cls, String name, Object value) throws Exception {
		field(cls, name).set(null, value);
	}

	Object call(Object target, String method, Object... args) throws Exception {
		Class<?> c = target instanceof String ? loader.loadClass((String) target) : target.getClass();
		for (Method m : c.getMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				return m.invoke(target instanceof String ? null : target, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	int scene() throws Exception {
		return num("GameScreen", "sceneId");
	}

	/** Presses and releases a key as the host does, giving each a frame. */
	void key(int code) throws Exception {
		Object screen = get("GameScreen", "instance");
		call(screen, "keyPressed", code);
		Thread.sleep(200);
		call(screen, "keyReleased", code);
		Thread.sleep(200);
	}

	void waitScene(int scene, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (scene() != scene) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("scene " + scene() + ", waiting for " + scene);
			}
			Thread.sleep(20);
		}
	}

	/** Ends the game's loop, so its thread stops and the MIDlet is destroyed. */
	void stop() throws Exception {
		set("GameScreen", "running", false);
	}
}
