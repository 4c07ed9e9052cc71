/*
 * Runs a fixed 128x128 game as a scene state machine. A thread loop calls renderFrame about every
 * 80 ms. renderFrame dispatches on sceneId and draws into a back buffer, and paint copies that
 * buffer to the screen. Key events become bit masks under the GameScreen.class lock, and each
 * frame turns them into once-per-press flags. The main path runs from logo to sound prompt, menu
 * loading, menu, stage loading, stage intro and play; other paths lead to result, clear, replay
 * and purchase screens. The per-tick loaders read a packed resource file, a record store saves
 * progress, and state lives in static fields shared with Sprite and SpriteSheet.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Runnable so the frame loop can run on its own thread; the constructor stores the object in
 * instance so static code can reach it.
 */
public class GameScreen extends FullCanvas implements Runnable {
	public static String billingCode = "YOUR_BILLING_CODE";
	public static MIDlet midlet;
	public static GameScreen instance;
	/**
	 * channelId and priceLevel are passed to ActivationCheck.verify when the purchase screen is
	 * confirmed; the constructor replaces this initial channelId.
	 */
	public static String channelId = "60300";
	public static int priceLevel = 8;

	/**
	 * Saved with the progress record; while false, starting any stage goes through purchase scene
	 * 16 instead of loading scene 0.
	 */
	public static boolean fullVersion = false; // 是否为正式版

	/**
	 * Off-screen 128x128 image that every scene draws into; paint only copies it.
	 */
	public Image backBuffer;

	/**
	 * Cleared only by shutdown; run then leaves its loop and ends the application.
	 */
	private static boolean running = true;

	public static long frameCount = 0;

	private static long frameStartTime = 0;

	private static long frameEndTime = 0;

	public static int menuCursor = 0;

	public static long sceneStartTime = 0;

	public static int lastScene = 0;

	public static int fadeTimer = 0;

	public static int keyHoldTimer = 0;

	public static int keyCooldown = 0;

	private static boolean paused = false;

	/**
	 * Starts at 7 so the first frame runs the logo scene.
	 */
	public static int sceneId = 7;

	/**
	 * Set by setScene; the pause menu's resume and replay options and its cancel key return here.
	 */
	public static int previousSceneId = 7;

	public static boolean levelStarted = false;

	/**
	 * Zeroed by setScene and incremented after every renderFrame, so the loaders and one-shot
	 * setups use it as a step counter.
	 */
	public static int sceneTick = 0;

	/**
	 * Millisecond timestamp for the 3 s waits in the intro, clear and result-wait screens; -1 when
	 * no wait is running.
	 */
	public static long stageTimer = -1;

	public static Graphics graphics;

	public static DirectGraphics directGraphics = null;

	public static int cameraX = 0;

	public static int cameraY = 0;

	public static Font textFont;

	/**
	 * Sub-state of the current scene, with -1 as the entry state; setScene resets it except for
	 * scenes 1 and 8.
	 */
	public static int stageState = -1;

	public static long keyDownTime = 0;

	public static long lastKeyTime = 0;

	public static long releaseTime = 0;

	public static long loadStartTime = 0;

	public static long loadEndTime = 0;

	public static long pressTime = 0;

	public static boolean musicOn = false;

	public static long scoreTime = 0;

	public static long bonusTime = 0;

	public static long elapsedTime = 0;

	public static long thresholdTime = 0;

	public static boolean soundAvailable = false;

	public static int stageTimeLimit = 0; // 过关限时

	public static long elapsedMillis = 0; // 已用毫秒

	public static long lastUpdateTime = 0; // 上次更新时间点

	public static long nowTime = 0;

	public static int remainingSeconds = 0; // 剩余秒数

	public static int lives = 0;

	public static int coinCount = 0;

	public static int unlockedStages = 0;

	public static int currentLevel = 0; // 当前最大关卡

	/**
	 * One entry per stage; written by nextLevel and stored in the record by saveProgress.
	 */
	public static int[] levelScores = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	public static boolean loadingDone = false;

	public static boolean hasBonus = false;

	public static int stageScore = 0;

	public static int menuIndex = 0;

	/**
	 * Used as the y of the first line on the scrolling-text page; it drops by one each frame and
	 * setPauseState puts it back to 102.
	 */
	private static int frameDelay = 102;

	public static Image fengmianImage;

	public static Image fallImage;

	public static Image arrowImage;

	public static Image ziMuImage;

	public static Image confirmImage;

	public static Image propImage;

	public static Image bijouImage;

	/**
	 * Selects the page drawMenu shows: 0 main, 1 pause, 2 exit page, 4 help, 5 scrolling text, 6
	 * level select.
	 */
	public static int menuState = 0; // 菜单

	public static String[] menuLabels = { "继续游戏", "音乐", "重玩本关", "退出游戏" };

	public static int[] defaultCounts = { 1, 1 };

	public static boolean soundMuted = false;

	public static boolean hasSave = true; // 是否有存档信息

	public static int animOffset = 0;

	/**
	 * Line numbers of the help text's "$" lines in order; entry k selects which icon that line
	 * shows.
	 */
	public static final int[] iconLines = new int[14];

	/**
	 * Character code 0x3a is one past '9', so drawDigits draws it from the eleventh cell of the
	 * digit strip.
	 */
	public char[] colonChars = { 0x3a };

	public static int listScroll = 0;

	public static int tickX;

	public static int[] defaultTimes = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

	public static Image tongguanImage = null;

	/**
	 * Bit masks from keyCodeToMask; key events and the frame's updateKeys and clearReleasedKeys
	 * all take the GameScreen.class lock.
	 */
	private static int pressedKeys = 0;

	private static int heldKeys = 0;

	private static int lastKeys = 0;

	/**
	 * Keys released before the frame that would see them pressed; applied and cleared by
	 * clearReleasedKeys.
	 */
	private static int releasedKeys = 0;

	/**
	 * When true, the two soft-key masks trade roles in isConfirmPressed and isCancelPressed, and
	 * the drawn key hints swap sides to match.
	 */
	public static boolean swapSoftKeys = false;

	private static String levelResourcePath = "/o.bin";

	public static int currentStage = 0;

	private static Image guoguanImage;

	/**
	 * Section offsets read from the head of the level resource file.
	 */
	public static int[] resourceOffsets;

	/**
	 * Open only from loadStage tick 2 to tick 5; ticks 2 to 4 read consecutive sections from it.
	 */
	public static DataInputStream levelStream;

	public static String[] stringTable;

	public static int mapWidth;

	public static int mapHeight;

	public static int mapFlagsB;

	public static int mapFlagsC;

	public static short[] mapTiles;

	public static byte[] mapAttrs;

	public static int mapLayers = 0;

	private static Random random = new Random(System.currentTimeMillis());

	public static Image yidongImage;

	public static Image boxImage;

	public static Image logoImage;

	public static Image stageFrameImage;

	public static boolean introSkipped = false;

	public static Image bgImage;

	/**
	 * One row per layout slot: the stage's pattern images followed by the slot's default image in
	 * the last entry.
	 */
	public static Image[][] tileImages;

	public static Image carteImage;

	public static Image carte1Image;

	public static Image stageNumberImage;

	public static Image emoticonImage;

	public static Image uiTopImage;

	public static Image uiBottomImage;

	public static Image huixinImage;

	public static Image numberImage;

	public static boolean soundOn = true;

	/**
	 * Last requested track; kept when music stops so showNotify and the pause menu can restart it;
	 * -1 means none.
	 */
	private static int currentMusic = -1;

	private static final String[] soundTypes = { "audio/midi", "audio/x-wav", "audio/x-wav", "audio/x-wav" };

	private static Player[] players;

	/**
	 * Output of wrapText, shared by the help, scrolling-text and result pages; entries can be
	 * null.
	 */
	public static String[] textLines;

	/**
	 * Corner points of two triangles that together cover the screen when animStep is 0;
	 * drawTransition moves them by animStep.
	 */
	public int[] triLeft = { -64, 0, 192, 0, 64, 192 };

	public int[] triRight = { -64, 128, 192, 128, 64, -64 };

	/**
	 * Transition step: the stage intro counts it up to 16, and scene 9 counts it down.
	 */
	public static int animStep = 0;

	/**
	 * Stores the MIDlet and this instance, creates the back buffer whose Graphics becomes the
	 * shared graphics, and builds the sound players before any frame runs.
	 */
	public GameScreen(MIDlet midlet) {
		GameScreen.midlet = midlet;
		channelId = "130";
		instance = this;
		this.backBuffer = Image.createImage(128, 128);
		graphics = this.backBuffer.getGraphics();
		// Face 0, style 0, size 8 are the MIDP system face, plain style and small size.
		textFont = Font.getFont(0, 0, 8);
		loadSounds();
	}

	/**
	 * While paused the loop only yields. Otherwise it renders into the back buffer, forces a
	 * synchronous repaint, then yields until 80 ms have passed since the frame began. Frames
	 * therefore never come faster than about 12.5 per second, and a slow frame simply runs late.
	 */
	public void run() {
		while (running) {
			if (paused) {
				Thread.yield();
			} else {
				long frameDeadline = System.currentTimeMillis() + 80;
				renderFrame(graphics);
				repaint();
				serviceRepaints();
				while (System.currentTimeMillis() < frameDeadline) {
					Thread.yield();
				}
				frameCount++;
			}
		}
		// Reached only after shutdown clears running; the application is then ended through
		// GoldSand.instance.
		GoldSand.instance.destroyApp(true);
		GoldSand.instance = null;
	}

	/**
	 * Stops music first, ignoring failures, so sound does not keep playing after the loop exits at
	 * the end of the current frame.
	 */
	private static void shutdown() {
		try {
			stopMusic();
		} catch (Exception e) {
		}

		running = false;
	}

	public void hideNotify() {
		// heldKeys is cleared so a key held while hidden does not stay down on return.
		paused = true;
		heldKeys = 0;
		// Hiding during play switches to the pause menu, as the 4096 key does in renderFrame, so
		// the game does not resume by itself when shown again.
		if (sceneId == 3) {
			setScene(1);
			setPauseState(1);
			levelStarted = true;
		}
		stopMusic();
	}

	/**
	 * Lets the loop render again and restarts the last requested track; playMusic only records the
	 * track while sound is off.
	 */
	public void showNotify() {
		paused = false;
		playMusic(currentMusic);
	}

	/**
	 * Stores the old scene for resuming and zeroes the cursor, scroll and per-scene counters.
	 * Scenes 1 and 8 keep stageState and animStep, so pausing in the middle of the stage intro and
	 * then resuming continues at the same step.
	 */
	public static void setScene(int newScene) {
		// Entering play clears levelStarted; each pause path sets it again after switching to
		// scene 1.
		if (newScene == 3) {
			levelStarted = false;
		}

		menuIndex = 0;
		listScroll = 0;
		previousSceneId = sceneId;
		sceneId = newScene;
		sceneTick = 0;
		fadeTimer = 0;
		keyHoldTimer = 0;
		keyCooldown = 0;
		if (newScene != 1 && newScene != 8) {
			stageState = -1;
			animStep = 0;
		}
	}

	public void paint(Graphics graphics) {
		graphics.drawImage(this.backBuffer, 0, 0, 0);
	}

	/**
	 * Sets the shared Graphics and DirectGraphics every frame because drawRegion draws through
	 * directGraphics. Presses are computed once before the scene runs, and deferred releases are
	 * applied after it.
	 */
	public void renderFrame(Graphics gfx) {
		graphics = gfx;
		directGraphics = DirectUtils.getDirectGraphics(gfx);
		gfx.setFont(textFont);
		updateKeys();
		switch (sceneId) {
		// Scenes 0 and 2 clear the screen and run one loader step per frame, using sceneTick as
		// the step number.
		case 0:
			gfx.setColor(14844064);
			gfx.fillRect(0, 0, 128, 128);
			loadStage(currentStage, sceneTick);
			break;
		case 1:
			drawMenu();
			break;
		case 2:
			gfx.setColor(14844064);
			gfx.fillRect(0, 0, 128, 128);
			loadMenu(sceneTick);
			break;
		// Sprites update before anything is drawn, and the timer advances before sprites draw, so
		// the HUD shows this frame's time.
		case 3:
			updateSprites(); // 精灵更新
			drawBackground(); // 背景
			updateTimer(); // 更新剩余时间
			drawSprites(); // 精灵渲染
			drawHud(); // 信息渲染
			if (isPressed(4096)) {
				setScene(1);
				setPauseState(1);
				levelStarted = true;
			}
			break;
		case 6:
			drawSoundPrompt();
			break;
		case 7:
			drawLogo();
			break;
		// Stage intro: the playfield is drawn under the transition, then state 0 covers it with
		// the stage number for 3 s, and state 1 uncovers it.
		case 8:
			drawBackground();
			drawSprites();
			drawHud();
			drawTransition();
			if (stageState == -1) {
				stageState = 0;
				stageTimer = System.currentTimeMillis();
			}
			if (stageState == 0) {
				gfx.setColor(14844064);
				gfx.fillRect(0, 0, 128, 128);
				drawFrameCorners(true);
				// Cells are 20 px wide: cells 10 and 11 flank the digit cell at 20 * currentStage,
				// so stage index 3 draws cells 10, 3 and 11 at x 29, 54 and 79.
				drawRegion(stageNumberImage, 200, 0, 20, 22, 0, 29, 53, 0);
				drawRegion(stageNumberImage, 20 * currentStage, 0, 20, 22, 0, 54, 53, 0);
				drawRegion(stageNumberImage, 200 + 20, 0, 20, 22, 0, 79, 53, 0);
				if (System.currentTimeMillis() - stageTimer >= 3000L) {
					stageState = 1;
					stageTimer = System.currentTimeMillis();
				}
			}
			// At animStep 16 the triangles in drawTransition have shrunk to lines, so play starts
			// with a fresh timer taken from Sprite.timeLimits.
			if (stageState == 1) {
				++animStep;
				if (animStep >= 16) {
					stageTimer = -1;
					stageTimeLimit = Sprite.timeLimits[currentStage];
					remainingSeconds = stageTimeLimit;
					elapsedMillis = 0;
					// Setting lastUpdateTime to now keeps updateTimer's first delta small, so the
					// intro time is not charged to the stage.
					lastUpdateTime = System.currentTimeMillis();
					setScene(3);
				}
			}
			if (isPressed(4096)) {
				setScene(1);
				setPauseState(1);
				levelStarted = true;
			}
			break;
		// Counts animStep down, which grows the triangles back. setScene leaves animStep at 0, so
		// when the scene is entered that way the first frame already reaches state 0.
		case 9:
			drawBackground();
			drawSprites();
			drawHud();
			drawTransition();
			if (stageState == -1) {
				--animStep;
				if (animStep <= 0) {
					stageState = 0;
					animStep = 0;
					stageTimer = System.currentTimeMillis();
				}
			}
			if (stageState == 0) {
				// Uses 28 px cells 12 and 11 of the same strip, placed side by side at x 36 and
				// 64.
				drawRegion(stageNumberImage, 28 * 12, 0, 28, 16, 0, 36, 56, 0);
				drawRegion(stageNumberImage, 28 * 11, 0, 28, 16, 0, 64, 56, 0);
				// The 8192 key or a 3 s wait moves on through nextLevel.
				if (isPressed(8192) || System.currentTimeMillis() - stageTimer > 3000L) {
					nextLevel();
				}
			}
			if (isPressed(4096)) {
				setScene(1);
				setPauseState(1);
				levelStarted = true;
			}
			break;

		case 13:
			drawReplayConfirm();
			break;
		case 14:
			drawResult();
			break;
		case 15:
			drawGameClear();
			break;
		case 16:
			drawPurchase();
		}
		// setScene zeroes sceneTick, and this increment follows, so a scene switched to during a
		// frame first renders with tick 1.
		++sceneTick;
		clearReleasedKeys();
	}

	/**
	 * Walks from the last index down to 0 and skips dead sprites without removing them.
	 */
	public void updateSprites() { // 精灵更新
		int i = Sprite.spriteCount - 1;

		while (true) {
			if (i < 0) {
				return;
			}
			Sprite sprite = Sprite.sprites[i];
			if (sprite.alive) {
				sprite.updateOnScreen();
				sprite.updateByKind();
			}
			--i;
		}
	}

	/**
	 * Edges are inclusive, so rectangles that only touch, with right1 == left2, count as
	 * overlapping.
	 */
	public static boolean intersects(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2,
			int bottom2) {
		return left1 <= right2 && right1 >= left2 && top1 <= bottom2 && bottom1 >= top2;
	}

	/**
	 * Advances elapsedMillis by the wall-clock delta since the previous call and recomputes the
	 * whole seconds left.
	 */
	public void updateTimer() { // 更新剩余时间
		nowTime = System.currentTimeMillis();
		long elapsed = nowTime - lastUpdateTime;
		lastUpdateTime = nowTime;
		// A gap over 300 ms, such as after a pause, is dropped rather than counted. Example: with
		// a limit of 60 s and elapsedMillis of 12500, remainingSeconds is 60 - 12 = 48.
		if (elapsed > 300L) {
			return;
		}
		elapsedMillis += elapsed;
		remainingSeconds = (int) (stageTimeLimit - elapsedMillis / 1000L);
		if (remainingSeconds <= 0) {
			remainingSeconds = 0;
		}
	}

	/**
	 * currentStage reaching 10 means all ten stages are done: show the clear screen and wrap back
	 * to stage 0. Otherwise currentLevel rises to the new stage index, which receives collectedCount
	 * in levelScores. Progress is saved either way.
	 */
	public static void nextLevel() {
		stageTimer = -1;
		stageState = -1;
		++currentStage;
		stopMusic();
		if (currentStage == 10) { // 显示通关图片
			currentLevel = 9;
			currentStage = 0;
			setScene(15);
		} else {
			currentLevel = Math.max(currentLevel, currentStage);
			levelScores[currentStage] = Sprite.collectedCount;
			setScene(0);
		}
		// currentStage is not part of the record, so only currentLevel, levelScores and
		// fullVersion are saved here.
		saveProgress(false);
	}

	/**
	 * Stops music and shows the replay confirmation scene.
	 */
	public static void restartGame() {
		stopMusic();
		setScene(13);
	}

	/**
	 * The number is a scene: 14 opens the stage result.
	 */
	public static void playEffect(int scene) {
		setScene(scene);
	}

	/**
	 * Switches the menu page and puts its cursor at the top. Returning to the main page re-reads
	 * whether a save exists, and every switch rewinds the scrolling text.
	 */
	private static void setPauseState(int state) {
		menuState = state;
		menuIndex = 0;
		if (state == 0) {
			hasSave = hasSavedProgress();
		}
		frameDelay = 102;
	}

	/**
	 * Masks 16 and 4 (keys 8 and 6) move forward, and masks 1 and 64 (keys 2 and 4) move back. The
	 * sum wraps, so with step 5, index -1 gives (−1 + 5) % 5 = 4 and index 5 gives 0. Only one
	 * step per frame keeps the index within -1 to step.
	 */
	private static void updateMenuCursor(int step) {
		if (isPressed(16) || isPressed(4)) {
			++menuIndex;
		} else if (isPressed(1) || isPressed(64)) {
			--menuIndex;
		}
		menuIndex = (menuIndex + step) % step;
	}

	/**
	 * Emulates a region draw on DirectGraphics by clipping to the destination rectangle and
	 * drawing the whole transformed image offset so that the region lands there. The clip is read
	 * from and restored on the static graphics, while the parameter named graphics is the
	 * DirectGraphics.
	 */
	public static void drawImageTransformed(DirectGraphics graphics, Image image, int srcX, int srcY, int regionW,
			int regionH, int transform, int dstX, int dstY, int anchor) {
		int width = image.getWidth();
		int height = image.getHeight();
		int clipX = GameScreen.graphics.getClipX();
		int clipY = GameScreen.graphics.getClipY();
		int clipWidth = GameScreen.graphics.getClipWidth();
		int clipHeight = GameScreen.graphics.getClipHeight();

		// Skips the draw when the destination misses the current clip, which also leaves the clip
		// untouched.
		if (!intersects(clipX, clipY, clipX + clipWidth, clipY + clipHeight, dstX, dstY, dstX + regionW,
				dstY + regionH)) {
			return;
		}

		GameScreen.graphics.setClip(dstX, dstY, regionW, regionH);
		// Each case finds where the region lies after the image is transformed. The DirectGraphics
		// values 90, 180 and 270 rotate the image, and adding 8192 also flips it horizontally.
		switch (transform) {
		case 1: // mirrorY
			srcY = height - (srcY + regionH);
			transform = 8372;
			break;
		case 2: // mirrorX
			// Example: image width 48, srcX 0, regionW 24 gives srcX 24, so the flipped image is
			// drawn at dstX - 24 and its columns 24 to 47, the mirrored source columns 0 to 23,
			// fall inside the clip.
			srcX = width - (srcX + regionW);
			transform = 8192;
			break;
		case 3: // mirrorX + mirrorY
			srcX = width - (srcX + regionW);
			srcY = height - (srcY + regionH);
			transform = 180;
			break;
		case 4: { // transpose
			int tmp = srcX;
			srcX = srcY;
			srcY = tmp;
			transform = 8462;
			break;
		}
		case 5: { // mirrorY + transpose
			int tmp = srcY;
			srcY = srcX;
			srcX = height - (tmp + regionH);
			transform = 270;
			break;
		}
		case 6: { // mirrorX + transpose
			int tmp = srcX;
			srcX = srcY;
			srcY = width - (tmp + regionW);
			transform = 90;
			break;
		}
		case 7: { // mirrorX + mirrorY + transpose
			int tmp = srcX;
			srcX = height - (srcY + regionH);
			srcY = width - (tmp + regionW);
			transform = 8282;
			break;
		}
		default:
			break;
		}
		graphics.drawImage(image, dstX - srcX, dstY - srcY, anchor, transform);
		GameScreen.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Goes through the directGraphics set by renderFrame, so it is only usable while a frame is
	 * being drawn.
	 */
	public static void drawRegion(Image image, int srcX, int srcY, int regionW, int regionH, int transform, int dstX,
			int dstY, int anchor) {
		drawImageTransformed(directGraphics, image, srcX, srcY, regionW, regionH, transform, dstX, dstY, anchor);
	}

	/**
	 * The six images share one try, so a failure leaves that image and all later ones unloaded and
	 * is only printed.
	 */
	public static void loadMenuImages() { // 菜单图载入
		try {
			fengmianImage = Image.createImage("/fengmian.png");
			fallImage = Image.createImage("/fall.png");
			arrowImage = Image.createImage("/caidan1.png");
			ziMuImage = Image.createImage("/ziti.png");
			propImage = Image.createImage("/prop.png");
			bijouImage = Image.createImage("/bijou.png");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops the menu images so the stage loader has memory for its assets; loadStage calls this at
	 * tick 1.
	 */
	public static void unloadMenuImages() { // 图片卸载

		fengmianImage = null;
		fallImage = null;
		arrowImage = null;
		ziMuImage = null;
		propImage = null;
		bijouImage = null;
		releaseCache();
	}

	/**
	 * Each menuState branch is one page that is drawn and polled for keys once per frame.
	 */
	public void drawMenu() {
		int i;
		switch (menuState) {
		case 0:
			// Five entries. Caption cell i is 25x14 in the caption strip and is drawn centered at
			// the bottom.
			updateMenuCursor(5);
			i = menuIndex;
			int captionW = 25;
			int captionH = 14;
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 128);
			graphics.drawImage(fengmianImage, 0, 0, 4 | 16);
			graphics.setColor(0);
			drawRegion(ziMuImage, i * captionW, 0, captionW, captionH, 0, (128 - captionW) / 2, 128 - captionH, 4 | 16);
			graphics.setClip(0, 0, 128, 128);
			// State -1 drops the image 8 px per frame until it rests just above the caption strip,
			// state 0 shakes it for four frames, and state 1 holds it still.
			if (stageState == -1) {
				// animOffset is never reset, so on later visits it is already at rest and the
				// clamp fires on the first frame.
				animOffset += 8;
				graphics.drawImage(fallImage, 64, animOffset, 1 | 16);
				if (animOffset >= 128 - ziMuImage.getHeight() - fallImage.getHeight() - 1) {
					animOffset = 128 - ziMuImage.getHeight() - fallImage.getHeight() - 1;
					fadeTimer = 4;
					stageState = 0;
					stageTimer = System.currentTimeMillis();
				}
			} else if (stageState == 0) {
				if ((sceneTick & 1) == 0) {
					graphics.drawImage(fallImage, 64, animOffset, 1 | 16);
				} else {
					// On odd ticks the image is drawn lower by the shrinking fadeTimer, which
					// gives a bounce that settles over four frames.
					graphics.drawImage(fallImage, 64, animOffset + fadeTimer, 1 | 16);
				}
				--fadeTimer;
				if (fadeTimer <= 0) {
					stageState = 1;
				}
			} else if (stageState == 1) {
				graphics.drawImage(fallImage, 64, animOffset, 1 | 16);
			}
			if (isConfirmPressed()) {
				switch (i) {
				case 0:
					// Restores currentLevel, scores and fullVersion before the fullVersion check,
					// so a purchased copy goes straight to loading.
					loadProgress();
					currentStage = 0;
					levelScores[0] = 0;
					if (fullVersion) {
						setScene(0);
					} else {
						setScene(16);
					}
					break;
				case 1:
					sceneTick = 0;
					listScroll = 0;
					setPauseState(4);
					break;
				case 2:
					setPauseState(6);
					break;
				case 3:
					setPauseState(5);
					break;
				case 4:
					setPauseState(2);
				}
			}
			break;
		// Pause card: four 11 px rows from the row strip, with 5 px gaps. Row k sits at cardY + (k
		// + 1) * 5 + k * 11, so row 2 is at cardY + 37.
		case 1:
			int rowH = 11;
			int rowGap = 5;
			int faceW = 37;
			int rowX = (128 - carte1Image.getWidth()) / 2;
			int cardY = (128 - carteImage.getHeight()) / 2;
			graphics.drawImage(carteImage, (128 - carteImage.getWidth()) / 2, cardY, 0);
			drawRegion(emoticonImage, faceW, 0, faceW, emoticonImage.getHeight(), 0,
					(128 - carteImage.getWidth()) / 2 - faceW / 2, cardY - emoticonImage.getHeight() / 2, 0);
			for (int k = 0; k < 4; ++k) {
				drawRegion(carte1Image, 0, k * rowH, carte1Image.getWidth(), rowH, 0, rowX, cardY + (k + 1) * rowGap + k * rowH, 0);
				if (k == 1) {
					int switchW = 10;
					int switchX = 28;
					// The switch cells sit below the four rows in the strip; on uses x 0 and off
					// uses x 10.
					if (soundOn) {
						drawRegion(carte1Image, 0, rowH * 4, switchW, rowH, 0, rowX + switchX,
								cardY + (k + 1) * rowGap + k * rowH, 0x14);
					} else {
						drawRegion(carte1Image, switchW, rowH * 4, switchW, rowH, 0, rowX + switchX,
								cardY + (k + 1) * rowGap + k * rowH, 0x14);
					}

				}
				if (k == menuIndex) {
					drawRegion(carte1Image, 23, 44, 13, 13, 0, rowX + 40, cardY + (k + 1) * rowGap + k * rowH, 0x14);
				}
			}
			updateMenuCursor(4);
			if (isConfirmPressed()) {
				if (menuIndex == 0) {
					setScene(previousSceneId);
					if (soundOn) {
						playMusic(currentMusic);
					}
				} else if (menuIndex == 1) {
					soundOn = !soundOn;
					if (soundOn) {
						playMusic(currentMusic);
					} else {
						stopMusic();
					}
				} else if (menuIndex == 2) {
					// Resets the game state through Sprite.resetGame and returns to the scene that
					// was paused.
					Sprite.resetGame();
					setScene(previousSceneId);
				} else if (menuIndex == 3) { // 退出游戏
					// Quitting goes back to the menu loader (scene 2), which frees the stage
					// assets before showing the main menu.
					setScene(2);
				}
			}
			if (isCancelPressed()) {
				setScene(previousSceneId);
			}

			break;
		// Exit page; either soft key ends the loop, and confirm also asks the platform to open a
		// web page.
		case 2:
			// 广告
			graphics.setColor(14844064);
			graphics.fillRect(0, 0, 128, 128);
			int adTop = 5;
			drawFrameCorners(false);

			String[] adLines = { "百万下载，超激", "爽游戏免费体验", "与四十万玩家畅", "玩示例游戏！" };
			drawCenteredText(graphics, adLines[0], 64, adTop, 0x10 | 1);
			drawCenteredText(graphics, adLines[1], 64, adTop + 20, 0x10 | 1);
			drawCenteredText(graphics, adLines[2], 64, adTop + 20 + 20, 0x10 | 1);
			drawCenteredText(graphics, adLines[3], 64, adTop + 20 + 20 + 20, 0x10 | 1);

			drawSoftKeys();

			if (isCancelPressed()) {
				shutdown();
			} else if (isConfirmPressed()) {
				shutdown();
				try {
					midlet.platformRequest("http://wap.gameportal.example");
				} catch (Exception ex) {
				}
			}
			break;
		case 4: // 帮助
			// Main menu case 1 sets sceneTick to 0, so the page's first frame has tick 1 and this
			// runs once. Lines equal to "$" are icon slots. iconLines records their line
			// numbers in order, so the k-th "$" line draws icon case k. At most 14 such lines fit.
			if (sceneTick == 1) {
				wrapText(stringTable[10], 108);
				int icons = 0;
				for (int j = 0; j < textLines.length; j++) {
					if (textLines[j] != null) {
						if (textLines[j].equals("$")) {
							iconLines[icons] = j;
							icons++;
						}
					}
				}
			}
			// Six lines per page, 16 px apart, starting at y 20 inside the frame.
			int helpTop = 20;
			graphics.setColor(14844064);
			graphics.fillRect(0, 0, 128, 128);
			drawFrameCorners(true);
			graphics.setColor(0xffffff);
			graphics.drawString("～游戏帮助～", (128 - textFont.stringWidth("～游戏帮助～")) / 2, 4, 0x14);
			for (int j = listScroll; (j < listScroll + 6) && (j <= textLines.length - 1); j++) {
				if (textLines[j] != null) {
					if (textLines[j].equals("$")) { // "$" 行画图标
						// Finds which "$" line this is; its ordinal picks the icon below, and the
						// loop stops at the first match.
						for (int k = 0; k < iconLines.length; k++) {
							if (iconLines[k] == j) {
								int iconW = 14;
								int iconH = 11;
								switch (k) {
								case 0:
									drawRegion(bijouImage, 0, 0, iconW + 5, iconH + 4, 0, 5,
											helpTop + (j - listScroll) * 16, 0);
									break;
								case 1:
									drawRegion(bijouImage, 44, 0, iconW + 6, iconH + 2, 0, 5,
											helpTop + (j - listScroll) * 16, 0);
									break;
								case 2:
									drawRegion(bijouImage, 54, 14, iconW, iconH + 5, 0, 5,
											helpTop + (j - listScroll) * 16, 0);
									break;
								case 3:
									drawRegion(propImage, 0, 0, propImage.getWidth(), propImage.getHeight(), 0, 5,
											helpTop + (j - listScroll) * 16, 0);
									break;
								case 4:
									drawRegion(huixinImage, 0, 0, huixinImage.getWidth(), huixinImage.getHeight(), 0,
											5, helpTop + (j - listScroll) * 16, 0);
									break;
								case 5:
									drawRegion(bijouImage, 0, 0, iconW + 5, iconH + 4, 0, 5,
											helpTop + (j - listScroll) * 16, 0);
									break;
								case 6:
									drawRegion(bijouImage, 0, 15, iconW + 6, iconH + 10, 0, 5,
											helpTop + (j - listScroll) * 16, 0);
									break;
								case 7:
									drawRegion(bijouImage, 0, 36, iconW + 18, iconH + 9, 0, 5,
											helpTop + (j - listScroll) * 16, 0);
									break;
								case 8:
									drawRegion(bijouImage, 44, 0, iconW + 6, iconH + 2, 0, 5,
											helpTop + (j - listScroll) * 16, 0);
									break;
								case 9:
									drawRegion(bijouImage, 22, 20, iconW + 1, iconH + 3, 0, 5,
											helpTop + (j - listScroll) * 16, 0);
									break;
								case 10:
									drawRegion(bijouImage, 24, 0, iconW + 5, iconH + 9, 0, 5,
											helpTop + (j - listScroll) * 16, 0);
									break;
								case 11:
									drawRegion(bijouImage, 54, 14, iconW, iconH + 5, 0, 5,
											helpTop + (j - listScroll) * 16, 0);
									break;
								case 12:
									drawRegion(bijouImage, 51, 31, iconW + 3, iconH + 5, 0, 5,
											helpTop + (j - listScroll) * 16, 0);
									break;
								case 13:
									drawRegion(bijouImage, 35, 37, iconW, iconH + 8, 0, 5,
											helpTop + (j - listScroll) * 16, 0);
								}
								break;
							}
						}
					} else {
						graphics.drawString(textLines[j], 5, helpTop + (j - listScroll) * 16, 0x14);
					}
				}
			}
			// Arrows hint that the list can scroll up or down.
			if (listScroll > 0) {
				drawRegion(arrowImage, 8, 0, 7, 13, 0, 55, 114, 4 | 16);
			}
			if (listScroll < textLines.length - 6) {
				drawRegion(arrowImage, 0, 0, 7, 13, 0, 65, 114, 4 | 16);
			}
			// Scrolling moves a whole page of six lines, and a move that would leave the text is
			// undone, so listScroll stays a multiple of 6.
			if (isPressed(64)) {
				listScroll -= 6;
				if (listScroll < 0) {
					listScroll += 6;
				}
			}
			if (isPressed(4)) {
				listScroll += 6;
				if (listScroll > (textLines.length - 1)) {
					listScroll -= 6;
				}
			}
			if (isConfirmPressed() || isCancelPressed()) {
				setPauseState(0);
			}
			break;
		// Credits-style page: the text rises one pixel per frame, and lines are drawn only between
		// y 20 and 113 so they do not overlap the frame.
		case 5: // 滚动文本
			graphics.setColor(14844064);
			graphics.fillRect(0, 0, 128, 128);
			graphics.setColor(0xffffff);
			drawFrameCorners(true);
			// Rewrapped every frame because textLines is shared, and the wrap is the same each
			// time.
			wrapText(stringTable[12], 108);
			frameDelay--;
			for (int j = 0, yy = frameDelay; j < textLines.length; j++, yy += 16) {
				if (yy <= 113 && yy >= 20)
					graphics.drawString(textLines[j], 64 - graphics.getFont().stringWidth(textLines[j]) / 2, yy, 0x10 | 4);
			}
			if (isConfirmPressed() || isCancelPressed()) {
				setPauseState(0);
			}

			break;
		// Level select over currentLevel + 1 entries, five per screen.
		case 6:
			updateMenuCursor(currentLevel + 1);
			int chooseLevel = menuIndex;

			graphics.setColor(14844064);
			graphics.fillRect(0, 0, 128, 128);
			drawFrameCorners(true);

			int first = 0;
			int last = 0;

			int viewMaxCount = 5; // 一屏最多显示的项数

			// Paging example: with currentLevel 7 and the cursor on index 6, first is 5 and last
			// is 7, so rows 5, 6 and 7 draw at y 15, 31 and 47. With the cursor on index 4 or
			// below, rows 0 to 4 show.
			first = (chooseLevel > viewMaxCount - 1) ? viewMaxCount : 0;
			last = (first == 0) ? ((currentLevel > viewMaxCount - 1) ? viewMaxCount - 1 : currentLevel) : currentLevel;

			for (int j = first; j <= last; j++) {
				if (j == chooseLevel) {
					graphics.setColor(0xffff00);
				} else {
					graphics.setColor(0xffffff);
				}
				graphics.drawString("第" + (j + 1) + "关 ", 64, 15 + (j % viewMaxCount) * 16, 0x10 | 1);
			}
			graphics.setClip(0, 0, 128, 128);
			drawSoftKeys();
			if (isConfirmPressed()) {

				// introSkipped is cleared so the chosen stage plays from its start.
				currentStage = chooseLevel;
				introSkipped = false;
				if (fullVersion) {
					setScene(0);
				} else {
					setScene(16);
				}
			}
			if (isCancelPressed()) {
				setPauseState(0);
			}
		}

	}

	/**
	 * First draws every alive, active sprite except kind 4 relative to the camera, then advances
	 * the animation of every sprite, drawn or not.
	 */
	public void drawSprites() { // 渲染精灵
		Sprite.unusedCount = 0;
		int i = 0;
		while (true) {
			if (i >= Sprite.spriteCount) {
				i = 0;
				while (true) {
					if (i >= Sprite.spriteCount) {
						return;
					}
					Sprite.sprites[i].advanceFrame();
					++i;
				}
			}
			Sprite sprite = Sprite.sprites[i];
			if (sprite.alive && sprite.active && sprite.kind != 4) {
				sprite.draw(graphics, cameraX, cameraY);
			}
			++i;
		}
	}

	public void drawHud() { // 绘制界面信息
		// Three counters in the bottom bar start at x 23, 65 and 107, each two 9 px digits wide.
		int countY = 118;
		int countX = 23;
		int countGap = 42;

		graphics.drawImage(uiBottomImage, 0, 128 - uiBottomImage.getHeight(), 0);
		// When counterA is past the stage's goalA value, the excess is drawn after a colon
		// glyph. Otherwise the shortfall is drawn, clamped at 0. Values under 10 get a leading 0
		// so both layouts stay two digits wide.
		int leftA = Sprite.counterA - Sprite.goalA[currentStage];
		if (leftA > 0) {
			drawDigits(graphics, countX - 5, countY, colonChars);
			if (leftA < 10) {
				drawNumber(graphics, countX - 5 + 9, countY, 0);
				drawNumber(graphics, countX - 5 + 9 + 9, countY, leftA);
			} else {
				drawNumber(graphics, countX - 5 + 9 + 9 - 9, countY, leftA);
			}
		} else {
			leftA = Sprite.goalA[currentStage] - Sprite.counterA;
			if (leftA < 0) {
				leftA = 0;
			}
			if (leftA < 10) {
				drawNumber(graphics, countX, countY, 0);
				drawNumber(graphics, countX + 9, countY, leftA);
			} else {
				drawNumber(graphics, countX, countY, leftA);
			}
		}

		// Counters B and C show only the shortfall, clamped at 0. Example: leftB 7 draws "0" at x
		// 65 and "7" at x 74.
		int leftB = Sprite.goalB[currentStage] - Sprite.counterB;
		if (leftB < 0) {
			leftB = 0;
		}
		if (leftB < 10) {
			drawNumber(graphics, countX + countGap, countY, 0);
			drawNumber(graphics, countX + 9 + countGap, countY, leftB);
		} else {
			drawNumber(graphics, countX + countGap, countY, leftB);
		}

		int leftC = Sprite.goalC[currentStage] - Sprite.counterC;
		if (leftC < 0) {
			leftC = 0;
		}
		if (leftC < 10) {
			drawNumber(graphics, countX + countGap + countGap, countY, 0);
			drawNumber(graphics, countX + 9 + countGap + countGap, countY, leftC);
		} else {
			drawNumber(graphics, countX + countGap + countGap, countY, leftC);
		}

		graphics.setClip(0, 0, 128, 128);
		graphics.drawImage(uiTopImage, 0, 0, 0);

		int barY = 2;
		// 时间条
		int segmentMillis = stageTimeLimit * 1000 / 18;
		int segments = (int) (elapsedMillis / segmentMillis);
		// Even and odd cells use 4 and 5 px pieces, and every sixth cell leaves an extra gap: cell
		// 1 is at x 114, cell 2 at 110, cell 6 at 92 and cell 7 at 78.
		for (int l = 1; l <= segments; l++) {
			if ((l & 1) == 0) {
				drawRegion(huixinImage, 0, 0, 4, 7, 0, 128 - l / 2 * 9 - ((l - 1) / 6 + 1) * 9, barY, 0);
			} else {
				drawRegion(huixinImage, 4, 0, 5, 7, 0, 128 - l / 2 * 9 - l % 2 * 5 - (l / 6 + 1) * 9, barY, 0);
			}
		}
		// Reward sprites are drawn over the HUD, after the top bar.
		for (int l = 0; l < Sprite.rewards.length; l++) {
			Sprite reward = Sprite.rewards[l];
			if (reward.alive) {
				reward.sheet.draw(graphics, reward.posX, reward.posY, false, false, reward.frame);
			}
		}
	}

	/**
	 * One 24x25 corner cell, mirrored through the transform codes, fills every corner: 2 top-left,
	 * 0 top-right, 3 bottom-left and 1 bottom-right.
	 */
	public static void drawFrameCorners(boolean withBottom) { // 边框
		drawRegion(stageFrameImage, 0, 0, 24, 25, 2, 0, 0, 0);
		drawRegion(stageFrameImage, 0, 0, 24, 25, 0, 104, 0, 0);
		if (withBottom) {
			drawRegion(stageFrameImage, 0, 0, 24, 25, 3, 0, 103, 0);
			drawRegion(stageFrameImage, 0, 0, 24, 25, 1, 104, 103, 0);
		}
	}

	/**
	 * The digit strip holds 9x11 cells in character order from '0'. Each character gets a one-cell
	 * clip, and the strip is shifted left by its index; example: '7' at x 30 draws the strip at 30
	 * - 63 = -33. The caller's clip is restored at the end.
	 */
	public void drawDigits(Graphics graphics, int x, int y, char[] chars) { // 画数字
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int i = 0;
		while (true) {
			if (i >= chars.length) {
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
				return;
			}
			graphics.setClip(x + i * 9, y, 9, 11);
			graphics.drawImage(numberImage, x + i * 9 - (chars[i] - 48) * 9, y, 0x14);
			++i;
		}
	}

	/**
	 * Formats value in decimal and draws one cell per character.
	 */
	public void drawNumber(Graphics graphics, int x, int y, int value) { // To char[]
		this.drawDigits(graphics, x, y, Integer.toString(value).toCharArray());
	}

	public void drawResult() { // 关卡结算
		// Subtraction binds tighter than the shift, so this is (128 - height) / 2.
		int y = 128 - carteImage.getHeight() >> 1;
		int faceW = 37;
		// Text starts so that four 18 px lines are centered on the card.
		int y2 = y + (carteImage.getHeight() - 2 * 4 * 9) / 2;
		graphics.drawImage(carteImage, 128 - carteImage.getWidth() >> 1, y, 0x14);

		// average is counterA averaged over the stages played so far. level becomes the first
		// levelThresholds index with average at or below it. Example: counterA 50 at stage index 4
		// gives average 10.
		// Emoticon cells are 37 px wide, one per three ratings, and the rank set starts three
		// cells in.
		int average = Sprite.counterA / (currentStage + 1);
		int level = 0;
		int rank = 0;
		while (level < Sprite.levelThresholds.length && average > Sprite.levelThresholds[level]) {
			++level;
		}
		// The rank text is used only when collectedCount is at least 3 and average lies within
		// levelThresholds[3]..levelThresholds[5].
		if (Sprite.collectedCount >= 3 && average >= Sprite.levelThresholds[3] && average <= Sprite.levelThresholds[5]) {
			while (rank < Sprite.rankThresholds.length && Sprite.collectedCount > Sprite.rankThresholds[rank]) {
				++rank;
			}

			wrapText(Sprite.rankTexts[rank], 70);
			// Rank faces start at cell 3, one cell per three ranks; example: rank 4 takes x 111 +
			// 37 = 148.
			drawRegion(emoticonImage, 3 * faceW + faceW * (rank / 3), 0, faceW, emoticonImage.getHeight(), 0,
					(128 - carteImage.getWidth()) / 2 - faceW / 2, y - emoticonImage.getHeight() / 2, 0);
		} else {

			wrapText(Sprite.levelTexts[level], 70);
			drawRegion(emoticonImage, faceW * (level / 3), 0, faceW, emoticonImage.getHeight(), 0,
					(128 - carteImage.getWidth()) / 2 - faceW / 2, y - emoticonImage.getHeight() / 2, 0);
		}
		// Lines are 18 px apart; outlined pink-on-black text is used for readability on the card.
		for (int i = 0; i < textLines.length; i++)
			drawOutlinedText(graphics, textLines[i], 0, 0xFEC6DA, 64, y2 + i * 2 * 9, 0x10 | 1);

		// stageState is reset before nextLevel so the next scene starts from its entry state.
		if (isConfirmPressed()) {
			stageState = -1;
			nextLevel();
		}
	}

	/**
	 * Yes/no card over the current frame; the soft-key hints sit just below the card.
	 */
	public void drawReplayConfirm() { // 重玩本关确认
		int y = 128 - carteImage.getHeight() >> 1;
		int cardH = carteImage.getHeight();
		int x = 128 - carteImage.getWidth() >> 1;
		int dx = carteImage.getWidth() - 17;

		graphics.drawImage(carteImage, x, y, 0x14);

		drawOutlinedText(graphics, "重玩本关？", 0, 0xFEC6DA, 64, (128 - textFont.getHeight()) / 2, 0x10 | 1);
		// The hint cells trade sides with swapSoftKeys so that they match isConfirmPressed and
		// isCancelPressed.
		if (swapSoftKeys) {
			drawRegion(confirmImage, 0, 0, 17, 14, 0, x + dx, y + cardH, 0);
			drawRegion(confirmImage, 17, 0, 17, 14, 0, x, y + cardH, 0);
		} else {
			drawRegion(confirmImage, 17, 0, 17, 14, 0, x + dx, y + cardH, 0);
			drawRegion(confirmImage, 0, 0, 17, 14, 0, x, y + cardH, 0);
		}

		if (isConfirmPressed()) {
			// setScene(3) clears levelStarted, and Sprite.resetGame restarts the round with the
			// looping track 0.
			setScene(3);
			playMusic(0);
			Sprite.resetGame();
		} else if (isCancelPressed()) {
			setScene(2);
		}

	}

	/**
	 * A load failure is ignored, leaving tongguanImage null.
	 */
	public static void loadClearImage() { // 通关图片
		try {
			tongguanImage = Image.createImage("/tongguan1.png");
		} catch (Exception ex) {
		}
	}

	public static void unloadClearImage() {
		tongguanImage = null;
	}

	/**
	 * Tick 1, the first frame after nextLevel switches here, loads the image and starts the timer;
	 * later frames draw it.
	 */
	public void drawGameClear() {
		if (sceneTick == 1) {
			loadClearImage();
			stageState = 0;
			stageTimer = System.currentTimeMillis();
		} else {
			graphics.setColor(14844064);
			graphics.fillRect(0, 0, 128, 128);
			drawFrameCorners(true);
			graphics.drawImage(tongguanImage, 0, 0, 0);
			// Leaving needs key mask 256 and at least 3 s on screen, so a held key cannot skip the
			// image at once.
			if (isPressed(256) && System.currentTimeMillis() - stageTimer > 3000L) {
				unloadClearImage();
				setScene(2);
			}
		}
	}

	/**
	 * Offer screen shown before a stage while fullVersion is false.
	 */
	public void drawPurchase() {
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, 128, 128);
		graphics.setColor(0x000000);
		graphics.fillRect(1, 1, 126, 126);

		int dh = 5;

		String[] s = { "正版游戏只收费", "一次，只需2元", "便可和美少女亲", "密接触。" };
		drawCenteredText(graphics, s[0], 64, dh + 5, 0x10 | 1);
		drawCenteredText(graphics, s[1], 64, dh + 20 + 5, 0x10 | 1);
		drawCenteredText(graphics, s[2], 64, dh + 20 + 20 + 5, 0x10 | 1);
		drawCenteredText(graphics, s[3], 64, dh + 20 + 20 + 20 + 5, 0x10 | 1);
		drawCenteredText(graphics, "是否继续？", 64, dh + 20 + 20 + 20 + 20 + 5, 0x10 | 1);
		if (swapSoftKeys) {
			drawRegion(confirmImage, 0, 0, 17, 14, 0, 128 - 17, 128 - 15, 0);
			drawRegion(confirmImage, 17, 0, 17, 14, 0, 0, 128 - 15, 0);
		} else {
			drawRegion(confirmImage, 17, 0, 17, 14, 0, 128 - 17, 128 - 15, 0);
			drawRegion(confirmImage, 0, 0, 17, 14, 0, 0, 128 - 15, 0);
		}
		if (isConfirmPressed()) {
			// Only a true result from ActivationCheck.verify unlocks; it is saved at once and the
			// stage loads. Otherwise the main menu returns.
			if (ActivationCheck.verify(channelId, priceLevel)) {
				fullVersion = true;
				saveProgress(false);
				setScene(0);
			} else {
				setScene(1);
				setPauseState(0);
			}
		} else if (isCancelPressed()) {
			setScene(1);
			setPauseState(0);
		}
	}

	private static synchronized void updateKeys() { // 计算本帧新按下的键
		// pressedKeys holds only keys that went down since the previous frame: set in heldKeys
		// (latest key events) but not in lastKeys (last frame's snapshot). isPressed therefore
		// fires once per press, even while the key stays held.
		pressedKeys = ~lastKeys & heldKeys;
		lastKeys = heldKeys;
	}

	/**
	 * Applies releases that keyReleased deferred, after this frame has seen the key in
	 * pressedKeys, so a press released between two frames still registers once.
	 */
	private static synchronized void clearReleasedKeys() {
		heldKeys &= ~releasedKeys;
		releasedKeys = 0;
	}

	public void keyPressed(int keyCode) {
		synchronized (GameScreen.class) {
			heldKeys |= keyCodeToMask(keyCode);
		}
	}

	/**
	 * If the last frame saw the key, it is released at once. Otherwise the press has not been seen
	 * yet, so the release waits for clearReleasedKeys.
	 */
	public void keyReleased(int keyCode) {
		synchronized (GameScreen.class) {
			if ((lastKeys & keyCodeToMask(keyCode)) != 0) {
				heldKeys &= ~keyCodeToMask(keyCode);
			} else {
				releasedKeys |= keyCodeToMask(keyCode);
			}
		}
	}

	/**
	 * isHeld reflects the latest events, while isPressed reflects this frame's new presses only.
	 */
	public static boolean isHeld(int mask) {
		return (heldKeys & mask) != 0;
	}

	public static boolean isPressed(int mask) {
		return (pressedKeys & mask) != 0;
	}

	public static boolean anyKeyHeld() {
		return heldKeys != 0;
	}

	/**
	 * 0xfff covers every mask up to 2048, which is all keys except the two soft-key masks 4096 and
	 * 8192.
	 */
	public static boolean isAnyActionPressed() {
		return isPressed(0xfff);
	}

	/**
	 * True on the first frame of a press and for as long as the key is held.
	 */
	public static boolean isLeftPressed() {
		return isPressed(64) || isHeld(64);
	}

	public static boolean isRightPressed() {
		return isPressed(4) || isHeld(4);
	}

	/**
	 * Digit codes 48 to 57 and codes 35 and 42 are the MIDP key-number, pound and star codes. Each
	 * negative code shares its mask with a digit key, except -6 and -7, which get masks 4096 and
	 * 8192; unknown codes give 0 and are ignored.
	 */
	private static int keyCodeToMask(int keyCode) {
		switch (keyCode) {
		case -1:
		case 50:
			return 1;
		case 35:
			return 512;
		case 48:
			return 1024;
		case 49:
			return 128;
		case 51:
			return 2;
		case 52:
		case -3:
			return 64;
		case 53:
		case -5:
			return 256;
		case 54:
		case -4:
			return 4;
		case 56:
		case -2:
			return 16;
		case 55:
			return 32;
		case 42:
			return 2048;
		case 57:
			return 8;
		case -6:
			return 4096;

		case (-7):
			return 8192;
		}
		return 0;
	}

	public static boolean isCancelPressed() { // RSK
		if (swapSoftKeys) {
			return isPressed(4096);
		}
		return isPressed(8192);
	}

	/**
	 * Mask 256 (key 5 or code -5) also confirms, whichever way the soft keys are set.
	 */
	public static boolean isConfirmPressed() { // LSK
		int mask;
		if (swapSoftKeys) {
			mask = 8192;
		} else {
			mask = 4096;
		}
		return isPressed(mask | 256);
	}

	/**
	 * Fills the 47 px gauge upward by step/steps. Example: step 3 of 7 gives w = 141 / 7 = 20 and
	 * y = 27, so the bottom 20 rows of the filled cell show.
	 */
	public static void drawLoading(int step, int steps) {
		// Loaded on first use and set to null again by the last step of each loader.
		if (guoguanImage == null) {
			try {
				guoguanImage = Image.createImage("/guoguan.png");
			} catch (IOException e) {
			}
		}
		// The four frame corners, drawn as drawFrameCorners(true) draws them.
		drawRegion(stageFrameImage, 0, 0, 24, 25, 2, 0, 0, 0);
		drawRegion(stageFrameImage, 0, 0, 24, 25, 0, 104, 0, 0);
		drawRegion(stageFrameImage, 0, 0, 24, 25, 3, 0, 103, 0);
		drawRegion(stageFrameImage, 0, 0, 24, 25, 1, 104, 103, 0);
		drawRegion(guoguanImage, 0, 0, 47, 47, 0, 40, 40, 0);
		int y = 47 - step * 47 / steps;
		int w = step * 47 / steps;
		drawRegion(guoguanImage, 47, y, 47, w, 0, 40, 40 + y, 0);

		graphics.setColor(16777215);
		graphics.drawString("载入中...", 64, 97, 0x10 | 1);
	}

	/**
	 * Loads one step per frame, tick being the scene tick, so the gauge redraws between steps.
	 * Order matters: tick 0 reads the index that tick 2 uses to seek, ticks 2 to 4 read
	 * consecutive sections from one stream, and tick 5 closes it. Tick 7 or later builds the tile
	 * images and moves to scene 8, so that branch runs once. A failing step is only printed, and
	 * the next tick still runs.
	 */
	private static void loadStage(int stage, int tick) {
		// The gauge is drawn before the step runs, so it shows tick of 7 while that step works.
		drawLoading(tick, 7);
		try {
			switch (tick) {
			case 0:
				loadResourceIndex();
				return;
			case 1:
				unloadMenuImages();
				return;
			case 2:
				releaseAll();
				if (levelStream == null) {
					levelStream = new DataInputStream(
							levelResourcePath.getClass().getResourceAsStream(levelResourcePath));
					// Positions the new stream at the map section: a fixed 18-byte lead, then
					// resourceOffsets[0].
					levelStream.skip(18L);
					levelStream.skip(resourceOffsets[0]);
				}
				// Reads entry 0 and then skips to the end of the section, which leaves the stream
				// at the sprite data for tick 3.
				loadMap(levelStream, 0);
				return;
			case 3:
				loadSpriteData(levelStream, 0);
				return;
			case 4:
				loadSpriteSheets(levelStream);
				return;
			case 5:
				levelStream.close();
				levelStream = null;
				Thread.sleep(200);
				return;
			case 6:
				bgImage = Image.createImage("/bg.png");
				numberImage = Image.createImage("/number.png");
				uiTopImage = Image.createImage("/uishang.png");
				uiBottomImage = Image.createImage("/uixia.png");
				stageNumberImage = Image.createImage("/guankashuzi.png");
				carteImage = Image.createImage("/carte.png");
				carte1Image = Image.createImage("/carte1.png");
				emoticonImage = Image.createImage("/biaoqing.png");
				return;
			default:
				guoguanImage = null;
				// Eleven layout slots, one tile row each.
				tileImages = new Image[11][];
				int i4 = 0;
				while (true) {
					if (i4 >= tileImages.length) {
						setupSprites();
						playMusic(0);
						setScene(8);
						return;
					}
					// One extra entry holds the slot's default image; slotOccupancy points at it,
					// so drawLayers shows the default until it is changed.
					tileImages[i4] = new Image[Sprite.patternTable[currentStage][i4].length + 1];
					if (Sprite.slotValues[i4] != -1) {
						tileImages[i4][tileImages[i4].length - 1] = Image
								.createImage("/" + Sprite.slotValues[i4] + ".png");
						Sprite.slotOccupancy[i4] = tileImages[i4].length - 1;
					}
					for (int i5 = 0; i5 < tileImages[i4].length - 1; i5++) {
						// A pattern equal to the default reuses the Image already loaded instead
						// of decoding the same file again.
						if (Sprite.patternTable[currentStage][i4][i5] == Sprite.slotValues[i4]) {
							tileImages[i4][i5] = tileImages[i4][tileImages[i4].length - 1];
						} else {
							tileImages[i4][i5] = Image
									.createImage("/" + Sprite.patternTable[currentStage][i4][i5] + ".png");
						}
					}
					i4++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs SpriteSheet.sheets from loadStage tick 4, because each sprite takes the sheet at its
	 * kind index.
	 */
	public static void setupSprites() {
		Sprite.initSprites();
		for (int i = 0; i < Sprite.spriteCount; i++) {
			Sprite sprite = Sprite.sprites[i];
			sprite.sheet = SpriteSheet.sheets[sprite.kind];
			sprite.setAnimation(sprite.animation, false);
			sprite.advanceFrame();
		}
		Sprite.startRound();
	}

	/**
	 * File head: an unsigned short count and that many int section offsets, then an unsigned short
	 * string count and that many ints, which are skipped, then that many UTF strings. stringTable
	 * entries 10 and 12 feed the help and scrolling pages.
	 */
	private static void loadResourceIndex() {
		try {
			DataInputStream dataInputStream = new DataInputStream(
					levelResourcePath.getClass().getResourceAsStream(levelResourcePath));
			int readUnsignedShort = dataInputStream.readUnsignedShort();
			resourceOffsets = new int[readUnsignedShort];
			for (int i = 0; i < readUnsignedShort; i++) {
				resourceOffsets[i] = dataInputStream.readInt();
			}
			int readUnsignedShort2 = dataInputStream.readUnsignedShort();
			dataInputStream.skipBytes(readUnsignedShort2 * 4);
			stringTable = new String[readUnsignedShort2];
			for (int i2 = 0; i2 < readUnsignedShort2; i2++) {
				stringTable[i2] = dataInputStream.readUTF();
			}
			dataInputStream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Section layout: an unsigned short n and n int end offsets, then the entries. Entry i starts
	 * at offset iArr[i - 1] (0 for i = 0). An entry holds a layer byte, width and height shorts,
	 * two flag bytes, width * height tile shorts, then width * height attribute bytes.
	 */
	private static void loadMap(DataInputStream dataInputStream, int i) throws Exception {
		int readUnsignedShort = dataInputStream.readUnsignedShort();
		int[] iArr = new int[readUnsignedShort];
		for (int i2 = 0; i2 < readUnsignedShort; i2++) {
			iArr[i2] = dataInputStream.readInt();
		}
		if (i > 0) {
			dataInputStream.skip((long) iArr[i - 1]);
		}
		mapLayers = dataInputStream.readUnsignedByte();
		mapWidth = dataInputStream.readUnsignedShort();
		mapHeight = dataInputStream.readUnsignedShort();
		mapFlagsB = dataInputStream.readUnsignedByte();
		mapFlagsC = dataInputStream.readUnsignedByte();
		mapTiles = new short[mapWidth * mapHeight];
		for (int i2 = 0; i2 < mapTiles.length; i2++) {
			mapTiles[i2] = dataInputStream.readShort();
		}
		mapAttrs = new byte[mapWidth * mapHeight];
		for (int i3 = 0; i3 < mapTiles.length; i3++) {
			mapAttrs[i3] = dataInputStream.readByte();
		}
		// Skips past the remaining entries, iArr[n - 1] - iArr[i] bytes, so the stream ends at the
		// start of the next section whatever entry was read.
		if (i < readUnsignedShort - 1) {
			dataInputStream.skip((long) (iArr[readUnsignedShort - 1] - iArr[i]));
		}
	}

	/**
	 * Same section layout as loadMap; the entry is parsed by Sprite.loadSprites.
	 */
	private static void loadSpriteData(DataInputStream dataInputStream, int i) throws Exception {
		int readUnsignedShort = dataInputStream.readUnsignedShort();
		int[] iArr = new int[readUnsignedShort];
		for (int i2 = 0; i2 < readUnsignedShort; i2++) {
			iArr[i2] = dataInputStream.readInt();
		}
		if (i > 0) {
			dataInputStream.skip((long) iArr[i - 1]);
		}
		// Sheet slots are marked unused before the sprites are read; sheetIndex must already
		// exist, and prepareSpriteSheets creates it during menu loading.
		for (int i3 = 0; i3 < SpriteSheet.sheetIndex.length; i3++) {
			SpriteSheet.sheetIndex[i3] = -1;
		}
		Sprite.loadSprites(dataInputStream);
		if (i < readUnsignedShort - 1) {
			dataInputStream.skip((long) (iArr[readUnsignedShort - 1] - iArr[i]));
		}
	}

	/**
	 * Reads an unsigned short count, then each sheet in turn from the same stream; free memory is
	 * printed after each.
	 */
	private static void loadSpriteSheets(DataInputStream dataInputStream) throws Exception {
		int readUnsignedShort = dataInputStream.readUnsignedShort();
		SpriteSheet.sheets = new SpriteSheet[readUnsignedShort];
		for (int i = 0; i < readUnsignedShort; i++) {
			SpriteSheet.sheets[i] = new SpriteSheet();
			SpriteSheet.sheets[i].id = i;
			SpriteSheet.sheets[i].load(dataInputStream);
			System.out.println(Runtime.getRuntime().freeMemory());
		}
	}

	/**
	 * Counts sheets in section 2 and allocates sheetIndex, all set to -1, plus an empty sheets
	 * array, before any stage loads. The skip counts from just after the offset table.
	 */
	private static void prepareSpriteSheets() throws Exception {
		DataInputStream dataInputStream = new DataInputStream(
				levelResourcePath.getClass().getResourceAsStream(levelResourcePath));
		int readUnsignedShort = dataInputStream.readUnsignedShort();
		resourceOffsets = new int[readUnsignedShort];
		for (int i = 0; i < readUnsignedShort; i++) {
			resourceOffsets[i] = dataInputStream.readInt();
		}
		dataInputStream.skip((long) resourceOffsets[2]);
		int readUnsignedShort2 = dataInputStream.readUnsignedShort();
		SpriteSheet.sheetIndex = new int[readUnsignedShort2];
		for (int i2 = 0; i2 < readUnsignedShort2; i2++) {
			SpriteSheet.sheetIndex[i2] = -1;
		}
		SpriteSheet.sheets = new SpriteSheet[readUnsignedShort2];
		dataInputStream.close();
	}

	/**
	 * Drops stage images, tile rows and text, and empties the sheet arrays while keeping their
	 * length. The slots are reset to -1 so drawLayers draws nothing until loadStage rebuilds them.
	 */
	public static void releaseAll() {
		bgImage = null;
		numberImage = null;
		uiTopImage = null;
		uiBottomImage = null;
		if (tileImages != null) {
			for (int i = 0; i < tileImages.length; i++) {
				for (int j = 0; j < tileImages[i].length; j++) {
					tileImages[i][j] = null;
				}
				tileImages[i] = null;
			}
			tileImages = null;
		}
		for (int i2 = 0; i2 < Sprite.slotOccupancy.length; i2++) {
			Sprite.slotOccupancy[i2] = -1;
		}
		stageNumberImage = null;
		carteImage = null;
		carte1Image = null;
		emoticonImage = null;
		if (textLines != null) {
			for (int i3 = 0; i3 < textLines.length; i3++) {
				textLines[i3] = null;
			}
			textLines = null;
		}
		if (SpriteSheet.sheetIndex != null) {
			for (int i4 = 0; i4 < SpriteSheet.sheetIndex.length; i4++) {
				SpriteSheet.sheetIndex[i4] = -1;
			}
		}
		if (SpriteSheet.sheetImages != null) {
			for (int i5 = 0; i5 < SpriteSheet.sheetImages.length; i5++) {
				SpriteSheet.sheetImages[i5] = null;
			}
		}
		if (SpriteSheet.sheets != null) {
			for (int i6 = 0; i6 < SpriteSheet.sheets.length; i6++) {
				SpriteSheet.sheets[i6] = null;
			}
		}
		releaseCache();
	}

	public void drawBackground() {
		graphics.drawImage(bgImage, 0, 0, 0x14);
		this.drawLayers();
		this.drawBossFlash();
	}

	/**
	 * Goes from the last slot down, so lower-numbered slots are drawn on top; slots at -1 are
	 * skipped, and layoutTable gives the position for each slot's default value.
	 */
	public void drawLayers() {
		int i = Sprite.slotOccupancy.length - 1;
		while (i >= 0) {
			if (Sprite.slotOccupancy[i] != -1) {
				graphics.drawImage(tileImages[i][Sprite.slotOccupancy[i]],
						Sprite.layoutTable[Sprite.slotValues[i]][0], Sprite.layoutTable[Sprite.slotValues[i]][1], 0);
			}
			--i;
		}
	}

	/**
	 * Every sixth frame while the boss is active, draws the image chosen by boss.params, at the
	 * position layoutTable gives for that pattern.
	 */
	public void drawBossFlash() {
		if (Sprite.boss.active && sceneTick % 6 == 0) {
			graphics.drawImage(tileImages[Sprite.boss.params[0]][Sprite.boss.params[1]],
					Sprite.layoutTable[Sprite.patternTable[currentStage][Sprite.boss.params[0]][Sprite.boss.params[1]]][0],
					Sprite.layoutTable[Sprite.patternTable[currentStage][Sprite.boss.params[0]][Sprite.boss.params[1]]][1],
					0);
		}
	}

	/**
	 * Both bounds are inclusive, and reversed bounds are swapped first. Example: (5, 3) becomes
	 * (3, 5) and returns nextInt's absolute value % 3 + 3, so 3 to 5.
	 */
	public static int randomBetween(int min, int max) {
		if (max == min) {
			return min;
		}
		if (max < min) {
			int tmp = min;
			min = max;
			max = tmp;
		}
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	/**
	 * confirmImage, stageFrameImage and huixinImage are loaded once and never released, because
	 * menus, loaders and the HUD all use them. Failures are ignored.
	 */
	public static void loadLogoImages() {
		try {
			yidongImage = Image.createImage("/yidong.png");
			boxImage = Image.createImage("/box.png");
			logoImage = Image.createImage("/logo.png");
			if (confirmImage == null) {
				confirmImage = Image.createImage("/confirm.png");
			}
			if (stageFrameImage == null) {
				stageFrameImage = Image.createImage("/guankatu.png");
			}
			if (huixinImage == null) {
				huixinImage = Image.createImage("/huixin.png");
			}
		} catch (Exception exception) {
		}
	}

	public static void unloadLogoImages() {
		yidongImage = null;
		logoImage = null;
	}

	/**
	 * Tick 0 is the very first frame (sceneTick starts at 0) and loads the images. Ticks 1 to 59
	 * show the logo centered, which is about 4.8 s at 80 ms per frame, and tick 60 moves to the
	 * sound prompt.
	 */
	public static void drawLogo() {
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, 128, 128);

		if (sceneTick == 0) {
			loadLogoImages();
		} else {
			Image img;
			if (sceneTick < 20) {
				img = logoImage;
			} else {
				img = logoImage;
			}
			if (sceneTick < 20 * 3) {
				graphics.drawImage(img, (128 - img.getWidth()) / 2, (128 - img.getHeight()) / 2, 0x10 | 4);
			} else {
				unloadLogoImages();
				setScene(6);
			}
		}
	}

	/**
	 * Either answer sets soundOn and moves to menu loading, so the choice applies before any track
	 * is requested.
	 */
	public static void drawSoundPrompt() {
		graphics.setColor(14844064);
		graphics.fillRect(0, 0, 128, 128);
		drawFrameCorners(false);

		graphics.setColor(0xffffff);
		String ms = "是否开启音乐？";

		drawCenteredText(graphics, ms, 64, 64, 0x10 | 1);

		drawSoftKeys();
		if (isConfirmPressed()) {
			soundOn = true;
			setScene(2);
		} else if (isCancelPressed()) {
			soundOn = false;
			setScene(2);
		}
	}

	/**
	 * Fixed text colors: a pink main color with a black outline.
	 */
	public static void drawCenteredText(Graphics g, String text, int cx, int y, int anchor) {
		drawOutlinedText(g, text, 0xEFBBEB, 0, cx, y, anchor);
	}

	/**
	 * The four diagonal copies in outlineColor form a one-pixel outline, and the main copy is
	 * drawn last so it stays on top. Null or empty text draws nothing.
	 */
	public static void drawOutlinedText(Graphics g, String text, int mainColor, int outlineColor, int cx, int y,
			int anchor) {
		if (text == null || text.equals("")) {
			return;
		}
		// 描边
		g.setColor(outlineColor);
		g.drawString(text, cx - 1, y - 1, anchor);
		g.drawString(text, cx - 1, y + 1, anchor);
		g.drawString(text, cx + 1, y - 1, anchor);
		g.drawString(text, cx + 1, y + 1, anchor);
		// 正文
		g.setColor(mainColor);
		g.drawString(text, cx, y, anchor);

	}

	/**
	 * The hints sit at the bottom corners and trade sides with swapSoftKeys.
	 */
	public static void drawSoftKeys() {
		if (swapSoftKeys) {
			drawRegion(confirmImage, 0, 0, 17, 14, 0, 128 - 17, 128 - 14, 0);
			drawRegion(confirmImage, 17, 0, 17, 14, 0, 0, 128 - 14, 0);
		} else {
			drawRegion(confirmImage, 17, 0, 17, 14, 0, 128 - 17, 128 - 14, 0);
			drawRegion(confirmImage, 0, 0, 17, 14, 0, 0, 128 - 14, 0);
		}
	}

	/**
	 * Writes a single record to the "temp" store: a byte for currentLevel, ten ints of levelScores
	 * and a boolean for fullVersion, 42 bytes in all. Passing true resets currentStage first,
	 * though currentStage itself is not stored.
	 */
	public static void saveProgress(boolean bl) { // 保存
		if (bl) {
			currentStage = 0;
		}
		try {
			RecordStore recordStore;

			String s = "temp";
			recordStore = RecordStore.openRecordStore(s, true);
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(ba);
			// 关卡
			dos.writeByte(currentLevel);
			// 分数
			for (int i = 0; i < levelScores.length; i++) {
				dos.writeInt(levelScores[i]);
			}
			// 是否正式版
			dos.writeBoolean(fullVersion);
			dos.flush();
			byte[] data = ba.toByteArray();
			// Adding a record when the store is empty makes record id 1 exist, so the setRecord
			// after it always has a target.
			if (recordStore.getNumRecords() < 1) {
				recordStore.addRecord(data, 0, data.length);
			}
			recordStore.setRecord(1, data, 0, data.length);
			recordStore.closeRecordStore();
			dos.close();
			ba.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the layout saveProgress writes. Opening with create true makes a missing store an
	 * empty one, which leaves every value as it was.
	 */
	public static void loadProgress() { // 读取
		try {
			RecordStore recordStore;

			String s = "temp";
			recordStore = RecordStore.openRecordStore(s, true);

			if (recordStore.getNumRecords() > 0) {
				ByteArrayInputStream bin = new ByteArrayInputStream(recordStore.getRecord(1));
				DataInputStream dis = new DataInputStream(bin);
				currentLevel = dis.readByte();
				for (int i = 0; i < levelScores.length; i++) {
					levelScores[i] = dis.readInt();
				}
				fullVersion = dis.readBoolean();
				dis.close();
				bin.close();
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * False when the store has no record. Otherwise it loads the record and returns whether
	 * currentStage is nonzero.
	 */
	public static boolean hasSavedProgress() { // 是否有保存游戏
		boolean bl = false;
		try {
			RecordStore recordStore = null;
			String recordStoreName = "temp";
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			if (recordStore.getNumRecords() < 1) {
				bl = false;
				recordStore.closeRecordStore();
			} else {
				recordStore.closeRecordStore();
				loadProgress();
				if (currentStage == 0) {
					bl = false;
				} else {
					bl = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bl;
	}

	/**
	 * Seven steps, one per frame: tick 1 reads the index, tick 2 frees stage assets, tick 5 loads
	 * menu images and tick 6 prepares the sheet arrays. Tick 7 or later stops music and opens the
	 * main menu, and it runs once because setScene leaves this scene.
	 */
	public static void loadMenu(int n) {
		drawLoading(n, 7);
		try {
			switch (n) {
			case 0:
			case 3:
			case 4:
				break;
			case 1:
				loadResourceIndex();
				break;
			case 2:
				releaseAll();
				break;
			case 5:
				loadMenuImages();
				break;
			case 6:
				prepareSpriteSheets();
				break;
			default:
				guoguanImage = null;
				stopMusic();
				setScene(1);
				setPauseState(0);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * "/s.bin" holds an int count and that many int offsets, followed by the sound data. Only the
	 * first track, offsets[1] - offsets[0] bytes long, is read into a player, which is realized
	 * and prefetched so that starting it later is quick.
	 */
	private static void loadSounds() { // 加载音乐
		try {
			DataInputStream dataInputStream = new DataInputStream(
					"/s.bin".getClass().getResourceAsStream("/s.bin"));
			int readInt = dataInputStream.readInt();
			int[] offsets = new int[readInt];
			for (int i = 0; i < readInt; i++) {
				offsets[i] = dataInputStream.readInt();
			}
			players = new Player[1];

			for (int i2 = 0; i2 < 1; i2++) {
				byte[] bArr = new byte[(offsets[i2 + 1] - offsets[i2])];
				dataInputStream.readFully(bArr);
				InputStream inputStream = new ByteArrayInputStream(bArr);
				players[i2] = Manager.createPlayer(inputStream, soundTypes[i2]);
				players[i2].realize();
				players[i2].prefetch();
				inputStream.close();
			}
			dataInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void releaseCache() {
	}

	/**
	 * With sound off or n of -1, only the request is recorded, for showNotify or the pause menu to
	 * replay later.
	 */
	public static void playMusic(int n) {

		if (soundOn && n != -1) {
			// State 400 is Player.STARTED, so a request for the track already playing changes
			// nothing.
			if (currentMusic == n && players[n].getState() == 400) {
				// 正在播放
				return;
			}
			try {
				if (currentMusic != n) {
					stopMusic();
				}
				currentMusic = n;
				if (n == 0) {
					// 循环播放
					players[currentMusic].setLoopCount(-1);
				} else {
					// 只播一次
					players[currentMusic].setLoopCount(1);
				}
				players[currentMusic].start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			currentMusic = n;
		}

	}

	/**
	 * Keeps currentMusic so the same track can be restarted later; failures from the player are
	 * ignored.
	 */
	public static void stopMusic() { // 停止音乐
		if (currentMusic == -1) {
			return;
		}
		try {
			players[currentMusic].stop();
		} catch (Exception exception2) {
		}
	}

	/**
	 * First counts the lines, then fills textLines. A line breaks at '|' or '\n', which are
	 * consumed, or once its width reaches step. Example: with 12 px characters and step 108, nine
	 * characters give 108, so each line holds nine. A trailing delimiter counts one more line that
	 * stays null, which is why readers check for null.
	 */
	public static void wrapText(String text, int step) {
		int start = 0;
		int c = 0;
		String str = text;
		int num = 1;
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == '|' || str.charAt(i) == '\n' || c >= step) {
				num++;
				c = 0;
			}
			c += textFont.charWidth(str.charAt(i));
		}

		textLines = new String[num];
		int line = 0;
		int pos = 0;
		c = 0;
		while (pos < str.length()) {
			// The width is checked before each character is added, so the character that reaches
			// step stays on the current line, as in the counting pass.
			while (pos < str.length() && str.charAt(pos) != '|' && str.charAt(pos) != '\n' && c < step) {
				c += textFont.charWidth(str.charAt(pos));
				pos++;
			}
			textLines[line] = str.substring(start, pos);
			line++;
			c = 0;
			if (pos < str.length() && (str.charAt(pos) == '|' || str.charAt(pos) == '\n')) {
				pos++;
			}
			start = pos;
		}
	}

	/**
	 * Grows with animStep: the base corners move inward by 8 * animStep and down or up by 4 *
	 * animStep, while each apex moves toward the screen by 8 * animStep. At 16 both triangles
	 * collapse to the line x = 64, and at 0 they cover the screen.
	 */
	public void drawTransition() { // 过场三角形
		int out = 8 * animStep;
		int in = 4 * animStep;
		graphics.setColor(0xe280a0);
		graphics.setClip(0, 0, 128, 128);
		directGraphics.fillTriangle(triLeft[0] + out, triLeft[1] + in, triLeft[2] - out, triLeft[3] + in,
				triLeft[4], triLeft[5] - out, 0xffe280a0);
		directGraphics.fillTriangle(triRight[0] + out, triRight[1] - in, triRight[2] - out, triRight[3] - in,
				triRight[4], triRight[5] + out, 0xffe280a0);
	}

}
