/*
 * Drives the running game for the tests. The constructor launches the MIDlet in the headless host
 * with an in-memory record store and keeps its class loader, so every helper can look up game
 * classes and static fields by name. Tests move between scenes by passing key codes to
 * GameScreen.instance and polling GameScreen.sceneId; atMenu and inPlay chain these steps. stop
 * ends the loop and waits for teardown before the next test builds a new host.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GoldSand in MicroEmulator's Headless host and reaches the running game, whose classes
 * live in the host's MIDlet class loader, through reflection.
 */
public class Game {
	/**
	 * These are raw key codes passed to the screen's keyPressed and keyReleased; ScreenRulesTest
	 * ties LEFT to mask 64 and FIRE to mask 256.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, CONFIRM = -6, CANCEL = -7;

	final ClassLoader loader;

	Game() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "GoldSand" });
		// Game classes must come from this loader, because a class loaded by another loader is a
		// distinct class with its own statics.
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

	/** From the main menu, a new game behind the purchase prompt, which the test's own call pays. */
	static Game inPlay(boolean music) throws Exception {
		Game game = atMenu(music);
		game.set("ActivationCheck", "paid", true);
		// The first confirm picks the menu's top row and the second answers the purchase prompt,
		// which passes only because paid was set first.
		game.key(CONFIRM);
		game.key(CONFIRM);
		game.waitScene(3, 10000);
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

	Object at(Object target, String name) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	void set(String cls, String name, Object value) throws Exception {
		field(cls, name).set(null, value);
	}

	Object call(Object target, String method, Object... args) throws Exception {
		// A String target names a class whose static method is called; any other target is an
		// instance. The first declared method with a matching name and argument count is used, so
		// overloads of equal arity are not told apart, and inherited methods are not searched.
		Class<?> c = target instanceof String ? loader.loadClass((String) target) : target.getClass();
		for (Method m : c.getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(target instanceof String ? null : target, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	/** The state of the music's player, 400 while it plays. */
	int musicState() throws Exception {
		Object player = ((Object[]) get("GameScreen", "players"))[0];
		// Player is loaded through the game's loader so getState is found on the class the player
		// was made from; 400 is Player.STARTED.
		return (Integer) loader.loadClass("javax.microedition.media.Player").getMethod("getState").invoke(player);
	}

	/** The progress record in RecordStore "temp". */
	DataInputStream record() throws Exception {
		Class<?> store = loader.loadClass("javax.microedition.rms.RecordStore");
		Object temp = store.getMethod("openRecordStore", String.class, boolean.class).invoke(null, "temp", false);
		// Reads record id 1; the open passes create false, so the store must already exist.
		return new DataInputStream(new ByteArrayInputStream((byte[]) store.getMethod("getRecord", int.class).invoke(temp, 1)));
	}

	/** From play, the pause menu's last row, through the menu loader to the main menu. */
	void quit() throws Exception {
		key(CONFIRM);
		key(UP);
		key(CONFIRM);
		if (scene() != 2) {
			throw new AssertionError("scene " + scene() + ", not the menu loader");
		}
		waitScene(1, 2000);
	}

	int scene() throws Exception {
		return num("GameScreen", "sceneId");
	}

	/** Presses and releases a key as the host does, then gives the game a few frames. */
	void key(int code) throws Exception {
		hold(code, 0);
		Thread.sleep(250);
	}

	void hold(int code, long millis) throws Exception {
		Object screen = get("GameScreen", "instance");
		call(screen, "keyPressed", code);
		// With millis 0, the press and the release both land before any frame; the screen still
		// reports the press for one frame, as ScreenRulesTest shows.
		Thread.sleep(millis);
		call(screen, "keyReleased", code);
	}

	void waitScene(int scene, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Polls every 20 ms; on timeout the message names the scene actually reached.
		while (scene() != scene) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("scene " + scene() + ", waiting for " + scene);
			}
			Thread.sleep(20);
		}
	}

	/** Ends the game's loop and waits until its thread has destroyed the MIDlet. */
	void stop() throws Exception {
		set("GameScreen", "running", false);
		// Polls until the game side clears GoldSand.instance, with no time limit, so the next
		// test's host does not start while this one is still shutting down.
		while (get("GoldSand", "instance") != null) {
			Thread.sleep(20);
		}
		Thread.sleep(200);
	}
}
