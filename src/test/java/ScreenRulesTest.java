/*
 * Calls GameScreen's own methods on the running instance of one game shared by every test. The
 * game waits at the sound prompt with paused set, so frames do not overwrite the fields a test
 * sets, and each test sets every field it relies on first. The class-level setup and teardown
 * start and stop this one host, so state carries over from test to test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Array;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** GameScreen's rules, on the running game's classes with its loop held still. */
public class ScreenRulesTest {
	static Game game;
	static Object screen;

	@BeforeClass
	public static void start() throws Exception {
		game = new Game();
		game.waitScene(6, 10000);
		game.set("GameScreen", "paused", true);
		// Gives the loop time to notice paused before any test runs.
		Thread.sleep(200);
		screen = game.get("GameScreen", "instance");
	}

	@AfterClass
	public static void stop() throws Exception {
		game.set("GameScreen", "paused", false);
		game.stop();
	}

	Object run(String method, Object... args) throws Exception {
		return game.call(screen, method, args);
	}

	boolean pressed(int mask) throws Exception {
		return (Boolean) run("isPressed", mask);
	}

	boolean held(int mask) throws Exception {
		return (Boolean) run("isHeld", mask);
	}

	@Test
	public void timerDropsGapsOver300msAndStopsAtZero() throws Exception {
		game.set("GameScreen", "stageTimeLimit", 40);
		game.set("GameScreen", "elapsedMillis", 0L);
		// A 500 ms gap is over 300 ms and adds nothing, but lastUpdateTime still moves to now.
		game.set("GameScreen", "lastUpdateTime", System.currentTimeMillis() - 500);
		run("updateTimer");
		assertEquals(0, game.num("GameScreen", "elapsedMillis"));
		assertTrue(System.currentTimeMillis() - (Long) game.get("GameScreen", "lastUpdateTime") < 50);
		game.set("GameScreen", "elapsedMillis", 12400L);
		// A 250 ms gap counts: 12400 + 250 = 12650 ms, and with a 40 s limit 40 - 12 = 28 seconds
		// remain, because elapsed seconds round down.
		game.set("GameScreen", "lastUpdateTime", System.currentTimeMillis() - 250);
		run("updateTimer");
		assertTrue(game.num("GameScreen", "elapsedMillis") >= 12650);
		assertEquals(28, game.num("GameScreen", "remainingSeconds"));
		// 45 s is past the limit, and remainingSeconds stops at 0 instead of going negative.
		game.set("GameScreen", "elapsedMillis", 45000L);
		run("updateTimer");
		assertEquals(0, game.num("GameScreen", "remainingSeconds"));
	}

	@Test
	public void keysArePressedForOneFrameAndHeldUntilReleased() throws Exception {
		// A press and a release within one frame still show as pressed (FIRE, mask 256) after the
		// next updateKeys, and as neither pressed nor held after the one that follows.
		run("keyPressed", Game.FIRE);
		run("keyReleased", Game.FIRE);
		run("updateKeys");
		assertTrue(pressed(256));
		run("clearReleasedKeys");
		run("updateKeys");
		assertFalse(pressed(256));
		assertFalse(held(256));
		// A key still down is pressed only on its first frame and held afterwards; held ends as
		// soon as keyReleased runs, with no updateKeys needed.
		run("keyPressed", Game.LEFT);
		run("updateKeys");
		assertTrue(pressed(64));
		run("clearReleasedKeys");
		run("updateKeys");
		assertFalse(pressed(64));
		assertTrue(held(64));
		run("keyReleased", Game.LEFT);
		assertFalse(held(64));
		// Code 100 maps to no key, so nothing counts as held.
		run("keyPressed", 100);
		assertFalse((Boolean) run("anyKeyHeld"));
	}

	@Test
	public void textWrapsAtBarsAndAtTheWidth() throws Exception {
		run("wrapText", "ab|cd", 108);
		assertArrayEquals(new String[] { "ab", "cd" }, (String[]) game.get("GameScreen", "textLines"));
		Object font = game.get("GameScreen", "textFont");
		// The width is measured in the font's own 'a' width so the check holds for any font: three
		// characters per line break seven into 3, 3 and 1.
		int width = (Integer) font.getClass().getMethod("charWidth", char.class).invoke(font, 'a');
		run("wrapText", "aaaaaaa", 3 * width);
		assertArrayEquals(new String[] { "aaa", "aaa", "a" }, (String[]) game.get("GameScreen", "textLines"));
		// Empty text gives a one-entry array holding null, not an empty array.
		run("wrapText", "", 108);
		assertArrayEquals(new String[] { null }, (String[]) game.get("GameScreen", "textLines"));
	}

	@Test
	public void spriteSheetLoadsAndDrawsFlippedFrames() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("/sprite4.png");
		out.writeByte(2);
		// Two frames of six shorts each: frame 0 is 6x6 at (0,0) with offset (2,1), and frame 1 is
		// 6x6 at (6,0) with no offset.
		for (int v : new int[] { 0, 0, 6, 6, 2, 1, 6, 0, 6, 6, 0, 0 }) {
			out.writeShort(v);
		}
		// Two animations: the first has one entry, 0x0C01 (frame 1, held 3 ticks); the second has
		// frames 0 and 1.
		out.writeByte(2);
		out.writeByte(1);
		out.writeShort(0x0C01);
		out.writeByte(2);
		out.writeShort(0);
		out.writeShort(1);
		Class<?> sheetClass = game.loader.loadClass("SpriteSheet");
		// sheets is sized to 2 and sheetImages cleared, so load makes a fresh two-entry image
		// array and puts the image at index 1.
		game.set("SpriteSheet", "sheets", Array.newInstance(sheetClass, 2));
		game.set("SpriteSheet", "sheetImages", null);
		Object sheet = sheetClass.newInstance();
		sheetClass.getField("id").set(sheet, 1);
		game.call(sheet, "load", new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
		assertArrayEquals(new short[][] { { 0x0C01 }, { 0, 1 } }, (short[][]) game.at(sheet, "frames"));
		assertEquals(6, ((short[][]) game.at(sheet, "cells"))[1][0]);
		Object[] images = (Object[]) game.get("SpriteSheet", "sheetImages");
		assertEquals(2, images.length);
		assertNotNull(images[1]);
		// Frame 0 sits 2 px right of and 1 px below the position; flipped, it mirrors about it.
		assertEquals(12, drawnLeft(sheet, false, false));
		assertEquals(2, drawnLeft(sheet, true, false));
	}

	/**
	 * Draws frame 0 at (10,10) into a new 20x20 mutable image, which MIDP fills with white, and
	 * returns the first non-white column of row 12, or -1 if there is none. Row 12 lies inside the
	 * frame both unflipped and flipped, since dy is 11 either way.
	 */
	int drawnLeft(Object sheet, boolean flipH, boolean flipV) throws Exception {
		Class<?> image = game.loader.loadClass("javax.microedition.lcdui.Image");
		Object canvas = image.getMethod("createImage", int.class, int.class).invoke(null, 20, 20);
		Object g = image.getMethod("getGraphics").invoke(canvas);
		game.call(sheet, "draw", g, 10, 10, flipH, flipV, 0);
		int[] row = new int[20];
		// The arguments are offset 0, scan length 20, x 0, y 12, width 20 and height 1: one full
		// row.
		image.getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
				.invoke(canvas, row, 0, 20, 0, 12, 20, 1);
		for (int x = 0; x < 20; x++) {
			if ((row[x] & 0xffffff) != 0xffffff) {
				return x;
			}
		}
		return -1;
	}

	@Test
	public void progressRecordReadsBackAsWritten() throws Exception {
		int[] scores = { 0, 3, 0, 0, 0, 0, 0, 0, 0, 12345 };
		game.set("GameScreen", "currentLevel", 7);
		game.set("GameScreen", "levelScores", scores.clone());
		game.set("GameScreen", "fullVersion", true);
		game.set("GameScreen", "currentStage", 4);
		// saveProgress(true) also resets currentStage to 0; the fields are then zeroed so that
		// only loadProgress can bring the saved values back.
		run("saveProgress", true);
		assertEquals(0, game.num("GameScreen", "currentStage"));
		game.set("GameScreen", "currentLevel", 0);
		game.set("GameScreen", "levelScores", new int[10]);
		game.set("GameScreen", "fullVersion", false);
		run("loadProgress");
		assertEquals(7, game.num("GameScreen", "currentLevel"));
		assertArrayEquals(scores, (int[]) game.get("GameScreen", "levelScores"));
		assertTrue((Boolean) game.get("GameScreen", "fullVersion"));
	}
}
