/*
 * End-of-stage flows through the headless host: time running out, a stage cleared by setting the
 * catch counters to that stage's goals, the tenth stage's game-clear screen, and the screen being
 * hidden during play. Each test starts its own game, and the After method stops it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.After;
import org.junit.Test;

public class StageEndTest {
	Game game;

	@After
	public void stop() throws Exception {
		game.stop();
	}

	/** Clears the current stage as catching enough food would, and confirms its result. */
	void clearStage() throws Exception {
		int stage = game.num("GameScreen", "currentStage");
		// Setting counterB and counterC to the stage's goals lets the running loop end the stage;
		// scene 14 then shows the result text.
		game.set("Sprite", "counterB", ((int[]) game.get("Sprite", "goalB"))[stage]);
		game.set("Sprite", "counterC", ((int[]) game.get("Sprite", "goalC"))[stage]);
		game.waitScene(14, 1000);
		Thread.sleep(200);
		assertTrue(((String[]) game.get("GameScreen", "textLines")).length > 0);
		game.key(Game.CONFIRM);
	}

	@Test
	public void timeOutStopsPlayerThenReplayPrompt() throws Exception {
		game = Game.inPlay(false);
		// 200 ms short of the 40 s limit, so the timer runs out during the 500 ms wait.
		game.set("GameScreen", "elapsedMillis", 39800L);
		Thread.sleep(500);
		assertEquals(0, game.num("GameScreen", "remainingSeconds"));
		// Phase 3 freezes the shooter, so a held left leaves posX unchanged; the scene stays 3
		// until the replay prompt, scene 13, appears.
		assertEquals(3, game.num("Sprite", "phase"));
		Object shooter = game.get("Sprite", "shooter");
		int x = (Integer) game.at(shooter, "posX");
		game.hold(Game.LEFT, 300);
		assertEquals(x, game.at(shooter, "posX"));
		assertEquals(3, game.scene());
		game.waitScene(13, 3000);
		// Confirm replays the stage with 40 s and phase 1 restored; cancel at the second prompt
		// goes back to the main menu.
		game.key(Game.CONFIRM);
		assertEquals(3, game.scene());
		assertEquals(40, game.num("GameScreen", "remainingSeconds"));
		assertEquals(1, game.num("Sprite", "phase"));
		game.set("GameScreen", "elapsedMillis", 39800L);
		game.waitScene(13, 4000);
		game.key(Game.CANCEL);
		game.waitScene(1, 2000);
		assertEquals(0, game.num("GameScreen", "menuState"));
	}

	@Test
	public void clearedStageSavesProgressAndUnlocksNextLevel() throws Exception {
		game = Game.inPlay(false);
		game.set("Sprite", "collectedCount", 2);
		clearStage();
		assertEquals(0, game.scene());
		assertEquals(1, game.num("GameScreen", "currentStage"));
		DataInputStream record = game.record();
		// The record's first byte is the unlocked level, now 1, and its first two ints read 0 and
		// 2.
		assertEquals(1, record.readByte());
		assertEquals(0, record.readInt());
		assertEquals(2, record.readInt());
		game.waitScene(3, 8000);
		game.quit();
		// With level 1 unlocked, up from row 0 in the level list wraps to row 1.
		game.key(Game.DOWN);
		game.key(Game.DOWN);
		game.key(Game.CONFIRM);
		game.key(Game.UP);
		assertEquals(1, game.num("GameScreen", "menuIndex"));
	}

	@Test
	public void clearingAnEarlierStageKeepsTheHigherUnlock() throws Exception {
		game = Game.inPlay(false);
		// An unlock already at 5 is kept when stage 0 is cleared, both in the field and in the
		// record.
		game.set("GameScreen", "currentLevel", 5);
		clearStage();
		assertEquals(5, game.num("GameScreen", "currentLevel"));
		assertEquals(5, game.record().readByte());
	}

	@Test
	public void tenthStageClearedShowsGameClear() throws Exception {
		game = Game.atMenu(false);
		game.set("ActivationCheck", "paid", true);
		game.set("GameScreen", "currentLevel", 9);
		// With 9 levels unlocked, up wraps to row 9; confirm picks it and the next confirm passes
		// the paid purchase prompt.
		game.key(Game.DOWN);
		game.key(Game.DOWN);
		game.key(Game.CONFIRM);
		game.key(Game.UP);
		game.key(Game.CONFIRM);
		game.key(Game.CONFIRM);
		game.waitScene(3, 10000);
		assertEquals(9, game.num("GameScreen", "currentStage"));
		clearStage();
		// After stage 9 the scene is 15 and currentStage wraps to 0. Fire is ignored at first;
		// after 3 s confirm still does nothing, while fire returns to the menu.
		assertEquals(15, game.scene());
		assertEquals(0, game.num("GameScreen", "currentStage"));
		game.key(Game.FIRE);
		assertEquals(15, game.scene());
		Thread.sleep(3000);
		game.key(Game.CONFIRM);
		assertEquals(15, game.scene());
		game.key(Game.FIRE);
		game.waitScene(1, 2000);
		assertEquals(0, game.num("GameScreen", "menuState"));
	}

	@Test
	public void hiddenInPlayPausesAndStopsMusic() throws Exception {
		game = Game.inPlay(true);
		assertEquals(400, game.musicState());
		Object screen = game.get("GameScreen", "instance");
		// hideNotify during play opens the pause menu and stops the music, and showNotify starts
		// the music again.
		game.call(screen, "hideNotify");
		assertEquals(1, game.scene());
		assertEquals(1, game.num("GameScreen", "menuState"));
		assertNotEquals(400, game.musicState());
		game.call(screen, "showNotify");
		assertEquals(400, game.musicState());
	}
}
