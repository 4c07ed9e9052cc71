/*
 * Checks Sprite's velocity, animation, catching and spawning rules directly on the game's classes,
 * without the host, using sprites built by hand. Sprite and GameScreen keep their state in static
 * fields, so the Before method rebuilds the shooter, projectile, boss and rewards and zeroes the
 * counters before each test. Each test then sets only the fields its rule reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** The sprite rules that play rests on, run on the game's classes without the host. */
public class SpriteTest {

	/**
	 * Animation i of the made sheet holds a single entry, frame i with no hold, so the frame field
	 * shows which animation is set; the box is relative to the position.
	 */
	static Sprite sprite(int kind, int animations, int x, int y, int left, int top, int right, int bottom) {
		Sprite s = new Sprite();
		s.kind = kind;
		s.sheet = new SpriteSheet();
		s.sheet.frames = new short[animations][];
		for (int i = 0; i < animations; i++) {
			s.sheet.frames[i] = new short[] { (short) i };
		}
		s.posX = x;
		s.posY = y;
		s.boxLeft = left;
		s.boxTop = top;
		s.boxRight = right;
		s.boxBottom = bottom;
		s.params = new short[5];
		s.active = true;
		return s;
	}

	@Before
	public void stage() {
		GameScreen.currentStage = 0;
		// Puts the shooter at (64, 114) with a box 20 wide and 24 tall above its feet.
		Sprite.shooter = sprite(1, 4, 64, 114, -10, -24, 10, 0);
		Sprite.projectile = sprite(2, 1, 0, 0, 0, 0, 0, 0);
		Sprite.boss = sprite(3, 1, 0, 0, -7, -7, 7, 7);
		Sprite.boss.active = false;
		Sprite.rewards = new Sprite[9];
		for (int i = 0; i < 9; i++) {
			Sprite.rewards[i] = sprite(4, 4, 0, 0, 0, 0, 0, 0);
		}
		Sprite.counterA = 0;
		Sprite.hitCount = 0;
	}

	@Test
	public void computeVelocityCountsStepsAndKeepsWholePixels() {
		// Velocities are 8.8 fixed point and come out as whole pixels: -3584 is -14 px, 768 is 3
		// px and -512 is -2 px.
		Sprite.computeVelocity(24, 55);
		assertEquals(-3584, Sprite.shotVelY);
		assertEquals(768, Sprite.shotVelX);
		Sprite.computeVelocity(24, -33);
		assertEquals(-512, Sprite.shotVelX);
		Sprite.computeVelocity(1, 20);
		assertEquals(-512, Sprite.shotVelY);
		assertEquals(10 << 8, Sprite.shotVelX);
	}

	@Test
	public void advanceFrameHoldsThenLoopsOrStays() {
		Sprite s = sprite(0, 1, 0, 0, 0, 0, 0, 0);
		// 0x0C05 is frame 5 held for 3 ticks and 0x0406 is frame 6 held for 1 tick, so five
		// advances see 5, 5, 5 and 6, then loop back to 5.
		s.sheet.frames[0] = new short[] { 0x0C05, 0x0406 };
		s.setAnimation(0, true);
		int[] seen = new int[5];
		for (int i = 0; i < 5; i++) {
			seen[i] = s.frame;
			s.advanceFrame();
		}
		org.junit.Assert.assertArrayEquals(new int[] { 5, 5, 5, 6, 5 }, seen);
		assertTrue(s.finished);
		// With looping off, the animation stays on its last frame and finished stays true.
		s.looping = false;
		s.setAnimation(0, true);
		for (int i = 0; i < 6; i++) {
			s.advanceFrame();
		}
		assertEquals(6, s.frame);
		assertTrue(s.finished);
	}

	@Test
	public void touchingFoodIsCaughtAndCounterCapsAt99() {
		// The shooter's box spans x 54..74 and y 90..114; edges count.
		Sprite touching = sprite(0, 9, 49, 100, -6, -6, 5, 5);
		touching.setAnimation(2, true);
		// One pixel further left, the right edge at 53 misses the box's left edge at 54.
		Sprite apart = sprite(0, 9, 48, 100, -6, -6, 5, 5);
		apart.setAnimation(2, true);
		Sprite.enemies = new Sprite[] { touching, apart };
		// counterA ends at 99 from a start of 97, and hitCount counts the single catch.
		Sprite.counterA = 97;
		Sprite.shooter.checkCollisions();
		assertEquals(99, Sprite.counterA);
		assertEquals(1, Sprite.hitCount);
		assertFalse(touching.active);
		assertTrue(apart.active);
		// A volley of three rewards flies to counterA's place on the HUD.
		for (int i = 0; i < 9; i++) {
			assertEquals(i < 3, Sprite.rewards[i].alive);
		}
		assertEquals(9, Sprite.rewards[0].params[2]);
		assertEquals(4, Sprite.rewards[2].params[4]);
	}

	@Test
	public void catchGivesBackASecondOfStageTime() {
		Sprite food = sprite(0, 9, 64, 100, -6, -6, 5, 5);
		food.setAnimation(2, true);
		Sprite.enemies = new Sprite[] { food };
		// In phase 1, food touching the shooter's box is caught by updatePlayer, which takes 1000
		// ms off elapsedMillis: 10500 becomes 9500.
		Sprite.phase = 1;
		Sprite.spawnInterval = 1000;
		GameScreen.remainingSeconds = 30;
		GameScreen.elapsedMillis = 10500;
		Sprite.shooter.updatePlayer();
		assertFalse(food.active);
		assertEquals(9500, GameScreen.elapsedMillis);
	}

	@Test
	public void caughtBonusFillsItsSlot() {
		Sprite.enemies = new Sprite[0];
		Sprite.boss.active = true;
		Sprite.boss.posX = 64;
		Sprite.boss.posY = 100;
		// params[0] 3 leads to slot 3. The catch adds one to collectedCount, fills that slot with
		// value 20, switches the shooter to animation 3 and launches the projectile with params[0]
		// 40.
		Sprite.boss.params[0] = 3;
		Sprite.boss.params[1] = 1;
		int collected = Sprite.collectedCount;
		Sprite.shooter.checkCollisions();
		assertEquals(collected + 1, Sprite.collectedCount);
		assertFalse(Sprite.boss.active);
		assertEquals(1, Sprite.slotOccupancy[3]);
		assertEquals(20, Sprite.slotValues[3]);
		assertEquals(3, Sprite.shooter.animation);
		assertTrue(Sprite.projectile.alive);
		assertEquals(40, Sprite.projectile.params[0]);
	}

	@Test
	public void spawnsWrapAtTheScreensEdges() throws Exception {
		// random is replaced by a Random whose nextInt returns 0 on every call but the fourth,
		// which returns the case's direction.
		Field random = GameScreen.class.getDeclaredField("random");
		random.setAccessible(true);
		Method spawn = Sprite.class.getDeclaredMethod("spawnEnemy");
		spawn.setAccessible(true);
		// Roll 1 picks food at offset 20; the fourth draw sets its direction, 0 right and 1 left.
		int[][] cases = { { 24, 1, 118 }, { 14, 1, 102 }, { 104, 0, 10 }, { 110, 0, 16 }, { 50, 1, 30 } };
		for (int[] c : cases) {
			final int direction = c[1];
			random.set(null, new Random() {
				int draw;

				public int nextInt() {
					return ++draw == 4 ? direction : 0;
				}
			});
			Sprite food = sprite(0, 9, 0, 50, -6, -6, 5, 5);
			food.active = false;
			Sprite.enemies = new Sprite[] { food };
			Sprite.spawnX = c[0];
			spawn.invoke(Sprite.shooter);
			assertTrue(food.active);
			assertEquals(c[2], food.posX);
			assertEquals(0, food.posY);
			assertEquals(c[2], Sprite.spawnX);
		}
	}
}
