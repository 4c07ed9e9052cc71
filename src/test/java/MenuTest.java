/*
 * Menu tests from the sound prompt onward. Each test starts a fresh game through Game, reads
 * GameScreen's menuState, menuIndex and text fields by reflection, and checks how keys move
 * between menu pages. The After method stops the game so the next test can start a new host; the
 * exit test ends the MIDlet itself and sets game to null so that step is skipped.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class MenuTest {
	Game game;

	@After
	public void stop() throws Exception {
		if (game != null) {
			game.stop();
		}
	}

	int menu() throws Exception {
		return game.num("GameScreen", "menuState");
	}

	int cursor() throws Exception {
		return game.num("GameScreen", "menuIndex");
	}

	@Test
	public void soundPromptLoaderThenMenuWithWrappingCursor() throws Exception {
		game = new Game();
		game.waitScene(6, 10000);
		// The key is held for no time, so the loader scene can be caught while its image is still
		// loaded.
		game.hold(Game.CONFIRM, 0);
		game.waitScene(2, 1000);
		// Gives the loader time to load its image; the image is released again once the menu
		// shows.
		Thread.sleep(150);
		assertNotNull(game.get("GameScreen", "guoguanImage"));
		game.waitScene(1, 3000);
		assertEquals(0, menu());
		assertNull(game.get("GameScreen", "guoguanImage"));
		assertEquals("o.bin texts", 13, ((String[]) game.get("GameScreen", "stringTable")).length);
		// There are five rows: up from row 0 wraps to 4, down from 4 wraps to 0, and right moves
		// down just as down does.
		game.key(Game.UP);
		assertEquals(4, cursor());
		game.key(Game.DOWN);
		assertEquals(0, cursor());
		game.key(Game.RIGHT);
		assertEquals(1, cursor());
	}

	@Test
	public void helpPagesShowTextTenWithIcons() throws Exception {
		game = Game.atMenu(false);
		game.key(Game.DOWN);
		game.key(Game.CONFIRM);
		assertEquals(4, menu());
		String[] lines = (String[]) game.get("GameScreen", "textLines");
		String help = ((String[]) game.get("GameScreen", "stringTable"))[10];
		assertEquals(help, String.join("|", lines));
		int[] icons = (int[]) game.get("GameScreen", "iconLines");
		assertArrayEquals(new int[] { 2, 4, 6, 8, 10, 0 }, java.util.Arrays.copyOf(icons, 6));
		// The page turns with left and right (masks 64 and 4), six lines a page.
		game.key(Game.RIGHT);
		assertEquals(6, game.num("GameScreen", "listScroll"));
		// Two more rights from 6 give 12, not 18, so paging stops at 12 for this text.
		game.key(Game.RIGHT);
		game.key(Game.RIGHT);
		assertEquals(12, game.num("GameScreen", "listScroll"));
		game.key(Game.LEFT);
		assertEquals(6, game.num("GameScreen", "listScroll"));
		game.key(Game.CANCEL);
		assertEquals(0, menu());
		game.key(Game.DOWN);
		game.key(Game.CONFIRM);
		game.key(Game.FIRE);
		assertEquals(0, menu());
	}

	@Test
	public void aboutScrollsTextTwelve() throws Exception {
		game = Game.atMenu(false);
		// Two ups from row 0 wrap to rows 4 and then 3, the about page (menu state 5).
		game.key(Game.UP);
		game.key(Game.UP);
		game.key(Game.CONFIRM);
		assertEquals(5, menu());
		String[] lines = (String[]) game.get("GameScreen", "textLines");
		assertEquals(((String[]) game.get("GameScreen", "stringTable"))[12], String.join("|", lines));
		// The test expects frameDelay to fall within 400 ms with no key pressed, so the text moves
		// on its own.
		int y = game.num("GameScreen", "frameDelay");
		Thread.sleep(400);
		assertTrue(game.num("GameScreen", "frameDelay") < y);
		game.key(Game.CANCEL);
		assertEquals(0, menu());
	}

	@Test
	public void levelSelectListsSavedLevelsAndOpensPurchase() throws Exception {
		game = Game.atMenu(false);
		// With six levels unlocked the list has rows 0 to 6: up from 0 wraps to 6 and down wraps
		// back to 0.
		game.set("GameScreen", "currentLevel", 6);
		game.key(Game.DOWN);
		game.key(Game.DOWN);
		game.key(Game.CONFIRM);
		assertEquals(6, menu());
		game.key(Game.UP);
		assertEquals(6, cursor());
		game.key(Game.DOWN);
		assertEquals(0, cursor());
		game.key(Game.UP);
		// Even a chosen level goes through the purchase prompt (scene 16), with currentStage
		// already set to the row picked.
		game.key(Game.CONFIRM);
		assertEquals(16, game.scene());
		assertEquals(6, game.num("GameScreen", "currentStage"));
	}

	@Test
	public void purchaseIsRefusedAndCancelled() throws Exception {
		game = Game.atMenu(false);
		game.key(Game.CONFIRM);
		assertEquals(16, game.scene());
		// Confirm at the prompt finds the game unpaid and returns to the menu with fullVersion
		// still false; fire reopens the prompt and cancel also returns.
		game.key(Game.CONFIRM);
		assertEquals(1, game.scene());
		assertEquals(0, menu());
		assertFalse((Boolean) game.get("GameScreen", "fullVersion"));
		game.key(Game.FIRE);
		assertEquals(16, game.scene());
		game.key(Game.CANCEL);
		assertEquals(1, game.scene());
		assertEquals(0, menu());
	}

	@Test
	public void exitEndsTheMidletAndConfirmOpensThePage() throws Exception {
		List<String> messages = new ArrayList<String>();
		// Records the text of every message the host shows, so the test can count them after both
		// exits.
		Message.addListener((level, title, text, error) -> messages.add(text));
		// Both answers to the exit prompt end the MIDlet, but only one message is expected across
		// the two runs.
		for (int choice : new int[] { Game.CANCEL, Game.CONFIRM }) {
			game = Game.atMenu(false);
			game.key(Game.UP);
			game.key(Game.CONFIRM);
			assertEquals(2, menu());
			game.key(choice);
			Thread.sleep(300);
			assertNull(game.get("GoldSand", "instance"));
		}
		// Cleared so the After method skips stop for a MIDlet that has already ended.
		game = null;
		Thread.sleep(300);
		assertEquals(1, messages.size());
		assertTrue(messages.get(0), messages.get(0).contains("http://wap.gameportal.example"));
	}
}
