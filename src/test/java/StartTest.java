/*
 * Checks the opening: scene 7 shows the logo for over a second, then scene 6, the sound prompt,
 * follows and the logo image is released.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void logoGivesWayToSoundPrompt() throws Exception {
		Game game = new Game();
		assertEquals(7, game.scene());
		Thread.sleep(1000);
		assertEquals(7, game.scene());
		assertTrue(game.get("GameScreen", "logoImage") != null);
		game.waitScene(6, 8000);
		assertEquals(null, game.get("GameScreen", "logoImage"));
		game.stop();
	}
}
