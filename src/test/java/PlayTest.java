/*
 * Plays real stages through the headless host. The tests start a paid game, check the saved record
 * and the stage intro, steer the shooter with held keys and drive the pause menu. The After method
 * stops the game each test leaves running; musicPlaysInStageOnlyWhenChosen stops its first game
 * itself before it starts the second.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class PlayTest {
	Game game;

	@After
	public void stop() throws Exception {
		game.stop();
	}

	Object shooter() throws Exception {
		return game.get("Sprite", "shooter");
	}

	int x(Object sprite) throws Exception {
		return (Integer) game.at(sprite, "posX");
	}

	int caught() throws Exception {
		// Sums the three catch counters, so a catch of any kind counts.
		return game.num("Sprite", "counterA") + game.num("Sprite", "counterB") + game.num("Sprite", "counterC");
	}

	@Test
	public void paidNewGameLoadsStageOneAndPlays() throws Exception {
		game = Game.atMenu(false);
		game.set("ActivationCheck", "paid", true);
		game.key(Game.CONFIRM);
		game.key(Game.CONFIRM);
		// Scene 0 follows the purchase prompt at once; by then the record holds 42 bytes, and the
		// last of them reads true.
		assertEquals(0, game.scene());
		assertTrue((Boolean) game.get("GameScreen", "fullVersion"));
		java.io.DataInputStream record = game.record();
		assertEquals(42, record.available());
		record.skip(41);
		assertTrue(record.readBoolean());
		// In scene 8, stage 0 keeps stageState 0 for over two seconds before play (scene 3)
		// begins.
		game.waitScene(8, 2000);
		Thread.sleep(200);
		assertEquals(0, game.num("GameScreen", "currentStage"));
		assertEquals(0, game.num("GameScreen", "stageState"));
		Thread.sleep(2300);
		assertEquals(0, game.num("GameScreen", "stageState"));
		game.waitScene(3, 2000);
		assertTrue(game.num("GameScreen", "animStep") == 0);
		// The shooter starts at (64, 114), and holding right or left for 200 ms moves it.
		assertEquals(64, x(shooter()));
		assertEquals(114, game.at(shooter(), "posY"));
		game.hold(Game.RIGHT, 200);
		assertTrue(x(shooter()) > 64);
		int right = x(shooter());
		game.hold(Game.LEFT, 200);
		assertTrue(x(shooter()) < right);
		// Steer under the lowest falling food until something is caught.
		long end = System.currentTimeMillis() + 30000;
		// Each pass picks the active enemy lowest on screen (largest posY) and steps toward it
		// when it is more than 6 px away; the loop gives up after 30 s.
		while (caught() == 0 && System.currentTimeMillis() < end) {
			Object food = null;
			for (Object enemy : (Object[]) game.get("Sprite", "enemies")) {
				if ((Boolean) game.at(enemy, "active") && (food == null
						|| (Integer) game.at(enemy, "posY") > (Integer) game.at(food, "posY"))) {
					food = enemy;
				}
			}
			int gap = food == null ? 0 : x(food) - x(shooter());
			if (Math.abs(gap) > 6) {
				game.hold(gap > 0 ? Game.RIGHT : Game.LEFT, 40);
			}
			Thread.sleep(40);
		}
		assertTrue(caught() > 0);
	}

	@Test
	public void pauseMenuContinuesTogglesMusicRestartsAndQuits() throws Exception {
		game = Game.inPlay(true);
		// Confirm in play opens the pause menu (scene 1, menu state 1), and confirm again on its
		// first row resumes play.
		game.key(Game.CONFIRM);
		assertEquals(1, game.scene());
		assertEquals(1, game.num("GameScreen", "menuState"));
		game.key(Game.CONFIRM);
		assertEquals(3, game.scene());
		Thread.sleep(1500);
		// The second row toggles sound: turning it off stops the music player and turning it on
		// starts it again, with the stage clock still running.
		game.key(Game.CONFIRM);
		game.key(Game.DOWN);
		game.key(Game.CONFIRM);
		assertFalse((Boolean) game.get("GameScreen", "soundOn"));
		assertNotEquals(400, game.musicState());
		game.key(Game.CONFIRM);
		assertTrue((Boolean) game.get("GameScreen", "soundOn"));
		assertEquals(400, game.musicState());
		assertTrue(game.num("GameScreen", "elapsedMillis") > 1000);
		// The third row restarts the stage: counterB goes back to 0, the 40 s limit returns and
		// elapsed time starts again near zero.
		game.set("Sprite", "counterB", 7);
		game.key(Game.DOWN);
		game.key(Game.CONFIRM);
		assertEquals(3, game.scene());
		assertEquals(0, game.num("Sprite", "counterB"));
		assertEquals(40, game.num("GameScreen", "remainingSeconds"));
		assertTrue(game.num("GameScreen", "elapsedMillis") < 1000);
		game.quit();
		assertEquals(0, game.num("GameScreen", "menuState"));
	}

	@Test
	public void musicPlaysInStageOnlyWhenChosen() throws Exception {
		game = Game.inPlay(true);
		assertEquals(400, game.musicState());
		game.quit();
		// Leaving play stops the music, and a game begun with music off never starts it.
		Thread.sleep(100);
		assertNotEquals(400, game.musicState());
		game.stop();
		game = Game.inPlay(false);
		assertNotEquals(400, game.musicState());
	}
}
