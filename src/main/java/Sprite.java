/*
 * Holds every game object and the round's shared state: static tables and counters hold round
 * state, and each instance is a positioned, boxed, animated sprite. loadSprites reads sprite
 * records from a stream and keeps one template per kind. initSprites builds the fixed pool from
 * those templates, and startRound resets state for a round. updateByKind then routes each sprite's
 * tick update by kind. The shooter's update drives the round: it moves on input, checks hits,
 * spawns falling enemies or the boss from per-stage tables, and ends the round when time runs out,
 * while hits launch reward sprites along arcs computed in 8-bit fixed point.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Sprite {

	//---------------------
	// Sprite instances
	public static int spriteCount;
	/**
	 * Pool indexed as laid out in initSprites; loadSprites first fills it with the records read
	 * from the stream.
	 */
	public static Sprite[] sprites;
	public static int unusedCount;
	
	public static Sprite[] sortedSprites;
	
	//---------------------
	// Sprite references by kind
	public static Sprite shooter;
	public static Sprite projectile;
	public static Sprite reward;
	/**
	 * Reward sprites launched along arcs; handed out by findFreeSprite.
	 */
	public static Sprite[] rewards;
	/**
	 * After spawnEnemy runs, points to the most recently spawned enemy.
	 */
	public static Sprite target;
	public static Sprite[] enemies;
	public static Sprite boss;
	//---------------------
	public short[] params;
	public int index;
	/**
	 * Box edges are offsets from posX/posY, so moving the sprite moves its box.
	 */
	public int boxLeft;
	public int boxTop;
	public int boxRight;
	public int boxBottom;
	public int kind;
	public SpriteSheet sheet;
	/**
	 * For enemies this number is also the type: 0–8 fall and score, 9–17 count down in place.
	 */
	public int animation;
	public boolean looping = true;
	/**
	 * Set when a sequence reaches its end; cleared only by setAnimation.
	 */
	public boolean finished;
	public int frameIndex;
	/**
	 * Image frame number taken from the low 10 bits of the current frames entry.
	 */
	public int frame;
	public int frameTimer;
	public boolean flipH;
	public boolean flipV;
	public boolean alive;
	public boolean onScreen;
	public int previousAnimation;
	/**
	 * active gates enemies and the boss, while alive gates the projectile and rewards; startRound
	 * sets both by kind.
	 */
	public boolean active = true;
	public boolean dirty = false;
	
	
	public int posX;
	public int posY;
	/**
	 * The shooter uses velocityX as a direction of -1 or 1; enemies and the boss use velocityY in
	 * whole pixels per tick.
	 */
	public int velocityX;
	public int velocityY;
	
	//=====================================
	// Sprite variables:
	public static int phase = 0;
	public static int tickCount = 0;
	/**
	 * Hits counted during the current tick; updatePlayer turns any nonzero count into one second
	 * back.
	 */
	public static int hitCount = 0;
	/**
	 * Per-category scores, each capped at 99; B and C are compared with goalB and goalC every
	 * tick.
	 */
	public static int counterA = 0;
	public static int counterB = 0;
	public static int counterC = 0;
	public static int collectedCount = 0;
	/**
	 * Per slot, the pick index last caught from the boss, or -1; 11 entries, one per patternTable
	 * slot.
	 */
	public static int[] slotOccupancy = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	public static int[] slotValues = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	/**
	 * x of the previous spawn; the next enemy or boss is placed relative to it.
	 */
	public static int spawnX = 88;
	public static int spawnTimer = 0;
	/**
	 * Ticks to wait before the next spawn attempt.
	 */
	public static int spawnInterval = 40;
	/**
	 * Outputs of computeVelocity, in 8-bit fixed point.
	 */
	public static int shotVelX = 0;
	public static int shotVelY = 0;
	/**
	 * Points for position 0, 1 or 2 within a group of three types.
	 */
	public static final int[] categoryScores = new int[]{1, 2, 5};
	/**
	 * Seconds added to the used time when a type 3–8 enemy falls away, indexed by type modulo 3.
	 */
	public static final int[] rewardValues = new int[]{1, 2, 4};
	public static final int[] goalA = new int[]{10, 20, 30, 40, 50, 60, 70, 80, 90, 99};
	public static final int[] goalB = new int[]{5, 10, 20, 25, 30, 35, 40, 50, 60, 70};
	public static final int[] goalC = new int[]{5, 10, 20, 25, 30, 35, 40, 50, 60, 70};
	/**
	 * Seconds per round, by stage.
	 */
	public static final int[] timeLimits = new int[]{40, 40, 40, 40, 40, 60, 60, 60, 60, 60};
	/**
	 * One pair per stage of minimum and span, read at index stage*2 and stage*2+1.
	 */
	public static final int[] spawnRanges = new int[]{7, 15, 7, 15, 7, 15, 7, 14, 7, 14, 7, 14, 7, 14, 6, 12, 6, 12, 6, 12};
	public static final int[] dropRanges = new int[]{1, 6, 1, 6, 1, 6, 2, 6, 2, 6, 2, 6, 2, 6, 2, 6, 2, 6, 2, 6};
	/**
	 * Step sizes chosen by columns 0–8 of cumulativeChances; entry 7 is the boss's fixed step.
	 */
	public static final int[] positionSteps = new int[]{20, 25, 35, 40, 50, 55, 60, 65, 75};
	/**
	 * One row per stage of cumulative thresholds, scanned left to right to pick an enemy type.
	 */
	public static final int[][] typeProbabilities = new int[][]{{50, 50, 50, 75, 75, 75, 100, 100, 100}, {40, 50, 50, 65, 75, 75, 90, 100, 100}, {40, 45, 50, 65, 70, 75, 90, 95, 100}, {40, 45, 50, 65, 70, 75, 90, 95, 100}, {40, 45, 50, 65, 70, 75, 90, 95, 100}, {40, 45, 50, 65, 70, 75, 90, 95, 100}, {40, 45, 50, 65, 70, 75, 90, 95, 100}, {40, 45, 50, 65, 70, 75, 90, 95, 100}, {40, 45, 50, 65, 70, 75, 90, 95, 100}, {40, 45, 50, 65, 70, 75, 90, 95, 100}};
	/**
	 * One row per stage: columns 0–8 bound the enemy rolls and choose the step, columns 9–19
	 * choose the boss slot.
	 */
	public static final int[][] cumulativeChances = new int[][]{{19, 28, 37, 46, 55, 64, 73, 82, 94, 95, 96, 97, 98, 100, 100, 100, 100, 100, 100, 100}, {19, 28, 37, 46, 55, 64, 73, 82, 94, 95, 96, 97, 98, 98, 100, 100, 100, 100, 100, 100}, {19, 28, 37, 46, 55, 64, 73, 82, 94, 95, 96, 97, 98, 98, 98, 100, 100, 100, 100, 100}, {19, 28, 37, 46, 55, 64, 73, 82, 94, 95, 96, 97, 98, 98, 98, 98, 100, 100, 100, 100}, {19, 28, 37, 46, 55, 64, 73, 82, 94, 95, 96, 97, 98, 98, 98, 98, 98, 100, 100, 100}, {19, 28, 37, 46, 55, 64, 73, 82, 94, 95, 96, 97, 98, 98, 98, 98, 98, 98, 100, 100}, {19, 28, 37, 46, 55, 64, 73, 82, 94, 95, 96, 97, 98, 98, 98, 98, 98, 98, 98, 100}, {18, 27, 36, 45, 54, 63, 72, 81, 93, 94, 95, 96, 97, 98, 99, 100, 100, 100, 100, 100}, {18, 27, 36, 45, 54, 63, 72, 81, 93, 94, 95, 96, 97, 98, 99, 100, 100, 100, 100, 100}, {18, 27, 36, 45, 54, 63, 72, 81, 93, 94, 95, 96, 97, 98, 99, 100, 100, 100, 100, 100}};
	/**
	 * Per stage, 11 slots, each listing the values a boss can carry.
	 */
	public static final int[][][] patternTable = new int[][][]{{{1, 7, 8, 9, 11, 12, 13, 14, 15, 16, 19, 20, 25}, {3, 4, 22}, {8, 9, 5}, {19, 20, 21}, {21}, {32}, {33}, {34}, {35}, {36}, {32}}, {{1, 7, 8, 9, 11, 12, 13, 14, 15, 16, 19, 20, 25}, {4, 22, 23}, {8, 9, 5}, {19, 20, 21}, {21}, {32}, {33}, {34}, {35}, {36}, {32}}, {{1, 7, 8, 9, 11, 12, 13, 14, 15, 16, 19, 20, 25}, {4, 22, 23}, {8, 9, 5}, {19, 20, 21}, {21}, {32}, {33}, {34}, {35}, {36}, {32}}, {{1, 7, 8, 9, 11, 12, 13, 14, 15, 16, 19, 20, 25}, {23, 26}, {8, 9, 5}, {19, 20, 21}, {21}, {32}, {33}, {34}, {35}, {36}, {32}}, {{1, 7, 8, 9, 11, 12, 13, 14, 15, 16, 19, 20, 25}, {26, 28}, {8, 9, 5}, {19, 20, 21}, {21}, {32}, {33}, {34}, {35}, {36}, {32}}, {{1, 8, 9, 11, 12, 13, 14, 15, 16, 19, 20, 25}, {27, 28}, {8, 9, 5}, {19, 20, 21}, {21}, {32}, {33}, {34}, {35}, {36}, {32}}, {{1, 8, 9, 11, 12, 13, 14, 15, 16, 19, 20, 25}, {27, 28, 29}, {8, 9}, {19, 20, 21}, {21}, {32}, {33}, {34}, {35}, {36}, {32}}, {{1, 7, 8, 9, 11, 12, 13, 14, 16, 19, 20, 25}, {28, 29, 30}, {8, 9, 5}, {19, 20, 21}, {21}, {32}, {33}, {34}, {35}, {36}, {32}}, {{1, 7, 8, 9, 11, 12, 13, 14, 16, 19, 20, 25}, {28, 29, 30}, {8, 9, 5}, {19, 20, 21}, {21}, {32}, {33}, {34}, {35}, {36}, {32}}, {{1, 7, 8, 9, 11, 12, 13, 14, 16, 19, 20, 25}, {27, 28, 29}, {8, 9, 5}, {19, 20, 21}, {21}, {32}, {33}, {34}, {35}, {36}, {32}}};
	public static final int[][] layoutTable = new int[][]{{0, 0}, {87, 27}, {86, 65}, {83, 45}, {88, 44}, {87, 65}, {82, 26}, {90, 21}, {89, 27}, {89, 27}, {89, 27}, {84, 22}, {80, 17}, {90, 26}, {86, 19}, {83, 21}, {87, 34}, {88, 25}, {87, 24}, {50, 100}, {98, 42}, {87, 98}, {88, 46}, {87, 45}, {71, 46}, {88, 20}, {71, 46}, {65, 44}, {67, 45}, {84, 45}, {74, 45}, {67, 1}, {77, 31}, {40, 22}, {0, 36}, {0, 80}, {28, 83}, {-5, 0}};
	public static final int[] levelThresholds = new int[]{5, 6, 8, 9, 10, 11, 13, 14, 1000};
	public static final String[] levelTexts = new String[]{"\u7626\u9aa8\u5d99\u5ccb|\u5c0f\u53ef\u601c|\u9b45\u529b\u6307\u6570|\u65e0", "\u9aa8\u7626\u5982\u67f4|\u5c0f\u53ef\u601c|\u9b45\u529b\u6307\u6570|\u65e0", "\u4f53\u5f31\u591a\u75c5|\u5c0f\u53ef\u601c|\u9b45\u529b\u6307\u6570|\u65e0", "\u5a07\u5c0f\u73b2\u73d1|\u5c0f\u7f8e\u5973|\u9b45\u529b\u6307\u6570|\u65e0", "\u4ead\u4ead\u7389\u7acb|\u5c0f\u7f8e\u5973|\u9b45\u529b\u6307\u6570|\u65e0", "\u4e30\u795e\u7ef0\u7ea6|\u5c0f\u7f8e\u5973|\u9b45\u529b\u6307\u6570|\u65e0", "\u5fc3\u5bbd\u4f53\u80d6|\u5c0f\u80d6\u5b50|\u9b45\u529b\u6307\u6570|\u65e0", "\u6c34\u6876\u8eab\u6750|\u5927\u80d6\u5b50|\u9b45\u529b\u6307\u6570|\u65e0", "\u5343\u65a4\u5c0f\u59d0|\u8c61\u6251\u9009\u624b|\u9b45\u529b\u6307\u6570|\u65e0"};
	public static final int[] rankThresholds = new int[]{5, 14, 17, 20, 24, 28, 1000};
	public static final String[] rankTexts = new String[]{"\u7709\u6e05\u76ee\u79c0|\u5c0f\u7f8e\u5973|\u9b45\u529b\u6307\u6570|\u4e00\u661f", "\u660e\u7738\u7693\u9f7f|\u5c0f\u7f8e\u5973|\u9b45\u529b\u6307\u6570|\u4e8c\u661f", "\u7c89\u5986\u7389\u7422|\u5c0f\u516c\u4e3b|\u9b45\u529b\u6307\u6570|\u4e09\u661f", "\u51b0\u808c\u7389\u9aa8|\u5c0f\u516c\u4e3b|\u9b45\u529b\u6307\u6570|\u56db\u661f", "\u6211\u89c1\u72b9\u601c|\u5c0f\u5929\u4f7f|\u9b45\u529b\u6307\u6570|\u4e94\u661f", "\u95ed\u6708\u7f9e\u82b1|\u5c0f\u5929\u4f7f|\u9b45\u529b\u6307\u6570|\u516d\u661f", "\u503e\u56fd\u503e\u57ce|\u5c0f\u7f8e\u795e|\u9b45\u529b\u6307\u6570|\u4e03\u661f"};

	//=====
	public static void loadSprites(DataInputStream data) throws Exception
	{
		// Record layout: a short giving the record's byte count, then 16 fixed bytes (kind,
		// animation, flags, one skipped byte, x, y and four box edges as shorts), with the rest
		// read as short params.
		spriteCount = data.readUnsignedShort();
		sprites = new Sprite[spriteCount];
		for (int i = 0; i < spriteCount; i++)
		{
			// Subtracting the 16 fixed bytes and halving gives the param count: a record size of
			// 26 yields 5 params, and a size of 16 yields none, leaving params null.
			int paramCount = (data.readShort() - 16) / 2;
			int kindVal = data.readUnsignedByte();
			Sprite spr = new Sprite();
			spr.index = i;
			spr.kind = kindVal;
			// Registers each kind once in SpriteSheet.sheetIndex, taking the first slot still
			// holding -1; if no slot holds -1, the kind is left unregistered.
			boolean isNewSlot = true;
			for (int j = 0; j < SpriteSheet.sheetIndex.length; j++)
			{
				if (SpriteSheet.sheetIndex[j] == kindVal)
				{
					isNewSlot = false;
					break;
				}
			}
			if (isNewSlot)
			{
				for (int j = 0; j < SpriteSheet.sheetIndex.length; j++)
				{
					if (SpriteSheet.sheetIndex[j] == -1)
					{
						SpriteSheet.sheetIndex[j] = kindVal;
						break;
					}
				}
			}
			spr.animation = data.readUnsignedByte();
			int flags = data.readUnsignedByte();
			spr.flipH = (flags & 0x01) != 0;
			spr.flipV = (flags & 0x02) != 0;
			spr.alive = (flags & 0x08) != 0;
			data.skipBytes(1);
			spr.posX = data.readShort();
			spr.posY = data.readShort();
			// Box edges are read as coordinates and stored relative to the position; a left edge
			// of 10 with posX 14 is stored as -4.
			spr.boxLeft = data.readShort() - spr.posX;
			spr.boxTop = data.readShort() - spr.posY;
			spr.boxRight = data.readShort() - spr.posX;
			spr.boxBottom = data.readShort() - spr.posY;
			if (paramCount != 0)
			{
				spr.params = new short[paramCount];
				for (int j = 0; j < paramCount; j++)
				{
					spr.params[j] = data.readShort();
				}
			}
			// When several records share a kind, the last one read becomes the template reference;
			// kinds above 4 get no reference.
			switch (kindVal)
			{
			case 0:
				target = spr;
				break;
			case 1:
				shooter = spr;
				break;
			case 2:
				projectile = spr;
				break;
			case 3:
				boss = spr;
				break;
			case 4:
				reward = spr;
				break;
			}
		}
	}

	//=====
	public static Sprite copySprite(Sprite s)
	{
		// Makes a pool member from a template by copying appearance, position and box, and gives
		// it its own params array so countdowns written by one copy leave the others alone. The
		// copy starts with alive false and with field defaults for frame state, velocity and
		// index; s.params must be non-null.
		Sprite z = new Sprite();
		z.kind = s.kind;
		z.sheet = s.sheet;
		z.animation = s.animation;
		z.flipH = s.flipH;
		z.flipV = s.flipV;
		z.alive = false;
		z.posX = s.posX;
		z.posY = s.posY;
		z.boxLeft = s.boxLeft;
		z.boxTop = s.boxTop;
		z.boxRight = s.boxRight;
		z.boxBottom = s.boxBottom;
		z.params = new short[s.params.length];
		System.arraycopy(s.params, 0, z.params, 0, s.params.length);
		return z;
	}

	//=====
	public void setAnimation(int animNum, boolean force)
	{
		// Without force, asking for the animation already playing keeps its current frame and
		// timer, so per-tick calls such as the shooter's walk don't restart it.
		if (!force && this.animation == animNum) return;
		this.previousAnimation = this.animation;
		this.animation = animNum;
		this.frameIndex = 0;
		// Each frames entry packs the image frame in its low 10 bits and the duration in ticks in
		// the bits above; sheet must be set before this call.
		this.frame = this.sheet.frames[this.animation][0] & 0x03FF;
		this.frameTimer = 0;
		this.finished = false;
	}

	//=====
	public void advanceFrame()
	{
		this.frameTimer++;
		// Masking to 16 bits before shifting takes bits 10–15 as the duration: an entry of 3077
		// shows frame 5 for 3 ticks, and a duration of 0 or 1 advances every tick.
		if (this.frameTimer < (this.sheet.frames[this.animation][this.frameIndex] & 0x0000FFFF) >> 10) return;
		this.frameIndex++;
		// At the end of the sequence, finished is set and stays set until the next setAnimation; a
		// looping animation restarts at frame 0, and a non-looping one holds its last frame.
		if (this.frameIndex >= this.sheet.frames[this.animation].length)
		{
			this.finished = true;
			if (this.looping) this.frameIndex = 0;
			else this.frameIndex--;
		}
		this.frame = this.sheet.frames[this.animation][this.frameIndex] & 0x03FF;
		this.frameTimer = 0;
	}

	//=====
	public void updateOnScreen()
	{
		// Tests the box against a 128×128 view at the camera position, inclusive on every edge, so
		// a box that only touches the view's edge counts as on screen.
		this.onScreen = (this.posX + this.boxRight >= GameScreen.cameraX
				&& this.posX + this.boxLeft <= GameScreen.cameraX + 128
				&& this.posY + this.boxBottom >= GameScreen.cameraY
				&& this.posY + this.boxTop <= GameScreen.cameraY + 128);
	}

	//=====
	public void draw(Graphics g, int camX, int camY)
	{
		// Converts the world position to view coordinates; the sheet draws the frame chosen by
		// setAnimation and advanceFrame.
		int dx = this.posX - camX;
		int dy = this.posY - camY;
		this.sheet.draw(g, dx, dy, this.flipH, this.flipV, this.frame);
	}

	//=====
	public static void initSprites()
	{
		// Needs loadSprites to have set shooter, projectile, target, boss and reward. With a pool
		// of 15 it builds 27 sprites: 0 shooter, 1 projectile, 2–16 enemies, 17 boss and 18–26
		// rewards.
		int poolSize = enemyPoolSize(GameScreen.currentStage);
		spriteCount = 2 + poolSize + 1 + 9;
		sprites = new Sprite[spriteCount];
		sortedSprites = new Sprite[spriteCount];
		sprites[0] = shooter;
		sprites[1] = projectile;
		enemies = new Sprite[poolSize];
		// The loaded template is itself the first pool member and the others are copies of it,
		// sharing its sheet; the rewards follow the same pattern below.
		enemies[0] = target;
		sprites[2] = target;
		for (int i = 1; i < poolSize; i++)
		{
			enemies[i] = Sprite.copySprite(target);
			sprites[2 + i] = enemies[i];
		}
		sprites[2 + poolSize] = boss;
		rewards = new Sprite[9];
		rewards[0] = reward;
		sprites[2 + poolSize + 1] = reward;
		for (int i = 1; i < 9; i++)
		{
			rewards[i] = Sprite.copySprite(reward);
			sprites[2 + poolSize + 1 + i] = rewards[i];
		}
	}

	//=====
	public static int enemyPoolSize(int stage) { return 15; }

	//=====
	public static int randomSpawnDelay()
	{
		// spawnRanges holds a (minimum, span) pair per stage; for stage 0, randomBetween is asked
		// for a delay from 7 to 22 ticks.
		int min = Sprite.spawnRanges[GameScreen.currentStage * 2];
		return GameScreen.randomBetween(min, min + Sprite.spawnRanges[GameScreen.currentStage * 2 + 1]);
	}

	//=====
	public static void resetGame() { startRound(); }

	//=====
	public static void startRound()
	{
		// Resets clocks, counters and the shooter, then sets each pooled sprite's flags by kind.
		// The sprites must already be built by initSprites, and placing the shooter needs
		// uiBottomImage loaded.
		GameScreen.sceneStartTime = -1L;
		GameScreen.remainingSeconds = Sprite.timeLimits[GameScreen.currentStage];
		GameScreen.stageTimeLimit = GameScreen.remainingSeconds;
		GameScreen.elapsedMillis = 0L;
		GameScreen.lastUpdateTime = System.currentTimeMillis();
		// collectedCount resumes from the stage's stored score rather than from zero.
		Sprite.collectedCount = GameScreen.levelScores[GameScreen.currentStage];
		Sprite.tickCount = 0;
		Sprite.hitCount = 0;
		Sprite.counterA = 0;
		Sprite.counterB = 0;
		Sprite.counterC = 0;
		Sprite.spawnTimer = 0;
		// The first spawn comes after 20 ticks; later gaps come from randomSpawnDelay.
		Sprite.spawnInterval = 20;
		Sprite.shooter.posX = 64;
		Sprite.shooter.posY = 128 - GameScreen.uiBottomImage.getHeight();
		Sprite.phase = 1;
		Sprite.shooter.setAnimation(0, true);
		for (int i = 0; i < Sprite.spriteCount; i++)
		{
			Sprite s = Sprite.sprites[i];
			s.alive = true;
			s.looping = true;
			s.active = true;
			// Enemies and the boss start hidden (active false) until spawnEnemy activates them,
			// while the projectile and rewards start not alive until launched.
			switch (s.kind)
			{
				case 0:
				case 3:
					s.active = false;
					break;
				case 2:
				case 4:
					s.alive = false;
					break;
			}
		}
	}

	//=====
	public void updateByKind()
	{
		// Kinds match those assigned in loadSprites: 0 enemies, 1 shooter, 2 projectile, 3 boss, 4
		// rewards.
		switch (kind)
		{
			case 0:
				updateFlying();
				break;
			case 1:
				updatePlayer();
				break;
			case 2:
				followShooter();
				break;
			case 3:
				updateFalling();
				break;
			case 4:
				updateMotion();
				break;
		}
	}

	//=====
	public void updatePlayer()
	{
		// Movement uses the velocity set by the previous tick's input, 6 pixels per tick; leaving
		// the left edge puts the shooter at 127, and passing 128 puts it at 1.
		switch (Sprite.phase)
		{
			case 0:
				this.posX += this.velocityX * 6;
				if (this.posX < 0) this.posX = 127;
				if (this.posX > 128) this.posX = 1;
				Sprite.projectile.posX = Sprite.shooter.posX;
				break;
			// Phase 3 is the end-of-round pause: after 2500 ms the game restarts, and the early
			// return skips spawning, collisions and the timer checks.
			case 3:
				if (System.currentTimeMillis() - GameScreen.sceneStartTime > 2500L) GameScreen.restartGame();
				return;
		}
		switch (Sprite.phase)
		{
			case 0:
			case 1:
				// Left or right switches to phase 0 and the walk animation. When neither an action
				// nor any key is held, the shooter drops back to phase 1 and the idle animation,
				// so it stops moving on the next tick.
				if (GameScreen.isLeftPressed())
				{
					Sprite.phase = 0;
					Sprite.shooter.flipH = false;
					this.velocityX = -1;
					this.setAnimation(1, false);
				}
				else if (GameScreen.isRightPressed())
				{
					Sprite.phase = 0;
					Sprite.shooter.flipH = true;
					this.velocityX = 1;
					this.setAnimation(1, false);
				}
				if (!GameScreen.isAnyActionPressed() && !GameScreen.anyKeyHeld())
				{
					Sprite.phase = 1;
					this.setAnimation(0, false);
				}
				break;
		}

		// spawnTimer counts ticks since the last spawn attempt; checkCollisions runs before the
		// hit bonus so that this tick's hits count.
		Sprite.spawnTimer++;
		Sprite.tickCount++;
		this.checkCollisions();
		// Any number of hits in one tick adds only one second, taken off the time used.
		if (Sprite.hitCount >= 1)
		{
			Sprite.hitCount = 0;
			GameScreen.elapsedMillis -= 1000L;
		}
		if (Sprite.spawnTimer >= Sprite.spawnInterval)
			this.spawnEnemy();
		// This fires on every tick while both goals are met, not only once.
		if (Sprite.counterB >= Sprite.goalB[GameScreen.currentStage] && Sprite.counterC >= Sprite.goalC[GameScreen.currentStage])
			GameScreen.playEffect(14);
		// remainingSeconds is clamped to 0, the shooter plays animation 2, and sceneStartTime
		// starts the 2500 ms wait handled in phase 3.
		if (GameScreen.remainingSeconds <= 0)
		{
			GameScreen.remainingSeconds = 0;
			Sprite.phase = 3;
			this.setAnimation(2, true);
			GameScreen.sceneStartTime = System.currentTimeMillis();
		}
	}

	private void spawnEnemy() {
		// The timer resets even when nothing spawns, so a full pool or an already active boss just
		// skips one spawn.
		Sprite.spawnTimer = 0;
		Sprite.spawnInterval = Sprite.randomSpawnDelay();
		int roll = GameScreen.randomBetween(1, 100);
		// Rolls up to column 8 of the stage's cumulativeChances spawn a regular enemy (1–94 in
		// stage 0); higher rolls try for the boss.
		if (roll >= 1 && roll <= Sprite.cumulativeChances[GameScreen.currentStage][8])
		{
			for (int i = 0; i < Sprite.enemies.length; i++)
			{
				if (!Sprite.enemies[i].active)
				{
					Sprite.enemies[i].active = true;
					// A second, independent roll picks the enemy's type, which doubles as its
					// animation number.
					int rangeIdx = Sprite.rangeIndexFor(GameScreen.randomBetween(1, 100));
					Sprite.enemies[i].setAnimation(rangeIdx, true);
					// The x position steps from the previous spawn's x, so spawns walk across the
					// screen; the same roll that chose enemy over boss also picks the step size.
					Sprite.enemies[i].posX = Sprite.spawnX + Sprite.offsetFor(roll);
					// Positions at or below 4 wrap to the right: 4 becomes 118 and -5 becomes 103
					// (108 added). Positions at or above 124 wrap to the left: 124 becomes 10 and
					// 138 becomes 24 (114 subtracted).
					if (Sprite.enemies[i].posX <= 4)
					{
						if (Sprite.enemies[i].posX == 4) Sprite.enemies[i].posX = 128 - 10;
						else Sprite.enemies[i].posX = 128 - 10 + Sprite.enemies[i].posX - 10;
					}
					if (Sprite.enemies[i].posX >= 128 - 4)
					{
						if (Sprite.enemies[i].posX == 128 - 4) Sprite.enemies[i].posX = 10;
						else Sprite.enemies[i].posX = 10 + Sprite.enemies[i].posX - 128 + 4;
					}
					Sprite.spawnX = Sprite.enemies[i].posX;
					Sprite.enemies[i].posY = 0;
					Sprite.enemies[i].velocityY = Sprite.randomDropSpeed();
					Sprite.target = Sprite.enemies[i];
					break;
				}
			}
		}
		else
		{
			if (!Sprite.boss.active)
			{
				Sprite.boss.active = true;
				// Scans columns 9–19 for the first chance at or above the roll, and the column
				// minus 9 selects one of 11 slots; in stage 0, a roll of 95 gives slot 0 and a
				// roll of 99 gives slot 4.
				short col = 9;
				while (col < 20)
				{
					if (roll <= Sprite.cumulativeChances[GameScreen.currentStage][col]) break;
					col++;
				}
				int slot = col - 9;
				int pick = GameScreen.randomBetween(0, Sprite.patternTable[GameScreen.currentStage][slot].length - 1);
				// Rerolls while the pick equals the one last caught in this slot, so the same item
				// is not offered twice in a row. A slot with one entry can't change its pick, so
				// the slot itself is rerolled from the boss range instead.
				while (Sprite.slotOccupancy[slot] == pick)
				{
					if (Sprite.patternTable[GameScreen.currentStage][slot].length == 1)
					{
						int newRoll = GameScreen.randomBetween(Sprite.cumulativeChances[GameScreen.currentStage][8] + 1, 100);
						int col2 = 9;
						while (col2 < 20)
						{
							if (newRoll <= Sprite.cumulativeChances[GameScreen.currentStage][col2]) break;
							col2++;
						}
						slot = col2 - 9;
						pick = GameScreen.randomBetween(0, Sprite.patternTable[GameScreen.currentStage][slot].length - 1);
					}
					else pick = GameScreen.randomBetween(0, Sprite.patternTable[GameScreen.currentStage][slot].length - 1);
				}
				// The slot and pick stay in the boss's params until checkCollisions reads them
				// back on a catch, so the boss template needs at least two params.
				Sprite.boss.params[0] = (short)slot;
				Sprite.boss.params[1] = (short)pick;
				Sprite.boss.setAnimation(0, true);
				// The boss steps a fixed 65 pixels from the last spawn and wraps only at the right
				// edge: from 88 it lands at 39.
				Sprite.boss.posX = Sprite.spawnX + Sprite.positionSteps[7];
				if (Sprite.boss.posX >= 128 - 4)
				{
					if (Sprite.boss.posX == 128 - 4) Sprite.boss.posX = 10;
					else Sprite.boss.posX = 10 + Sprite.boss.posX - 128 + 4;
				}
				Sprite.boss.posY = 0;
				Sprite.spawnX = Sprite.boss.posX;
				Sprite.boss.velocityY = Sprite.randomDropSpeed();
			}
		}
	}

	//=====
	public static int offsetFor(int roll)
	{
		// Finds the first of columns 0–8 whose cumulative chance reaches the roll and returns that
		// column's step with a random sign. In stage 0, a roll of 30 stops at 37, which is column
		// 2, giving ±35.
		int col = 0;
		while (col < 9)
		{
			if (roll <= Sprite.cumulativeChances[GameScreen.currentStage][col]) break;
			col++;
		}
		int direction = GameScreen.randomBetween(1, 2) == 1 ? 1 : -1;
		return direction * Sprite.positionSteps[col];
	}

	//=====
	public static int rangeIndexFor(int roll)
	{
		// Returns the first column whose threshold reaches the roll, so repeated thresholds make
		// some types unreachable. In stage 0, rolls 1–50 give type 0, 51–75 give type 3 and 76–100
		// give type 6; because every row ends at 100, results stay within 0–8.
		int col = 0;
		while (col < Sprite.typeProbabilities[GameScreen.currentStage].length)
		{
			if (roll <= Sprite.typeProbabilities[GameScreen.currentStage][col]) break;
			col++;
		}
		return col;
	}

	//=====
	public static int randomDropSpeed()
	{
		// Uses the same (minimum, span) layout as spawnRanges; stage 0 gives a fall speed from 1
		// to 7 pixels per tick.
		int min = Sprite.dropRanges[GameScreen.currentStage * 2];
		return GameScreen.randomBetween(min, min + Sprite.dropRanges[GameScreen.currentStage * 2 + 1]);
	}

	//=====
	public void updateFlying()
	{
		// Inactive enemies, and every enemy during phase 3, stay frozen.
		if (!this.active) return;
		if (Sprite.phase == 3) return;
		switch (this.animation)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				// The type's defaultTimes entry acts as a one-shot flag: the first time that type
				// falls after the intro is skipped, its number goes to tickX, effect 11 plays and
				// the flag is cleared.
				if (GameScreen.introSkipped && GameScreen.defaultTimes[this.animation] == 1)
				{
					GameScreen.tickX = this.animation;
					GameScreen.playEffect(11);
					GameScreen.defaultTimes[this.animation] = 0;
				}
				this.posY += this.velocityY;
				// An enemy falling past the bottom is retired and clears hitCount. Types 3–8 add
				// 1, 2 or 4 seconds to the used time, chosen by type modulo 3 (type 4 adds 2000
				// ms), while types 0–2 cost nothing.
				if (this.posY > 128)
				{
					Sprite.hitCount = 0;
					this.active = false;
					if (this.animation > 2 && this.animation <= 8)
						GameScreen.elapsedMillis += 1000 * Sprite.rewardValues[this.animation % 3];
				}
				break;
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
				// For animations 9–17, params[0] is a countdown, and the enemy stays until the
				// countdown reaches zero and the animation has played through.
				this.params[0]--;
				if (this.params[0] <= 0 && this.finished)
					this.active = false;
				break;
		}
	}

	//=====
	public void checkCollisions()
	{
		// The shooter's box is computed once, since it does not move during the scan.
		int myLeft = this.posX + this.boxLeft;
		int myRight = this.posX + this.boxRight;
		int myTop = this.posY + this.boxTop;
		int myBottom = this.posY + this.boxBottom;
		for (int i = 0; i < Sprite.enemies.length; i++)
		{
			// Enemies with animation 15 or higher are skipped; those with 9–14 are tested but
			// match no case below.
			if (!Sprite.enemies[i].active || Sprite.enemies[i].animation >= 15) continue;
			int eLeft = Sprite.enemies[i].posX + Sprite.enemies[i].boxLeft;
			int eRight = Sprite.enemies[i].posX + Sprite.enemies[i].boxRight;
			int eTop = Sprite.enemies[i].posY + Sprite.enemies[i].boxTop;
			int eBottom = Sprite.enemies[i].posY + Sprite.enemies[i].boxBottom;
			// The three volley targets sit 44 pixels apart at y 123, at x 9, 53 and 97, one per
			// scoring category.
			int gap = 44;
			int row = 123;
			if (GameScreen.intersects(myLeft, myTop, myRight, myBottom, eLeft, eTop, eRight, eBottom))
			{
				switch (Sprite.enemies[i].animation)
				{
					case 0:
					case 1:
					case 2:
						// Types come in three groups of three; the position within the group picks
						// 1, 2 or 5 points, and each counter caps at 99.
						Sprite.counterA += Sprite.categoryScores[Sprite.enemies[i].animation];
						Sprite.counterA = Math.min(Sprite.counterA, 99);
						Sprite.hitCount++;
						Sprite.enemies[i].active = false;
						this.shootVolley(9, row, 2);
						break;
					case 3:
					case 4:
					case 5:
						Sprite.counterB += Sprite.categoryScores[Sprite.enemies[i].animation - 3];
						Sprite.counterB = Math.min(Sprite.counterB, 99);
						Sprite.hitCount++;
						Sprite.enemies[i].active = false;
						this.shootVolley(9 + gap, row, 2);
						break;
					case 6:
					case 7:
					case 8:
						Sprite.counterC += Sprite.categoryScores[Sprite.enemies[i].animation - 6];
						Sprite.counterC = Math.min(Sprite.counterC, 99);
						Sprite.hitCount++;
						Sprite.enemies[i].active = false;
						this.shootVolley(9 + gap * 2, row, 2);
						break;
				}
			}
		}
		if (Sprite.boss.active)
		{
			int bLeft = Sprite.boss.posX + Sprite.boss.boxLeft;
			int bRight = Sprite.boss.posX + Sprite.boss.boxRight;
			if (GameScreen.intersects(myLeft, myTop, myRight, myBottom, bLeft, Sprite.boss.posY + Sprite.boss.boxTop, bRight,	Sprite.boss.posY + Sprite.boss.boxBottom))
			{
				// A boss catch records the caught pick per slot: slotOccupancy keeps its index,
				// which spawnEnemy avoids next time, and slotValues keeps the patternTable value.
				// The shooter then plays animation 3 and the projectile is shown.
				Sprite.collectedCount++;
				Sprite.boss.active = false;
				this.setAnimation(3, true);
				Sprite.slotOccupancy[Sprite.boss.params[0]] = Sprite.boss.params[1];
				Sprite.slotValues[Sprite.boss.params[0]] = Sprite.patternTable[GameScreen.currentStage][Sprite.boss.params[0]][Sprite.boss.params[1]];
				this.launchProjectile(0);
			}
		}
	}

	//=====
	public void updateFalling()
	{
		// The boss falls at its velocityY, is hidden once below 128, and freezes during phase 3.
		if (Sprite.phase == 3) return;
		if (this.active)
		{
			this.posY += this.velocityY;
			if (this.posY > 128)
				this.active = false;
		}
	}

	//=====
	public void shootVolley(int targetX, int targetY, int type)
	{
		// Launches up to three reward sprites from the shooter's top edge toward the target. Each
		// takes the first reward that is not alive, and if the pool runs out, the remaining ones
		// are skipped.
		Sprite p = findFreeSprite();
		if (p == null) return;
		p.posX = Sprite.shooter.posX;
		p.posY = Sprite.shooter.posY + Sprite.shooter.boxTop;
		p.alive = true;
		p.setAnimation(0, true);
		// The arc is computed once for all three. The distance is measured as shooter minus
		// target, so negating X makes the sprites head toward the target.
		computeVelocity(24, Sprite.shooter.posX - targetX);
		Sprite.shotVelX = -Sprite.shotVelX;
		p.params[0] = (short)Sprite.shotVelX;
		p.params[1] = (short)Sprite.shotVelY;
		p.params[2] = (short)targetX;
		p.params[3] = (short)targetY;
		// params[4] delays the three by 0, 2 and 4 ticks, so they fly the same arc one after
		// another; only the animation 2 sprite switches to animation 3 on landing.
		p.params[4] = 0;
		p = findFreeSprite();
		if (p == null) return;
		p.posX = Sprite.shooter.posX;
		p.posY = Sprite.shooter.posY + Sprite.shooter.boxTop;
		p.alive = true;
		p.setAnimation(1, true);
		p.params[0] = (short)Sprite.shotVelX;
		p.params[1] = (short)Sprite.shotVelY;
		p.params[2] = (short)targetX;
		p.params[3] = (short)targetY;
		p.params[4] = 2;
		p = findFreeSprite();
		if (p == null) return;
		p.posX = Sprite.shooter.posX;
		p.posY = Sprite.shooter.posY + Sprite.shooter.boxTop;
		p.alive = true;
		p.setAnimation(2, true);
		p.params[0] = (short)Sprite.shotVelX;
		p.params[1] = (short)Sprite.shotVelY;
		p.params[2] = (short)targetX;
		p.params[3] = (short)targetY;
		p.params[4] = 4;
	}

	//=====
	public Sprite findFreeSprite()
	{
		// Only the reward pool is searched; null means all nine rewards are alive.
		for (int i = 0; i < Sprite.rewards.length; i++)
			if (!Sprite.rewards[i].alive) return Sprite.rewards[i];
		return null;
	}

	//=====
	public static void computeVelocity(int height, int distance)
	{
		// The height sets the step count and must be positive: at zero or below steps stays 0
		// and the division on the next line divides by zero. For 24: remHeight is 6144,
		// subtracting 256, 512, 768 … passes zero after 7 steps.
		int remHeight = height << 8;
		int fixedDistance = distance << 8;
		int steps = 0;
		int stepUnit = 256;
		int stepSize = stepUnit;
		while (remHeight > 0)
		{
			remHeight -= stepSize;
			stepSize += stepUnit;
			steps++;
		}
		// Values are in 8-bit fixed point: with 7 steps, shotVelY is -3584, which is 14 pixels per
		// tick upward.
		Sprite.shotVelY = -((steps << 8) << 1);
		// The division truncates to whole pixels before shifting back: a distance of 55 gives
		// 14080 / 3584 = 3, so shotVelX is 768, or 3 pixels per tick; distances below 14 in size
		// give 0.
		Sprite.shotVelX = (fixedDistance / ((steps << 8) << 1)) << 8;
	}

	//=====
	public void updateMotion()
	{
		switch (this.animation)
		{
			case 0:
			case 1:
			case 2:
				// params[4] is decremented first, so a delay of 0 moves on the first tick and a
				// delay of 2 waits two ticks.
				this.params[4]--;
				if (this.params[4] >= 0) return;
				// params[0] and params[1] hold the x and y velocity in 8-bit fixed point; the
				// shift keeps whole pixels, rounding toward negative infinity.
				this.posX += this.params[0] >> 8;
				this.posY += this.params[1] >> 8;
				// The flight ends once the sprite has reached targetX in its direction of travel
				// and is at or below targetY. Both coordinates are clamped to the target, and a
				// zero x velocity satisfies both checks. Animation 2 switches to 3 there; the
				// others stop being alive.
				if (this.params[0] <= 0 && this.posX <= this.params[2])
				{
					this.posX = this.params[2];
					if (this.posY >= this.params[3])
					{
						this.posY = this.params[3];
						if (this.animation == 2) this.setAnimation(3, true);
						else this.alive = false;
					}
				}
				if (this.params[0] >= 0 && this.posX >= this.params[2])
				{
					this.posX = this.params[2];
					if (this.posY >= this.params[3])
					{
						this.posY = this.params[3];
						if (this.animation == 2) this.setAnimation(3, true);
						else this.alive = false;
					}
				}
				// Gravity adds 3 pixels per tick on every tick, capped at 6 falling; starting from
				// -3584, the per-tick moves are -14, -11, -8, -5, -2, 1, 4 and then 6.
				this.params[1] += 768;
				if (this.params[1] >= 1536) this.params[1] = 1536;
				break;
			case 3:
				// Animation 3 plays through once, and then the sprite is freed for reuse.
				if (this.finished) this.alive = false;
				break;
		}
	}

	//=====
	public void launchProjectile(int animNum)
	{
		Sprite.projectile.alive = true;
		// params[0] is the display time in ticks, counted down by followShooter.
		Sprite.projectile.params[0] = 40;
		Sprite.projectile.posX = Sprite.shooter.posX;
		Sprite.projectile.posY = Sprite.shooter.posY;
		Sprite.projectile.setAnimation(animNum, true);
	}

	//=====
	public void followShooter()
	{
		// The projectile stays pinned to the shooter; after 40 ticks it hides and the countdown
		// resets to 40 for the next launch.
		this.params[0]--;
		this.posX = Sprite.shooter.posX;
		this.posY = Sprite.shooter.posY;
		if (this.params[0] <= 0)
		{
			this.params[0] = 40;
			this.alive = false;
		}
	}

}
