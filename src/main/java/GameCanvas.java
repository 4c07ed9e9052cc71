/*
 * Runs a 128x149 game screen as a scene machine. A thread repaints about every 80 ms, and each
 * paint samples key edges, runs the routine for the current scene, then counts the frame and
 * applies late key releases. Loader scenes spread their work over several paints, using sceneFrame
 * as the step number, so stage data is read from a packed resource in a fixed order before the
 * intro starts. Nearly all state is static and shared with Sprite and SpriteSheet, and scenes
 * change through setScene, which resets per-scene counters. Progress is kept in one record-store
 * record, and music uses two players built from a packed sound resource.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
	public static String code = "52940200505209";
	/**
	 * The MIDlet given to the constructor, used for platformRequest on the exit prompt.
	 */
	public static MIDlet midlet;
	/**
	 * Set in the constructor to the canvas being built.
	 */
	public static GameCanvas current;
	public static String gameId = "60300";
	/**
	 * Passed with gameId to ActivationCheck.verify on the warning screen.
	 */
	public static int index = 8;
	/**
	 * Stored in the save record. Once true, starting a stage goes straight to the loader (scene 0)
	 * instead of the warning screen (scene 16).
	 */
	public static boolean frameSet = false;

	/**
	 * Cleared only by shutdown; the run loop then exits and destroys the app.
	 */
	private static boolean running = true;

	public static long tickCount = 0L;
	private static long stampA = 0L;
	private static long stampB = 0L;

	public static int sceneTimer = 0;
	public static long lastFrameTime = 0L;
	public static int cursorX = 0;
	public static int pauseFrames = 0;
	public static int animPhase = 0;
	public static int flagA = 0;
	/**
	 * Set by hideNotify and cleared by showNotify. While it is set, the run loop only yields.
	 */
	private static boolean paused = false;

	/**
	 * Starts at 7, the splash. Scenes handled by render: 0 stage loader, 1 menus, 2 menu loader, 3
	 * play, 6 sound prompt, 7 splash, 8 stage intro, 9 a sequence ending in nextStage, 13
	 * drawConfirm, 14 drawResult, 15 drawGameClear, 16 drawWarning.
	 */
	public static int scene = 7;
	/**
	 * The scene active before the last setScene, which the pause menu returns to. For example,
	 * pausing during play stores 3.
	 */
	public static int prevScene = 7;
	/**
	 * Set whenever play is interrupted into the pause menu, and cleared when setScene enters scene
	 * 3.
	 */
	public static boolean startPending = false;
	/**
	 * Paints since the last setScene. Because setScene is called inside render before this counter
	 * is incremented, the first paint of a scene switched that way sees 1, not 0.
	 */
	public static int sceneFrame = 0;
	/**
	 * Millisecond timestamp for the current stageState step; -1 means unset.
	 */
	public static long stateStartTime = -1L;
	public static Graphics gfx;
	/**
	 * Scroll offsets handed to each sprite draw.
	 */
	public static int offsetX = 0;
	public static int offsetY = 0;

	public static Font font;
	/**
	 * Step counter for multi-frame sequences. Its meaning depends on the scene, and -1 means the
	 * sequence has not started.
	 */
	public static int stageState = -1;
	public static long timeA = 0L;
	public static long timeB = 0L;
	public static long timeC = 0L;
	public static long timeD = 0L;
	public static long timeE = 0L;
	public static long timeF = 0L;
	public static boolean soundOn = false;
	public static long timeG = 0L;
	public static long timeH = 0L;
	public static long timeI = 0L;
	public static long timeJ = 0L;
	public static boolean flagB = false;
	/**
	 * Level duration in seconds, from Sprite.timeLimits. elapsed counts milliseconds played, and
	 * timeLeft is the whole seconds remaining.
	 */
	public static int levelTime = 0;
	public static long elapsed = 0L;
	public static long lastTick = 0L;
	public static long nowTick = 0L;
	public static int timeLeft = 0;
	public static int scoreA = 0;
	public static int scoreB = 0;
	public static int scoreC = 0;
	/**
	 * Highest unlocked stage index (0..9); the stage list offers maxStage + 1 entries.
	 */
	public static int maxStage = 0;
	/**
	 * One value per stage, indexed by worldIndex and written to the save record.
	 */
	public static int[] savedScores = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static boolean editing = false;
	public static boolean editingB = false;
	public static int menuBlink = 0;
	public static int cursor = 0;
	/**
	 * Y of the first credits line. setMenuState resets it to 119, and the credits move it up one
	 * pixel per frame.
	 */
	private static int creditY = 119;
	public static Image imgTitle;
	public static Image imgBall;
	public static Image imgArrow;
	public static Image imgFont;
	public static Image imgButtons;

	public static Image imgProp;
	public static Image imgBijou;

	/**
	 * Sub-screen of scene 1: 0 title, 1 pause, 2 exit prompt, 4 help, 5 credits, 6 stage list.
	 */
	public static int menuState = 0;
	public static String[] MENU_LABELS = { "继续游戏", "音乐", "重玩本关", "退出游戏" };
	public static int[] MENU_GAP = { 1, 1 };
	public static boolean quitFlag = false;
	public static boolean hasSaveData = true;
	/**
	 * Y of the falling ball on the title screen, grown by 8 per frame until it rests.
	 */
	public static int listOffset = 0;

	/**
	 * Line indexes of "$" markers in the wrapped help text; slot n picks the n-th icon.
	 */
	public static final int[] iconLines = new int[14];
	/**
	 * Drawn through drawDigits, so ':' (58) selects cell 58 - 48 = 10 of the digit strip, the cell
	 * after '9'.
	 */
	public char[] separatorChars = { ':' };
	public static int listTop = 0;
	public static int listSelected = 0;
	public static int[] spriteCounts = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	public static Image imgStageBanner = null;
	/**
	 * Action bits currently down, written by the key callbacks and read by isHeld.
	 */
	private static int heldKeys = 0;
	/**
	 * Bits that went down since the previous paint; valid for one frame.
	 */
	private static int pressedKeys = 0;
	/**
	 * heldKeys as seen at the previous updateInput.
	 */
	private static int lastKeys = 0;
	/**
	 * Releases deferred until the end of the frame.
	 */
	private static int releasedKeys = 0;
	/**
	 * Chooses which soft key confirms: when true, 8192 confirms and 4096 cancels.
	 */
	public static boolean yesFirst = true;
	private static String resourcePath = "/o.bin";
	/**
	 * Current stage, 0..9.
	 */
	public static int worldIndex = 0;
	private static Image imgLoading;
	/**
	 * Block offsets read from the header of the packed resource by loadStrings or
	 * prepareSpriteSheets.
	 */
	public static int[] resourceOffsets;
	/**
	 * Kept open across loader steps 2 to 4, so each step reads where the previous one stopped.
	 * Step 5 closes it.
	 */
	public static DataInputStream dataStream;
	/**
	 * All text entries from the resource. Index 11 is wrapped for help and index 12 for credits.
	 */
	public static String[] texts;
	public static int mapCols;
	public static int mapRows;
	public static int tileW;
	public static int tileH;
	public static short[] tileIds;
	/**
	 * One id and one flag per map cell, mapCols * mapRows entries each.
	 */
	public static byte[] tileFlags;
	public static int tileSetCount = 0;
	private static Random rng = new Random(System.currentTimeMillis());
	public static Image imgMove;
	public static Image imgBox;
	public static Image imgLogo;
	public static Image imgTileFrame;
	public static boolean flagC = false;
	public static Image imgBackdrop;
	/**
	 * For each layer, the image of each pattern frame, plus the layer's base image in the last
	 * slot.
	 */
	public static Image[][] frames;
	public static Image imgCarte;
	public static Image imgCarteAlt;
	public static Image imgNumbers;
	public static Image imgEmotes;
	public static Image imgTopHud;
	public static Image imgBottomHud;
	public static Image imgHuixin;
	public static Image imgDigits;
	public static boolean musicOn = true;
	/**
	 * Index of the track to play or resume; -1 means none. stopMusic leaves it unchanged, so
	 * showNotify can restart the track.
	 */
	private static int currentMusic = -1;
	private static final String[] midiTypes = { "audio/midi", "audio/midi" };
	/**
	 * One Player per track. stopMusic closes and clears an entry, and playMusic rebuilds it with
	 * loadTrack.
	 */
	private static Player[] players;

	/**
	 * Output of wrapText, shared by help, credits and results; each call replaces it.
	 */
	public static String[] stageTexts;
	/**
	 * Despite the names, each array is one triangle given as three x,y pairs. triX is (-64,0),
	 * (192,0), (64,192), and triY is (-64,128), (192,128), (64,-64).
	 */
	public int[] triX = { -64, 0, 192, 0, 64, 192 };
	public int[] triY = { -64, 128, 192, 128, 64, -64 };
	/**
	 * Opening amount for drawTriangles, from 0 to 16.
	 */
	public static int animPhaseTwo = 0;

	public GameCanvas(MIDlet midlet) {
		GameCanvas.midlet = midlet;
		// gameId is static, so this replaces the initial value for every later use, including
		// ActivationCheck.verify.
		this.gameId = "130";
		current = this;
		// The drawing code uses fixed 128x149 coordinates whatever the display size.
		setFullScreenMode(true);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Builds both music players up front.
		loadMusic();

	}

	/**
	 * About 80 ms per frame: after painting, the thread yields until the deadline. tickCount
	 * advances only while not paused. destroyApp runs on this thread once shutdown clears running.
	 */
	public void run() {
		while (running) {
			if (paused) {
				Thread.yield();
			} else {
				// The deadline is set before painting, so a slow paint shortens the wait instead
				// of adding to it.
				long deadline = System.currentTimeMillis() + 80L;
				this.repaint();
				this.serviceRepaints();
				while (System.currentTimeMillis() < deadline) {
					Thread.yield();
				}
				tickCount++;
			}
		}
		GoldSand.instance.destroyApp(true);
		GoldSand.instance = null;
	}

	private static void shutdown() {
		try {
			// Any exception while stopping music is ignored, so running is still cleared.
			stopMusic();
		} catch (Exception e1) {
		}

		running = false;
	}

	public void hideNotify() {
		paused = true;
		// A key that is down when the screen is hidden is not treated as held on return.
		heldKeys = 0;
		// Play moves to the pause menu so it does not resume by itself when the screen comes back.
		if (scene == 3) {
			setScene(1);
			setMenuState(1);
			startPending = true;
		}

		// Closes the player; showNotify reloads it from currentMusic.
		stopMusic();
	}

	public void showNotify() {
		paused = false;
		// Resumes the remembered track; playMusic rebuilds a closed player.
		playMusic(currentMusic);

	}

	/**
	 * stageState and animPhaseTwo survive only a switch to the pause menu (1) or the stage intro (8).
	 * This lets "continue" return to prevScene mid-sequence. Every other switch restarts the
	 * sequence at -1.
	 */
	public static void setScene(int next) {
		if (next == 3) {
			// Entering play clears the pending-resume flag set by the pause paths.
			startPending = false;
		}
		// Every menu shares the cursor and list position, so each scene switch starts them at 0.
		cursor = 0;
		listTop = 0;
		prevScene = scene;
		scene = next;
		sceneFrame = 0;
		pauseFrames = 0;
		animPhase = 0;
		flagA = 0;
		if (next != 1 && next != 8) {
			stageState = -1;
			animPhaseTwo = 0;
		}

	}

	public void paint(Graphics graphics) {

		render(graphics);
	}

	public void render(Graphics graphics) {
		// The static gfx lets static helpers such as drawFrame draw into this paint's Graphics. It
		// is only meaningful during render.
		gfx = graphics;
		graphics.setFont(font);

		// Must run before any scene code: isPressed reads the edges computed here, and
		// clearPressed at the end applies deferred releases.
		updateInput();
		switch (scene) {
		case 0:
			graphics.setColor(14844064);
			graphics.fillRect(0, 0, 128, 149);
			// sceneFrame is the loader step, so one step runs per paint and each step draws the
			// progress bar first.
			loadStage(worldIndex, sceneFrame);
			break;
		case 1:
			renderMenu();
			break;
		case 2:
			graphics.setColor(14844064);
			graphics.fillRect(0, 0, 128, 149);
			// The menu loader steps the same way and ends in the title menu.
			loadMenu(sceneFrame);
			break;
		case 3:
			// Order: sprites move first, then the backdrop and tiles are drawn, the timer
			// advances, sprites are drawn, and the HUD goes on top.
			update();
			drawBackground();
			updateTimer();
			drawSprites();
			drawHud();
			// 8192 is a soft key; here it pauses whatever yesFirst is. setScene(1) stores
			// prevScene 3, so continue resumes play.
			if (isPressed(8192)) {
				setScene(1);
				setMenuState(1);
				startPending = true;
			}
			break;
		case 6:
			drawSoundPrompt();
			break;
		case 7:
			drawSplashLogo();
			break;
		case 8:
			drawBackground();
			drawSprites();
			drawHud();
			drawTriangles();
			// Intro: state 0 shows the stage number for 3000 ms. State 1 then grows animPhaseTwo
			// for 16 frames before the timer starts.
			if (stageState == -1) {
				stageState = 0;
				stateStartTime = System.currentTimeMillis();
			}
			if (stageState == 0) {
				graphics.setColor(14844064);
				graphics.fillRect(0, 0, 128, 149);
				drawFrameCorners(true);
				// imgNumbers is a strip of 20x22 cells. The stage-number cell is at 20 *
				// worldIndex, for example x 60 for index 3, drawn between cells 10 and 11 (x 200
				// and 220).
				drawFrame(imgNumbers, 200, 0, 20, 22, 0, 29, 63, 0);
				drawFrame(imgNumbers, 20 * worldIndex, 0, 20, 22, 0, 54, 63, 0);
				drawFrame(imgNumbers, 220, 0, 20, 22, 0, 79, 63, 0);

				if (System.currentTimeMillis() - stateStartTime >= 3000L) {
					stageState = 1;
					stateStartTime = System.currentTimeMillis();
				}
			}

			if (stageState == 1) {
				animPhaseTwo++;
				if (animPhaseTwo >= 16) {
					stateStartTime = -1L;
					// The timer is armed here. lastTick is set to now, so the first updateTimer
					// delta is small.
					levelTime = Sprite.timeLimits[worldIndex];
					timeLeft = levelTime;
					elapsed = 0L;
					lastTick = System.currentTimeMillis();
					// setScene(3) clears animPhaseTwo and stageState, which were kept through the
					// intro.
					setScene(3);
				}
			}
			// Pausing keeps stageState and animPhaseTwo because the target is scene 1, so
			// returning to scene 8 picks up the intro where it was.
			if (isPressed(8192)) {
				setScene(1);
				setMenuState(1);
				startPending = true;
			}
			break;
		case 9:
			drawBackground();
			drawSprites();
			drawHud();
			drawTriangles();
			// animPhaseTwo shrinks toward 0. Starting from the 0 left by setScene, the first frame
			// already reaches state 0.
			if (stageState == -1) {
				animPhaseTwo--;
				if (animPhaseTwo <= 0) {
					stageState = 0;
					animPhaseTwo = 0;
					stateStartTime = System.currentTimeMillis();
				}
			}
			if (stageState == 0) {

				// Two 28x16 cells are drawn side by side at x 36 and 64.
				drawFrame(imgNumbers, 336, 0, 28, 16, 0, 36, 66, 0);
				drawFrame(imgNumbers, 308, 0, 28, 16, 0, 64, 66, 0);

				if (isPressed(8192) || System.currentTimeMillis() - stateStartTime > 3000L) {
					// nextStage switches to scene 0 or 15.
					nextStage();
				}
			}
			// The scene check stops the same 8192 press that ended the sequence through nextStage
			// from also opening the pause menu.
			if (scene == 9 && isPressed(8192)) {
				setScene(1);
				setMenuState(1);
				startPending = true;
			}
			break;
		case 13:
			drawConfirm();
			break;
		case 14:
			drawResult();
			break;
		case 15:
			drawGameClear();
			break;
		case 16:
			drawWarning();
			break;

		}

		// Incremented after the scene ran, so a scene switched in this paint starts its next paint
		// with sceneFrame 1.
		sceneFrame++;
		// Deferred releases land after all checks, so a press and release inside one frame still
		// show one frame of press.
		clearPressed();
	}

	public void update() {
		// Each alive sprite calls updateOnScreen and then updateByKind, going from the last sprite
		// to the first.
		for (int i = Sprite.spriteCount - 1; i >= 0; i--) {
			Sprite sp = Sprite.sprites[i];
			if (sp.alive) {
				sp.updateOnScreen();
				sp.updateByKind();
			}
		}

	}

	public static boolean rectsOverlap(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		// Bounds are inclusive. Boxes (0,0)-(10,10) and (10,5)-(20,15) count as overlapping
		// because 10 >= 10.
		return x1 <= x4 && x2 >= x3 && y1 <= y4 && y2 >= y3;
	}

	public void updateTimer() {
		nowTick = System.currentTimeMillis();
		long delta = nowTick - lastTick;
		lastTick = nowTick;
		// Large gaps (e.g. after a pause) are not counted against the level time
		if (delta > 300L) {
			return;
		}
		elapsed += delta;
		// Whole seconds by integer division: levelTime 60 and elapsed 12500 give 60 - 12 = 48.
		timeLeft = (int) (levelTime - elapsed / 1000L);
		if (timeLeft <= 0) {
			// Clamped at 0 once the level time is used up.
			timeLeft = 0;
		}

	}

	/**
	 * Advancing past the tenth stage (worldIndex reaches 10) wraps to 0 and shows the ending.
	 * Otherwise maxStage rises to the new index and the finished stage's score is stored under it.
	 * Progress is saved in both cases.
	 */
	public static void nextStage() {
		stateStartTime = -1L;
		stageState = -1;
		worldIndex++;
		// Music stops before the loader or the ending runs; loadStage starts track 0 again later.
		stopMusic();

		if (worldIndex == 10) {
			// Finishing the tenth stage unlocks all ten stages (index 9).
			maxStage = 9;
			worldIndex = 0;
			setScene(15);
		} else {
			maxStage = Math.max(maxStage, worldIndex);
			savedScores[worldIndex] = Sprite.collectedCount;
			setScene(0);
		}

		// false keeps worldIndex, so the saved maxStage reflects the stage just reached.
		saveGame(false);
	}

	public static void returnToMenu() {
		// Opens the restart prompt (scene 13). Confirm replays the stage, and cancel goes through
		// the menu loader.
		stopMusic();
		setScene(13);
	}

	private static void setMenuState(int state) {
		menuState = state;
		cursor = 0;
		if (state == 0) {
			// hasSave calls readSave, so entering the title reloads maxStage, savedScores and
			// frameSet from the store.
			hasSaveData = hasSave();
		}
		// Each visit to the credits restarts the scroll at y 119.
		creditY = 119;
	}

	private static void updateCursor(int count) {
		// Action bits 4 and 16 step forward, and 1 and 64 step back. isPressed is an edge, so each
		// press moves one step.
		if (isPressed(4) || isPressed(16)) {
			cursor++;
		} else if (isPressed(1) || isPressed(64)) {
			cursor--;
		}

		// Wraps both ways for count > 0: with count 5, cursor -1 becomes 4 and 5 becomes 0. Adding
		// count keeps the left operand non-negative for Java's %.
		cursor = (cursor + count) % count;
	}

	public static void drawFrame(Image image, int x, int y, int w, int h, int flip, int dx, int dy, int anchor) {
		// Copies a w x h region of the image at (x,y) to (dx,dy). flip is a MIDP transform
		// constant, as used by the game Sprite class.
		gfx.drawRegion(image, x, y, w, h, flip, dx, dy, anchor);
	}

	public static void loadMenuImages() {
		try {
			// Images load in order; an exception stops the rest, and the later fields keep their
			// old values.
			imgTitle = Image.createImage("/fengmian.png");
			imgBall = Image.createImage("/fall.png");
			imgArrow = Image.createImage("/caidan1.png");
			imgFont = Image.createImage("/ziti.png");
			imgProp = Image.createImage("/prop.png");
			imgBijou = Image.createImage("/bijou.png");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public static void unloadMenuImages() {
		// Drops the references so the images can be collected; freeMemory has no effect.
		imgTitle = null;
		imgBall = null;
		imgArrow = null;
		imgFont = null;
		imgProp = null;
		imgBijou = null;
		freeMemory();
	}

	public void renderMenu() {
		switch (menuState) {
		case 0:
			// Five title items. The caption for item n is the 25x14 cell at x 25 * n of imgFont,
			// centred at the bottom.
			updateCursor(5);
			int item = cursor;
			int captionW = 25;
			int captionH = 14;
			gfx.setColor(0);
			gfx.fillRect(0, 0, 128, 149);
			int clearW = 128;
			int clearH = 149;
			gfx.drawImage(imgTitle, 0, 0, Graphics.LEFT | Graphics.TOP);
			gfx.setColor(0);
			drawFrame(imgFont, captionW * item, 0, captionW, captionH, 0, (clearW - captionW) / 2, clearH - captionH,
					Graphics.LEFT | Graphics.TOP);
			// Resets the clip to the full screen for the ball and later drawing.
			gfx.setClip(0, 0, clearW, clearH);
			// Falling ball: drop, bounce for a few frames, then rest
			if (stageState == -1) {
				listOffset += 8;
				gfx.drawImage(imgBall, clearW / 2, listOffset,
						Graphics.HCENTER | Graphics.TOP);

				// The rest position is one pixel above the caption: screen height minus caption
				// image height minus ball height minus 1.
				if (listOffset >= clearH - imgFont.getHeight() - imgBall.getHeight() - 1) {
					listOffset = clearH - imgFont.getHeight() - imgBall.getHeight() - 1;
					pauseFrames = 4;
					stageState = 0;
					stateStartTime = System.currentTimeMillis();
				}
			} else if (stageState == 0) {

				// Bounce: odd sceneFrame values draw the ball pauseFrames pixels lower, while
				// pauseFrames counts down from 4 to 1.
				if ((sceneFrame & 1) == 0) {
					gfx.drawImage(imgBall, clearW / 2, listOffset,
							Graphics.HCENTER | Graphics.TOP);
				} else {
					gfx.drawImage(imgBall, clearW / 2, listOffset + pauseFrames,
							Graphics.HCENTER | Graphics.TOP);
				}
				pauseFrames--;
				if (pauseFrames <= 0) {
					stageState = 1;
				}
			} else if (stageState == 1) {
				gfx.drawImage(imgBall, clearW / 2, listOffset,
						Graphics.HCENTER | Graphics.TOP);
			}
			// Items: 0 new game from stage 0, 1 help, 2 stage list, 3 credits, 4 exit prompt.
			if (isConfirmPressed()) {
				switch (item) {
				case 0:
					// readSave restores frameSet, which decides between the loader and the warning
					// screen.
					readSave();
					worldIndex = 0;
					savedScores[0] = 0;
					if (frameSet) {
						setScene(0);
					} else {
						setScene(16);
					}
					break;
				case 1:
					// Help needs sceneFrame 0 here so that its one-time wrap runs on the next
					// paint, when sceneFrame is 1.
					sceneFrame = 0;
					listTop = 0;
					setMenuState(4);
					break;
				case 2:
					setMenuState(6);
					break;
				case 3:
					setMenuState(5);
					break;
				case 4:
					setMenuState(2);
					break;
				}
			}
			break;
		case 1:
			int rowH = 11;
			int rowGap = 5;
			int faceW = 37;
			// Rows are stacked with a 5-pixel gap. Row n's top is startY + (n + 1) * 5 + n * 11,
			// so row 2 sits at startY + 37.
			int startX = (128 - imgCarteAlt.getWidth()) / 2;
			int startY = (149 - imgCarte.getHeight()) / 2;
			gfx.drawImage(imgCarte, (128 - imgCarte.getWidth()) / 2, startY, 0);
			// The 37-pixel emote cell at x 37 is centred on the card's top-left corner.
			drawFrame(imgEmotes, faceW, 0, faceW, imgEmotes.getHeight(), 0,
					(128 - imgCarte.getWidth()) / 2 - faceW / 2, startY - imgEmotes.getHeight() / 2, 0);
			for (int row = 0; row < 4; row++) {
				drawFrame(imgCarteAlt, 0, row * rowH, imgCarteAlt.getWidth(), rowH, 0, startX,
						startY + (row + 1) * rowGap + row * rowH, 0);
				if (row == 1) {
					int iconW = 10;
					int iconX = 28;
					// The music icon comes from the strip row below the four labels (y 44): x 0
					// when on, x 10 when off.
					if (musicOn) {
						drawFrame(imgCarteAlt, 0, rowH * 4, iconW, rowH, 0, startX + iconX,
								startY + (row + 1) * rowGap + row * rowH, Graphics.TOP | Graphics.LEFT);
					} else {
						drawFrame(imgCarteAlt, iconW, rowH * 4, iconW, rowH, 0, startX + iconX,
								startY + (row + 1) * rowGap + row * rowH, Graphics.TOP | Graphics.LEFT);
					}
				}
				if (row == cursor) {
					// A 13x13 selection mark is drawn at x 40 of the selected row.
					drawFrame(imgCarteAlt, 23, 44, 13, 13, 0, startX + 40,
							startY + (row + 1) * rowGap + row * rowH, Graphics.TOP | Graphics.LEFT);
				}

			}
			// The cursor moves after the rows are drawn. The mark shows the new row on the next
			// paint, while the confirm check below already uses it.
			updateCursor(4);

			// Rows: 0 continue, 1 music on/off, 2 restart the stage, 3 quit through the loading
			// scene. The cancel key also continues.
			if (isConfirmPressed()) {
				if (cursor == 0) {
					setScene(prevScene);
					// Music was stopped when the menu opened on hide or switch; it restarts only
					// when enabled.
					if (musicOn == true) {
						playMusic(currentMusic);
					}
				} else if (cursor == 1) {
					musicOn = !musicOn;
					if (musicOn) {
						playMusic(currentMusic);
					} else {
						stopMusic();
					}
				} else if (cursor == 2) {
					// Resets the round, then returns to the interrupted scene.
					Sprite.resetGame();
					setScene(prevScene);
				} else if (cursor == 3) {
					// Scene 2 is the menu loader, which frees the stage and returns to the title.
					setScene(2);
				}
			}
			if (isCancelPressed()) {
				setScene(prevScene);
			}
			break;
		case 2:
			gfx.setColor(14844064);
			gfx.fillRect(0, 0, 128, 149);
			int lineY = 5;
			drawFrameCorners(false);
			String[] lines = { "百万下载，超激", "爽游戏免费体验", "与四十万玩家畅", "玩星河游戏！" };
			drawCenteredText(gfx, lines[0], 64, lineY, Graphics.HCENTER | Graphics.TOP);
			drawCenteredText(gfx, lines[1], 64, lineY + 20, Graphics.HCENTER | Graphics.TOP);
			drawCenteredText(gfx, lines[2], 64, lineY + 40, Graphics.HCENTER | Graphics.TOP);
			drawCenteredText(gfx, lines[3], 64, lineY + 60, Graphics.HCENTER | Graphics.TOP);
			drawYesNo();
			// Both keys shut down; confirm also asks the platform to open a web page before the
			// app exits.
			if (isCancelPressed()) {
				shutdown();
			} else if (isConfirmPressed()) {
				shutdown();
				// platformRequest failures are ignored; running is already cleared.
				try {
					midlet.platformRequest("http://wap.portal.example");
				} catch (Exception e1) {
				}
			}
			break;
		case 4:
			// Runs once per visit, on the first frame after sceneFrame was zeroed. It wraps the
			// help text and records the line index of each "$" line in order. The n-th "$" line
			// gets icon case n, so at most 14 such lines fit iconLines.
			if (sceneFrame == 1) {
				wrapText(texts[11], 98);
				int slot = 0;
				for (int i = 0; i < stageTexts.length; i++) {
					if (stageTexts[i] != null && stageTexts[i].equals("$")) {
						iconLines[slot] = i;
						slot++;
					}
				}
			}
			int listY = 20;
			gfx.setColor(14844064);
			gfx.fillRect(0, 0, 128, 149);
			drawFrameCorners(true);
			gfx.setColor(16777215);
			gfx.drawString("～游戏帮助～", (128 - font.stringWidth("～游戏帮助～")) / 2, 4, Graphics.LEFT | Graphics.TOP);
			// A "$" line is replaced by the icon of the matching help entry
			rowLoop: for (int row = listTop; row < listTop + 6 && row <= stageTexts.length - 1; row++) {
				if (stageTexts[row] == null) {
					continue;
				}
				if (stageTexts[row].equals("$")) {
					int slot = 0;
					// Finds the slot that recorded this row, and the slot number picks the icon. A
					// "$" row that no slot holds is left blank.
					while (true) {
						if (slot >= iconLines.length) {
							continue rowLoop;
						}
						if (iconLines[slot] == row) {
							int iconW = 14;
							int iconH = 11;
							switch (slot) {
							case 0:
								// Each icon is drawn at x 5 on the same 18-pixel row grid as the
								// text.
								drawFrame(imgBijou, 0, 0, 19, 15, 0, 5, listY + (row - listTop) * 18, 0);
								continue rowLoop;
							case 1:
								drawFrame(imgBijou, 44, 0, 20, iconH + 2, 0, 5, listY + (row - listTop) * 18, 0);
								continue rowLoop;
							case 2:
								drawFrame(imgBijou, 54, 14, iconH + 3, 16, 0, 5, listY + (row - listTop) * 18, 0);
								continue rowLoop;
							case 3:
								drawFrame(imgProp, 0, 0, imgProp.getWidth(), imgProp.getHeight(), 0, 5,
										listY + (row - listTop) * 18, 0);
								continue rowLoop;
							case 4:
								drawFrame(imgHuixin, 0, 0, imgHuixin.getWidth(), imgHuixin.getHeight(), 0, 5,
										listY + (row - listTop) * 18, 0);
								continue rowLoop;
							case 5:
								drawFrame(imgBijou, 0, 0, 19, 15, 0, 5, listY + (row - listTop) * 18, 0);
								continue rowLoop;
							case 6:
								drawFrame(imgBijou, 0, 15, 20, 21, 0, 5, listY + (row - listTop) * 18, 0);
								continue rowLoop;
							case 7:
								drawFrame(imgBijou, 0, 36, 32, 20, 0, 5, listY + (row - listTop) * 18, 0);
								continue rowLoop;
							case 8:
								drawFrame(imgBijou, 44, 0, 20, 13, 0, 5, listY + (row - listTop) * 18, 0);
								continue rowLoop;
							case 9:
								drawFrame(imgBijou, 22, 20, iconW + 1, iconH + 3, 0, 5, listY + (row - listTop) * 18,
										0);
								continue rowLoop;
							case 10:
								drawFrame(imgBijou, 24, 0, 19, 20, 0, 5, listY + (row - listTop) * 18, 0);
								continue rowLoop;
							case 11:
								drawFrame(imgBijou, 54, 14, iconH + 3, 16, 0, 5, listY + (row - listTop) * 18, 0);
								continue rowLoop;
							case 12:
								drawFrame(imgBijou, 51, 31, 17, 16, 0, 5, listY + (row - listTop) * 18, 0);
								continue rowLoop;
							case 13:
								drawFrame(imgBijou, 35, 37, iconW, 19, 0, 5, listY + (row - listTop) * 18, 0);
								continue rowLoop;
							default:
								continue rowLoop;
							}
						}
						slot++;
					}
				} else {
					gfx.drawString(stageTexts[row], 5, listY + (row - listTop) * 18, Graphics.LEFT | Graphics.TOP);
				}
			}

			if (listTop > 0) {
				drawFrame(imgArrow, 8, 0, 7, 13, 0, 55, 135, Graphics.LEFT | Graphics.TOP);
			}
			// The down arrow shows while more lines follow the current page of six.
			if (listTop < stageTexts.length - 6) {
				drawFrame(imgArrow, 0, 0, 7, 13, 0, 65, 135, Graphics.LEFT | Graphics.TOP);
			}

			// Pages by six and undoes a step that goes out of range. From listTop 0, up gives -6
			// and goes back to 0; with 10 lines, down from 6 gives 12 > 9 and goes back to 6.
			if (isPressed(64)) {
				listTop -= 6;
				if (listTop < 0) {
					listTop += 6;
				}
			}
			if (isPressed(4)) {
				listTop += 6;
				if (listTop > stageTexts.length - 1) {
					listTop -= 6;
				}
			}
			if (isConfirmPressed() || isCancelPressed()) {
				setMenuState(0);
			}
			break;
		case 5:
			gfx.setColor(14844064);
			gfx.fillRect(0, 0, 128, 149);
			gfx.setColor(16777215);
			drawFrameCorners(true);
			// Re-wrapped at 108 pixels into stageTexts on every frame.
			wrapText(texts[12], 108);
			creditY--;
			int y = creditY;
			for (int i = 0; i < stageTexts.length; i++) {
				if (y <= 134 && y >= 20) {
					gfx.drawString(stageTexts[i], 64 - gfx.getFont().stringWidth(stageTexts[i]) / 2, y,
							Graphics.TOP | Graphics.LEFT);
				}
				y += 18;
			}
			if (isConfirmPressed() || isCancelPressed()) {
				setMenuState(0);
			}
			break;
		case 6:
			// maxStage + 1 entries, so the list always has at least one.
			updateCursor(maxStage + 1);
			int levelFrame = cursor;
			gfx.setColor(14844064);
			gfx.fillRect(0, 0, 128, 149);
			drawFrameCorners(true);

			int iLoop = 5;
			int iLoop2 = 4;
			// Two pages of five: cursor 0..4 shows stages 0..min(maxStage, 4), otherwise
			// 5..maxStage. With maxStage 7 and cursor 6, stages 5..7 are drawn at y 15, 33 and 51.
			int i = levelFrame > iLoop2 ? iLoop : 0;
			int j = i == 0 ? (maxStage > iLoop2 ? iLoop2 : maxStage) : maxStage;
			for (; i <= j; ++i) {
				if (i == levelFrame) {
					gfx.setColor(16776960);
				} else {
					gfx.setColor(16777215);
				}

				// The label shows index plus one, with the selected row in yellow.
				gfx.drawString("第" + (i + 1) + "关 ", 64, 15 + i % iLoop * 18, Graphics.HCENTER | Graphics.TOP);
			}
			gfx.setClip(0, 0, 128, 149);
			drawYesNo();
			if (isConfirmPressed()) {
				worldIndex = levelFrame;
				flagC = false;
				if (frameSet) {
					setScene(0);
				} else {
					setScene(16);
				}
			}
			if (isCancelPressed()) {
				setMenuState(0);
			}
		}
	}

	public void drawSprites() {
		Sprite.unusedCount = 0;
		for (int i = 0; i < Sprite.spriteCount; i++) {
			Sprite sp = Sprite.sprites[i];
			// Kind 4 sprites are not drawn by this loop.
			if (sp.alive && sp.active && sp.kind != 4) {
				sp.draw(gfx, offsetX, offsetY);
			}
		}

		// Every sprite, alive or not, advances its animation after all drawing.
		for (int i = 0; i < Sprite.spriteCount; i++) {

			Sprite.sprites[i].advanceFrame();
		}

	}

	public void drawHud() {
		int hudY = 139;
		int dotY = 2;
		int barX = 23;
		int barStep = 42;
		// The bottom bar is aligned to the screen bottom; its values use hudY 139 and 9-pixel
		// digit cells.
		gfx.drawImage(imgBottomHud, 0, 149 - imgBottomHud.getHeight(), 0);
		// Counter A shows its surplus over the goal, prefixed by the ':' cell, or else its
		// shortfall. With counterA 13 and goal 10, it draws ':' at x 18, then 0 and 3 at 27 and
		// 36.
		int diffA = Sprite.counterA - Sprite.goalA[worldIndex];
		if (diffA > 0) {

			drawDigits(gfx, barX - 5, hudY, separatorChars);
			if (diffA < 10) {
				drawNumber(gfx, barX - 5 + 9, hudY, 0);
				drawNumber(gfx, barX - 5 + 18, hudY, diffA);
			} else {
				drawNumber(gfx, barX - 5 + 9, hudY, diffA);
			}
		} else {
			int shortA = Sprite.goalA[worldIndex] - Sprite.counterA;
			if (shortA < 0) {
				shortA = 0;
			}
			// Values below 10 get a leading 0 so they fill two cells.
			if (shortA < 10) {
				drawNumber(gfx, barX, hudY, 0);
				drawNumber(gfx, barX + 9, hudY, shortA);
			} else {
				drawNumber(gfx, barX, hudY, shortA);
			}
		}

		// B and C show only the shortfall, clamped at 0, in columns at x 65 and 107.
		int shortB = Sprite.goalB[worldIndex] - Sprite.counterB;
		if (shortB < 0) {
			shortB = 0;
		}
		if (shortB < 10) {
			drawNumber(gfx, barX + barStep, hudY, 0);
			drawNumber(gfx, barX + barStep + 9, hudY, shortB);
		} else {
			drawNumber(gfx, barX + barStep, hudY, shortB);
		}
		int shortC = Sprite.goalC[worldIndex] - Sprite.counterC;
		if (shortC < 0) {
			shortC = 0;
		}
		if (shortC < 10) {
			drawNumber(gfx, barX + barStep * 2, hudY, 0);
			drawNumber(gfx, barX + barStep * 2 + 9, hudY, shortC);
		} else {
			drawNumber(gfx, barX + barStep * 2, hudY, shortC);
		}

		gfx.setClip(0, 0, 128, 149);
		gfx.drawImage(imgTopHud, 0, 0, 0);
		// Time bar: one half-heart for each eighteenth of the level time used
		int secPerTick = levelTime * 1000 / 18;
		int ticks = (int) (elapsed / secPerTick);
		for (int tick = 1; tick <= ticks; tick++) {
			// Even ticks draw the 4-pixel left half and odd ticks the 5-pixel right half. They
			// step left from the right edge, with an extra 9-pixel gap for each group of six.
			if ((tick & 1) == 0) {
				drawFrame(imgHuixin, 0, 0, 4, 7, 0, 128 - tick / 2 * 9 - ((tick - 1) / 6 + 1) * 9, dotY, 0);
			} else {
				drawFrame(imgHuixin, 4, 0, 5, 7, 0, 128 - tick / 2 * 9 - tick % 2 * 5 - (tick / 6 + 1) * 9, dotY, 0);
			}
		}
		// Reward sprites are drawn last, over the HUD.
		for (int i = 0; i < Sprite.rewards.length; i++) {
			Sprite sp = Sprite.rewards[i];
			if (sp.alive) {
				sp.sheet.draw(gfx, sp.posX, sp.posY, false, false, sp.frame);
			}
		}

	}

	public static void drawFrameCorners(boolean flag) {
		// One 24x25 corner image is used four ways: mirrored (transform 2) at top left and as is
		// at top right. With flag, it is also rotated 180 (3) at bottom left and mirrored then
		// rotated (1) at bottom right.
		drawFrame(imgTileFrame, 0, 0, 24, 25, 2, 0, 0, 0);
		drawFrame(imgTileFrame, 0, 0, 24, 25, 0, 128 - 24, 0, 0);
		if (flag) {
			drawFrame(imgTileFrame, 0, 0, 24, 25, 3, 0, 149 - 25, 0);
			drawFrame(imgTileFrame, 0, 0, 24, 25, 1, 128 - 24, 149 - 25, 0);
		}
	}

	public void drawDigits(Graphics graphics, int x, int y, char[] digits) {
		// Saves the caller's clip, since each digit is drawn through its own 9x11 clip.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		for (int i = 0; i < digits.length; i++) {
			graphics.setClip(x + i * 9, y, 9, 11);
			// The whole strip is shifted so the wanted cell falls inside the clip; '7' draws the
			// strip at x + i * 9 - 63. Anchor 20 is TOP | LEFT.
			graphics.drawImage(imgDigits, x + i * 9 - (digits[i] - 48) * 9, y, 20);
		}
		// Restores the caller's clip for later drawing.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public void drawNumber(Graphics graphics, int x, int y, int value) {
		// Draws the digits of the decimal string. Callers pass values of 0 or more, since '-' has
		// no cell in the strip.
		drawDigits(graphics, x, y, Integer.toString(value).toCharArray());
	}

	public void drawResult() {
		int iconW = 37;
		// sel is counterA per stage played. band becomes the first threshold index with sel at or
		// below it, and can equal levelThresholds.length, so levelTexts needs one more entry.
		int startY = 149 - imgCarte.getHeight() >> 1;
		// The 80 pixels of text (four rows of 20) are centred inside the card.
		int textY = startY + (imgCarte.getHeight() - 80) / 2;
		gfx.drawImage(imgCarte, 128 - imgCarte.getWidth() >> 1, startY, Graphics.LEFT | Graphics.TOP);
		// Integer division: counterA 45 after stage index 2 gives sel 15.
		int sel = Sprite.counterA / (worldIndex + 1);
		int band = 0;
		for (; band < Sprite.levelThresholds.length && sel > Sprite.levelThresholds[band]; band++) {
		}
		// A rank text based on collectedCount replaces the band text only when it is at least 3 and sel
		// lies within thresholds 3..5. k can equal rankThresholds.length in the same way.
		if (Sprite.collectedCount >= 3 && (sel >= Sprite.levelThresholds[3] && sel <= Sprite.levelThresholds[5])) {
			int k = 0;
			for (; k < Sprite.rankThresholds.length; k++) {
				if (Sprite.collectedCount <= Sprite.rankThresholds[k]) {
					break;
				}
			}
			wrapText(Sprite.rankTexts[k], 70);
			// The emote cell is (3 + k / 3) * 37 for a rank and band / 3 * 37 for a band, so three
			// indexes share one face. Band 4, for example, gives x 37.
			drawFrame(imgEmotes, 3 * iconW + k / 3 * iconW, 0, iconW, imgEmotes.getHeight(), 0,
					(128 - imgCarte.getWidth()) / 2 - iconW / 2, startY - imgEmotes.getHeight() / 2, 0);
		} else {
			wrapText(Sprite.levelTexts[band], 70);
			drawFrame(imgEmotes, band / 3 * iconW, 0, iconW, imgEmotes.getHeight(), 0,
					(128 - imgCarte.getWidth()) / 2 - iconW / 2, startY - imgEmotes.getHeight() / 2, 0);
		}
		// Rows are 20 pixels apart and centred at x 64.
		for (int i = 0; i < stageTexts.length; i++) {
			drawOutlinedText(gfx, stageTexts[i], 0, 16697050, 64, textY + i * 20, Graphics.HCENTER | Graphics.TOP);
		}
		if (isConfirmPressed()) {
			stageState = -1;
			// Confirm moves on to the next stage or the ending.
			nextStage();
		}
	}

	public void drawConfirm() {
		// Minus binds before >>, so this is (149 - height) / 2, which centres the card.
		int boxY = 149 - imgCarte.getHeight() >> 1;
		int boxH = imgCarte.getHeight();
		int boxX = 128 - imgCarte.getWidth() >> 1;
		// The buttons hang below the card's bottom edge, one at each side, with the right one 17
		// pixels in from the edge.
		int boxW = imgCarte.getWidth() - 17;
		gfx.drawImage(imgCarte, boxX, boxY, Graphics.LEFT | Graphics.TOP);
		String question = "重玩本关？";
		drawOutlinedText(gfx, question, 0, 16697050, 64, (149 - font.getHeight()) / 2,
				Graphics.HCENTER | Graphics.TOP);
		if (yesFirst == true) {
			drawFrame(imgButtons, 0, 0, 17, 14, 0, boxX + boxW, boxY + boxH, 0);
			drawFrame(imgButtons, 17, 0, 17, 14, 0, boxX, boxY + boxH, 0);
		} else {
			drawFrame(imgButtons, 17, 0, 17, 14, 0, boxX + boxW, boxY + boxH, 0);
			drawFrame(imgButtons, 0, 0, 17, 14, 0, boxX, boxY + boxH, 0);
		}
		if (isConfirmPressed()) {
			// Confirm restarts play directly, with music and a fresh round, without going through
			// the loader.
			setScene(3);
			playMusic(0);
			Sprite.resetGame();
		} else if (isCancelPressed()) {
			// Cancel goes through the menu loader.
			setScene(2);
		}
	}

	public static void loadBanner() {
		try {
			// A failure leaves the banner null.
			imgStageBanner = Image.createImage("/tongguan1.png");
		} catch (Exception e1) {
		}

	}

	public static void unloadBanner() {
		imgStageBanner = null;
	}

	public void drawGameClear() {
		// The first paint of scene 15 (sceneFrame 1, as render explains) loads the banner and
		// starts the timer without drawing.
		if (sceneFrame == 1) {
			loadBanner();
			stageState = 0;
			stateStartTime = System.currentTimeMillis();
			return;
		}
		gfx.setColor(14844064);
		gfx.fillRect(0, 0, 128, 149);
		drawFrameCorners(true);

		gfx.drawImage(imgStageBanner, 0, 12, 0);
		// Action 256 leaves only after 3 seconds; earlier presses are ignored.
		if (isPressed(256)) {
			if (System.currentTimeMillis() - stateStartTime > 3000L) {
				unloadBanner();
				setScene(2);
			}
		}
	}

	public void drawWarning() {
		int topY = 5;
		gfx.setColor(16777215);
		// Draws a white 1-pixel border around a black panel.
		gfx.fillRect(0, 0, 128, 149);
		gfx.setColor(0);
		gfx.fillRect(1, 1, 126, 147);
		String[] lines = { "正版游戏只收费", "一次，只需2元", "便可和美少女亲", "密接触。" };
		drawCenteredText(gfx, lines[0], 64, topY + 5, Graphics.HCENTER | Graphics.TOP);
		drawCenteredText(gfx, lines[1], 64, topY + 25, Graphics.HCENTER | Graphics.TOP);
		drawCenteredText(gfx, lines[2], 64, topY + 45, Graphics.HCENTER | Graphics.TOP);
		drawCenteredText(gfx, lines[3], 64, topY + 65, Graphics.HCENTER | Graphics.TOP);
		drawCenteredText(gfx, "是否继续？", 64, topY + 85, Graphics.HCENTER | Graphics.TOP);
		// Uses the same button swap as drawYesNo, one pixel higher.
		if (yesFirst) {
			drawFrame(imgButtons, 0, 0, 17, 14, 0, 111, 134, 0);
			drawFrame(imgButtons, 17, 0, 17, 14, 0, 0, 134, 0);
		} else {
			drawFrame(imgButtons, 17, 0, 17, 14, 0, 111, 134, 0);
			drawFrame(imgButtons, 0, 0, 17, 14, 0, 0, 134, 0);
		}
		if (isConfirmPressed()) {
			// On success the flag is saved, so later starts skip this screen; otherwise the title
			// menu opens.
			if (ActivationCheck.verify(gameId, index)) {
				frameSet = true;
				saveGame(false);
				setScene(0);
			} else {
				setScene(1);
				setMenuState(0);
			}
		} else if (isCancelPressed()) {
			setScene(1);
			setMenuState(0);
		}
	}

	// Keys that went down since the previous frame
	private static synchronized void updateInput() {
		// The edge bits here are what isPressed tests, so isPressed is true for exactly one frame
		// per press. isHeld tests heldKeys and stays true while the key is down.
		pressedKeys = ~lastKeys & heldKeys;
		// Saved so a key still down next frame is not counted as a new edge.
		lastKeys = heldKeys;
	}

	// Releases that arrived before their press was seen are applied one frame late
	private static synchronized void clearPressed() {
		// Applies the releases keyReleased deferred, now that this frame has seen the press.
		heldKeys &= ~releasedKeys;
		releasedKeys = 0;
	}

	public void keyPressed(int keyCode) {
		synchronized (GameCanvas.class) {
			// Unmapped codes give 0 and change nothing. This lock is the same one the static
			// synchronized updateInput and clearPressed hold.
			heldKeys |= keyToAction(keyCode);
		}
	}

	public void keyReleased(int keyCode) {
		synchronized (GameCanvas.class) {
			// If updateInput has already seen the key, it is released now; otherwise the release
			// waits. A press and release within one frame leave the bit in heldKeys but not
			// lastKeys, so the next updateInput sees an edge and clearPressed then drops the bit.
			if ((lastKeys & keyToAction(keyCode)) != 0) {
				heldKeys &= ~keyToAction(keyCode);
			} else {
				releasedKeys |= keyToAction(keyCode);
			}
		}
	}

	public static boolean isHeld(int mask) {
		return (heldKeys & mask) != 0;
	}

	public static boolean isPressed(int mask) {
		return (pressedKeys & mask) != 0;
	}

	public static boolean anyKeyHeld() {
		return heldKeys != 0;
	}

	public static boolean anyKey() {
		// 4095 covers bits 1 through 2048 and leaves out the soft-key bits 4096 and 8192.
		return isPressed(4095);
	}

	public static boolean isLeftPressed() {
		// True on the press frame and while held, which suits continuous movement.
		return isPressed(64) || isHeld(64);
	}

	public static boolean isRightPressed() {
		return isPressed(4) || isHeld(4);
	}

	// Maps device key codes to action bits
	private static int keyToAction(int keyCode) {
		if (keyCode < 0) {
			// Codes are made positive first, so a negative code maps like its positive value.
			keyCode = -keyCode;
		}

		// The standard MIDP digit keys '2' (50), '4' (52), '6' (54) and '8' (56) give the same
		// bits as codes 1, 2, 5 and 6. '5' (53) gives 256, like code 20.
		switch (keyCode) {
		case -22:
		case 22:
			return 8192;
		case -21:
		case 21:
			return 4096;
		case 1:
		case 50:
			return 1;
		case 2:
			return 64;
		case 5:
			return 4;
		case 6:
		case 56:
			return 16;
		case 49:
			return 128;
		case 20:
			return 256;
		case 35:
			return 512;
		case 42:
			return 2048;
		case 55:
			return 32;
		case 57:
			return 8;
		case 48:
			return 1024;
		case 51:
			return 2;
		case 52:
			return 64;
		case 53:
			return 256;
		case 54:
			return 4;
		default:
			return 0;
		}
	}

	/**
	 * yesFirst swaps which soft-key bit (4096 or 8192) counts as cancel. drawYesNo swaps the two
	 * button images to match.
	 */
	public static boolean isCancelPressed() {
		if (yesFirst) {
			return isPressed(4096);
		} else {
			return isPressed(8192);
		}
	}

	/**
	 * Both checks also accept action 256 (from codes 20 and 53). The soft key used is the one
	 * isCancelPressed does not use, and it acts as the accept/select action on every screen.
	 */
	public static boolean isConfirmPressed() {
		int mask;
		if (yesFirst) {
			mask = 8192;
		} else {
			mask = 4096;
		}
		return isPressed(mask | 0x100);
	}

	public static void drawLoading(int progress, int total) {
		if (imgLoading == null) {
			// Loaded on first use and kept until a loader's final step clears it; a failure leaves
			// it null.
			try {
				imgLoading = Image.createImage("/guoguan.png");
			} catch (IOException e1) {
			}

		}

		drawFrameCorners(true);
		drawFrame(imgLoading, 0, 0, 47, 47, 0, 40, 51, 0);
		// Fill the progress image from the bottom up
		int emptyH = 47 - progress * 47 / total;
		// With progress 3 of 7, filledH is 3 * 47 / 7 = 20 and emptyH is 27, so rows 27..46 of the
		// filled half are drawn at y 78. total must be above 0.
		int filledH = progress * 47 / total;
		drawFrame(imgLoading, 47, 0 + emptyH, 47, filledH, 0, 40, 51 + emptyH, 0);
		gfx.setColor(16777215);
		gfx.drawString("载入中...", 64, 108, Graphics.TOP | Graphics.HCENTER);

	}

	private static void loadStage(int stageIndex, int phase) {
		// The bar shows the step now running, out of 7.
		drawLoading(phase, 7);
		try {
			switch (phase) {
			case 0:
				loadStrings();
				break;
			case 1:
				unloadMenuImages();
				break;
			case 2:
				freeLevel();
				if (dataStream == null) {
					// The stream is opened once and moved past 18 bytes plus resourceOffsets[0],
					// using the offsets loadStrings read.
					dataStream = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
					dataStream.skip(18L);
					dataStream.skip(resourceOffsets[0]);
				}
				// Steps 2, 3 and 4 read consecutive data from the same stream, so they must run in
				// this order.
				loadMap(dataStream, 0);
				break;
			case 3:
				loadSpriteBlock(dataStream, 0);
				break;
			case 4:
				loadSpriteSheets(dataStream);
				break;
			case 5:
				dataStream.close();
				dataStream = null;
				// Holds this paint for 200 ms after closing the stream.
				Thread.sleep(200L);
				break;
			case 6:
				// Stage images are reloaded on every stage start, because freeLevel dropped them
				// in step 2.
				imgBackdrop = Image.createImage("/bg.png");
				imgDigits = Image.createImage("/number.png");
				imgTopHud = Image.createImage("/uishang.png");
				imgBottomHud = Image.createImage("/uixia.png");
				imgNumbers = Image.createImage("/guankashuzi.png");
				imgCarte = Image.createImage("/carte.png");
				imgCarteAlt = Image.createImage("/carte1.png");
				imgEmotes = Image.createImage("/biaoqing.png");
				break;
			default:
				imgLoading = null;
				frames = new Image[11][];
				// Each layer row has one slot more than its image-id list. The last slot holds the
				// layer's base image. A frame whose id equals its slotValues entry shares that Image
				// object instead of loading it twice.
				for (int i = 0; i < frames.length; i++) {
					frames[i] = new Image[Sprite.patternTable[worldIndex][i].length + 1];
					// The layer's base image is kept in the last slot and shared with matching frames
					if (Sprite.slotValues[i] != -1) {
						frames[i][frames[i].length - 1] = Image
								.createImage(new StringBuffer().append("/").append(Sprite.slotValues[i]).append(".png")
										.toString());
						// drawTiles draws only layers whose slotOccupancy is not -1. freeLevel resets
						// every entry to -1.
						Sprite.slotOccupancy[i] = frames[i].length - 1;
					}
					for (int j = 0; j < frames[i].length - 1; j++) {
						if (Sprite.patternTable[worldIndex][i][j] == Sprite.slotValues[i]) {
							frames[i][j] = frames[i][frames[i].length - 1];
						} else {
							frames[i][j] = Image.createImage(
									new StringBuffer().append("/").append(Sprite.patternTable[worldIndex][i][j])
											.append(".png").toString());
						}
					}
				}
				// Sprites are built from the loaded sheets, then track 0 starts and the intro
				// scene runs.
				rebuildSprites();
				playMusic(0);
				setScene(8);
				break;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Each sprite gets its SpriteSheet by kind before setAnimation, and one tick places its first frame.
	 */
	public static void rebuildSprites() {
		Sprite.initSprites();
		for (int i = 0; i < Sprite.spriteCount; i++) {
			Sprite sp = Sprite.sprites[i];
			sp.sheet = SpriteSheet.sheets[sp.kind];
			sp.setAnimation(sp.animation, false);
			sp.advanceFrame();
		}
		Sprite.startRound();
		// levelTime is set again when the intro ends.
		levelTime = Sprite.timeLimits[worldIndex];
	}

	private static void loadStrings() {
		try {
			// Header layout: an unsigned short count and that many int offsets, then an unsigned
			// short text count, a table of 4 bytes per text that is skipped, and the texts as UTF
			// strings.
			DataInputStream stream = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
			int offsetCount = stream.readUnsignedShort();
			resourceOffsets = new int[offsetCount];
			for (int i = 0; i < offsetCount; i++) {
				resourceOffsets[i] = stream.readInt();
			}
			int textCount = stream.readUnsignedShort();
			stream.skipBytes(textCount * 4);
			texts = new String[textCount];
			for (int i = 0; i < textCount; i++) {
				texts[i] = stream.readUTF();
			}
			stream.close();
		} catch (Exception e1) {
			// On failure the trace is printed and the fields keep whatever was read.
			e1.printStackTrace();
		}

	}

	private static void loadMap(DataInputStream stream, int index) throws Exception {
		// Each block starts with its own offset table. Only index 0 is passed here, so the skip
		// before the data does not run.
		int offsetCount = stream.readUnsignedShort();
		int[] offsets = new int[offsetCount];
		for (int i = 0; i < offsetCount; i++) {
			offsets[i] = stream.readInt();
		}
		if (index > 0) {
			stream.skip(offsets[index - 1]);
		}
		// Map header: a layer-count byte, columns and rows as unsigned shorts, then tile width and
		// height as bytes.
		tileSetCount = stream.readUnsignedByte();
		mapCols = stream.readUnsignedShort();
		mapRows = stream.readUnsignedShort();
		tileW = stream.readUnsignedByte();
		tileH = stream.readUnsignedByte();
		// All short ids come first, then one flag byte per cell. A 10 by 8 map reads 80 shorts,
		// then 80 bytes.
		tileIds = new short[mapCols * mapRows];
		for (int i = 0; i < tileIds.length; i++) {
			tileIds[i] = stream.readShort();
		}
		tileFlags = new byte[mapCols * mapRows];
		for (int i = 0; i < tileIds.length; i++) {
			tileFlags[i] = stream.readByte();
		}
		if (index < offsetCount - 1) {
			// Skips to the end of the block so the next loader step starts at the following block.
			stream.skip(offsets[offsetCount - 1] - offsets[index]);
		}
	}

	private static void loadSpriteBlock(DataInputStream stream, int index) throws Exception {
		int offsetCount = stream.readUnsignedShort();
		int[] offsets = new int[offsetCount];
		for (int i = 0; i < offsetCount; i++) {
			offsets[i] = stream.readInt();
		}
		if (index > 0) {
			stream.skip(offsets[index - 1]);
		}
		// sheetIndex must already exist, as prepareSpriteSheets allocates it in the menu loader.
		// Every entry is reset to -1 before Sprite.loadSprites.
		for (int i = 0; i < SpriteSheet.sheetIndex.length; i++) {
			SpriteSheet.sheetIndex[i] = -1;
		}
		Sprite.loadSprites(stream);
		if (index < offsetCount - 1) {
			stream.skip(offsets[offsetCount - 1] - offsets[index]);
		}

	}

	private static void loadSpriteSheets(DataInputStream stream) throws Exception {
		int animCount = stream.readUnsignedShort();
		// Replaces the array sized by prepareSpriteSheets with one sized by this count; each sheet
		// reads its own data in turn.
		SpriteSheet.sheets = new SpriteSheet[animCount];
		for (int i = 0; i < animCount; i++) {
			SpriteSheet.sheets[i] = new SpriteSheet();
			SpriteSheet.sheets[i].id = i;
			SpriteSheet.sheets[i].load(stream);
			// Prints the free heap after each sheet.
			System.out.println(Runtime.getRuntime().freeMemory());
		}
	}

	private static void prepareSpriteSheets() throws Exception {
		DataInputStream stream = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
		int offsetCount = stream.readUnsignedShort();
		resourceOffsets = new int[offsetCount];
		for (int i = 0; i < offsetCount; i++) {
			resourceOffsets[i] = stream.readInt();
		}
		// Skips to block 2, counted from the end of the offset table, to read the slot count.
		stream.skip(resourceOffsets[2]);
		int animSlotCount = stream.readUnsignedShort();
		SpriteSheet.sheetIndex = new int[animSlotCount];
		for (int i = 0; i < animSlotCount; i++) {
			SpriteSheet.sheetIndex[i] = -1;
		}
		// Only sizes the tables; loadSpriteSheets reads the sheets themselves.
		SpriteSheet.sheets = new SpriteSheet[animSlotCount];
		stream.close();
	}

	public static void freeLevel() {
		// Only references are dropped; the images go once nothing else holds them.
		imgBackdrop = null;
		imgDigits = null;
		imgTopHud = null;
		imgBottomHud = null;

		if (frames != null) {
			for (int i = 0; i < frames.length; i++) {
				for (int j = 0; j < frames[i].length; j++) {
					frames[i][j] = null;
				}

				frames[i] = null;
			}

			frames = null;
		}

		// -1 stops drawTiles from drawing the layer until loadStage sets it again.
		for (int i = 0; i < Sprite.slotOccupancy.length; i++) {
			Sprite.slotOccupancy[i] = -1;
		}
		imgNumbers = null;
		imgCarte = null;
		imgCarteAlt = null;
		imgEmotes = null;
		if (stageTexts != null) {
			for (int i = 0; i < stageTexts.length; i++) {
				stageTexts[i] = null;
			}
			stageTexts = null;
		}
		// The arrays are kept but emptied, so later loaders refill them in place.
		if (SpriteSheet.sheetIndex != null) {
			for (int i = 0; i < SpriteSheet.sheetIndex.length; i++) {
				SpriteSheet.sheetIndex[i] = -1;
			}
		}
		if (SpriteSheet.sheetImages != null) {
			for (int i = 0; i < SpriteSheet.sheetImages.length; i++) {
				SpriteSheet.sheetImages[i] = null;
			}
		}
		if (SpriteSheet.sheets != null) {
			for (int i = 0; i < SpriteSheet.sheets.length; i++) {
				SpriteSheet.sheets[i] = null;
			}
		}
		freeMemory();

	}

	public void drawBackground() {
		// y 12 leaves the top strip for the HUD image.
		gfx.drawImage(imgBackdrop, 0, 12, Graphics.LEFT | Graphics.TOP);
		drawTiles();
		drawBossFlash();
	}

	public void drawTiles() {
		// Layers are drawn from last to first, so layer 0 ends up on top. Each position comes from
		// layoutTable at the layer's base image id.
		for (int i = Sprite.slotOccupancy.length - 1; i >= 0; i--) {
			if (Sprite.slotOccupancy[i] != -1) {
				gfx.drawImage(frames[i][Sprite.slotOccupancy[i]], Sprite.layoutTable[Sprite.slotValues[i]][0],
						12 + Sprite.layoutTable[Sprite.slotValues[i]][1], 0);
			}
		}
	}

	public void drawBossFlash() {
		// The boss frame is drawn only every sixth frame, making it blink.
		if (Sprite.boss.active && sceneFrame % 6 == 0) {
			// The frame position is looked up by the frame's own image id from patternTable, not
			// by the layer's base id.
			gfx.drawImage(frames[Sprite.boss.params[0]][Sprite.boss.params[1]],
					Sprite.layoutTable[
							Sprite.patternTable[worldIndex][Sprite.boss.params[0]][Sprite.boss.params[1]]][0],
					12 + Sprite.layoutTable[
							Sprite.patternTable[worldIndex][Sprite.boss.params[0]][Sprite.boss.params[1]]][1],
					0);
		}
	}

	public static int randomRange(int min, int max) {
		// Inclusive on both ends and order-free: (5, 3) is swapped to (3, 5) and gives
		// abs(nextInt) % 3 + 3, one of 3, 4 or 5.
		if (max == min) {
			return min;
		}
		if (max < min) {
			int temp = min;
			min = max;
			max = temp;
		}
		return Math.abs(rng.nextInt()) % (max - min + 1) + min;
	}

	public static void loadImages() {
		try {
			imgMove = Image.createImage("/yidong.png");
			imgBox = Image.createImage("/box.png");
			imgLogo = Image.createImage("/logo.png");
			// Buttons, the corner frame and the half-heart image load once and stay for the whole
			// run; unloadImages drops only the logo and the move image.
			if (imgButtons == null) {
				imgButtons = Image.createImage("/confirm.png");
			}
			if (imgTileFrame == null) {
				imgTileFrame = Image.createImage("/guankatu.png");
			}
			if (imgHuixin == null) {
				imgHuixin = Image.createImage("/huixin.png");
			}
		} catch (Exception e1) {
		}

	}

	public static void unloadImages() {
		imgMove = null;
		imgLogo = null;
	}

	public static void drawSplashLogo() {
		gfx.setColor(16777215);
		gfx.fillRect(0, 0, 128, 149);
		// The very first paint has sceneFrame 0, since scene 7 is the start value, so the images
		// load then.
		if (sceneFrame == 0) {
			loadImages();
			return;
		}
		Image logoImg;
		if (sceneFrame < 20) {
			logoImg = imgLogo;
		} else {
			logoImg = imgLogo;
		}
		// The logo shows until sceneFrame 60, about 4.8 s at 80 ms per frame.
		if (sceneFrame < 60) {
			gfx.drawImage(logoImg, (128 - logoImg.getWidth()) / 2, (149 - logoImg.getHeight()) / 2,
					Graphics.TOP | Graphics.LEFT);
		} else {
			unloadImages();
			// The sound prompt comes next.
			setScene(6);
		}
	}

	public static void drawSoundPrompt() {
		gfx.setColor(14844064);
		gfx.fillRect(0, 0, 128, 149);
		drawFrameCorners(false);
		gfx.setColor(16777215);
		String line = "是否开启音乐？";
		drawCenteredText(gfx, line, 64, 74, Graphics.HCENTER | Graphics.TOP);
		drawYesNo();
		if (isConfirmPressed()) {
			// Only sets the flag; music starts when a stage loads.
			musicOn = true;
			setScene(2);
		} else if (isCancelPressed()) {
			musicOn = false;
			setScene(2);
		}
	}

	public static void drawCenteredText(Graphics graphics, String text, int x, int y, int anchor) {
		// Despite the name, placement comes from x and anchor. It uses a fixed light fill with a
		// black outline.
		drawOutlinedText(graphics, text, 15711211, 0, x, y, anchor);
	}

	public static void drawOutlinedText(Graphics graphics, String text, int color, int outline, int x, int y,
			int anchor) {
		// Null or empty text draws nothing.
		if (text == null || text.equals("")) {
			return;
		}
		// The outline is drawn at four one-pixel diagonal offsets, then the text goes on top.
		graphics.setColor(outline);
		graphics.drawString(text, x - 1, y - 1, anchor);
		graphics.drawString(text, x - 1, y + 1, anchor);
		graphics.drawString(text, x + 1, y - 1, anchor);
		graphics.drawString(text, x + 1, y + 1, anchor);
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	public static void drawYesNo() {
		// The cells at x 0 and 17 swap sides with yesFirst, so each side matches its soft key.
		if (yesFirst == true) {
			drawFrame(imgButtons, 0, 0, 17, 14, 0, 111, 135, 0);
			drawFrame(imgButtons, 17, 0, 17, 14, 0, 0, 135, 0);
		} else {
			drawFrame(imgButtons, 17, 0, 17, 14, 0, 111, 135, 0);
			drawFrame(imgButtons, 0, 0, 17, 14, 0, 0, 135, 0);
		}
	}

	public static void saveGame(boolean reset) {
		if (reset) {
			// reset only zeroes worldIndex in memory; worldIndex is not part of the record.
			worldIndex = 0;
		}
		try {
			RecordStore store = RecordStore.openRecordStore("temp", true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(buffer);
			// Record layout: a byte maxStage, ten ints of savedScores and a boolean frameSet, 42
			// bytes in all.
			output.writeByte(maxStage);
			for (int i = 0; i < savedScores.length; i++) {
				output.writeInt(savedScores[i]);
			}
			output.writeBoolean(frameSet);
			output.flush();
			byte[] data = buffer.toByteArray();
			// The first save adds record 1, and every save then overwrites it.
			if (store.getNumRecords() < 1) {
				store.addRecord(data, 0, data.length);
			}
			store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
			output.close();
			buffer.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	public static void readSave() {
		try {
			RecordStore store = RecordStore.openRecordStore("temp", true);
			// With no record, the fields stay unchanged.
			if (store.getNumRecords() > 0) {
				ByteArrayInputStream buffer = new ByteArrayInputStream(store.getRecord(1));
				DataInputStream input = new DataInputStream(buffer);
				// maxStage is read back as a signed byte, which holds 0..9 unchanged.
				maxStage = input.readByte();
				for (int i = 0; i < savedScores.length; i++) {
					savedScores[i] = input.readInt();
				}
				frameSet = input.readBoolean();
				input.close();
				buffer.close();
			}
			store.closeRecordStore();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public static boolean hasSave() {
		boolean result = false;
		try {
			RecordStore store = RecordStore.openRecordStore("temp", true);
			if (store.getNumRecords() < 1) {
				result = false;
				store.closeRecordStore();
			} else {
				store.closeRecordStore();
				readSave();
				// readSave does not touch worldIndex, so when a record exists the result depends
				// on the worldIndex already in memory.
				if (worldIndex == 0) {
					result = false;
				} else {
					result = true;
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return result;
	}

	public static void loadMenu(int phase) {
		// Steps: 1 texts, 2 free stage data, 5 menu images, 6 sheet tables, then the title menu.
		drawLoading(phase, 7);
		try {
			switch (phase) {
			case 0:
				break;
			case 1:
				loadStrings();
				break;
			case 2:
				freeLevel();
				break;
			case 3:
				break;
			case 4:
				break;
			case 5:
				loadMenuImages();
				break;
			case 6:
				prepareSpriteSheets();
				break;
			default:
				imgLoading = null;
				// Music stops on reaching the title.
				stopMusic();
				setScene(1);
				setMenuState(0);
				break;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public static void loadMusic() {
		try {
			String archiveName = "/s.bin";
			DataInputStream stream = new DataInputStream(archiveName.getClass().getResourceAsStream(archiveName));
			// Archive header: an int count, then count int offsets. Track i is the bytes from
			// offsets[i] to offsets[i + 1], read right after the table, so two tracks need at
			// least 3 offsets.
			int count = stream.readInt();
			int[] offsets = new int[count];
			for (int i = 0; i < count; i++) {
				offsets[i] = stream.readInt();
			}
			players = new Player[2];
			for (int i = 0; i < 2; i++) {
				byte[] data = new byte[offsets[i + 1] - offsets[i]];
				stream.readFully(data);
				InputStream stream1 = new ByteArrayInputStream(data);
				// Players are only created here; loadTrack realizes and prefetches a rebuilt one.
				players[i] = Manager.createPlayer(stream1, midiTypes[i]);
				stream1.close();
				stream1 = null;
				data = null;
			}

			stream.close();
			stream = null;
		} catch (Exception e1) {
		}

	}

	private static void loadTrack(int track) {
		try {
			String archiveName = "/s.bin";
			DataInputStream stream = new DataInputStream(archiveName.getClass().getResourceAsStream(archiveName));
			int count = stream.readInt();
			int[] offsets = new int[count];
			for (int i = 0; i < count; i++) {
				offsets[i] = stream.readInt();
			}
			// Skips the tracks before the wanted one, rebuilds only that player, and returns.
			for (int i = 0; i < 2; i++) {
				int size = offsets[i + 1] - offsets[i];
				if (i < track) {
					stream.skip(size);

				} else {
					byte[] data = new byte[size];
					stream.readFully(data);
					InputStream stream1 = new ByteArrayInputStream(data);
					players[i] = Manager.createPlayer(stream1, midiTypes[i]);
					stream1.close();
					players[i].realize();
					players[i].prefetch();

					stream1 = null;
					data = null;
					stream.close();
					stream = null;

					return;
				}
			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public static void playMusic(int track) {
		// When music is off or no track is given, only the track number is remembered, for a later
		// resume.
		if (!musicOn || track == -1) {
			currentMusic = track;
			return;
		}
		try {
			if (track != currentMusic) {
				stopMusic();
			}
			currentMusic = track;
			// A player closed by stopMusic is rebuilt from the archive.
			if (players[currentMusic] == null) {
				loadTrack(currentMusic);

			}
			// MMAPI does not allow setLoopCount on a started player, so the player is stopped
			// first.
			if (players[currentMusic].getState() == Player.STARTED) {
				players[currentMusic].stop();
			}
			// Track 0 loops forever, others play once
			if (track == 0) {
				players[currentMusic].setLoopCount(-1);
			} else {
				players[currentMusic].setLoopCount(1);
			}
			players[currentMusic].start();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	public static void stopMusic() {
		if (currentMusic == -1) {
			return;
		}
		if (players[currentMusic] == null) {
			return;
		}
		try {
			if (players[currentMusic].getState() == Player.STARTED) {
				players[currentMusic].stop();
			}
			// After stopping, a prefetched player releases its resources, then it is closed and
			// cleared so playMusic rebuilds it. currentMusic keeps its value.
			if (players[currentMusic].getState() == Player.PREFETCHED) {
				players[currentMusic].deallocate();
			}
			players[currentMusic].close();
			players[currentMusic] = null;
		} catch (Exception e1) {
		}

	}

	/**
	 * The body is empty, so calls to it have no effect.
	 */
	public static void freeMemory() {

	}

	public static void wrapText(String text, int maxWidth) {
		int lineStart = 0;
		int lineWidth = 0;
		String s = text;
		int lineCount = 1;

		// The first pass counts lines with the same break rule as the second pass, so stageTexts
		// is sized exactly.
		for (int i = 0; i < s.length(); i++) {
			// The width test comes before the character is added, so a line can run past maxWidth
			// by one character. With 12-pixel characters and maxWidth 70, six characters (72
			// pixels) fit per line.
			if (s.charAt(i) == '|' || s.charAt(i) == '\n' || lineWidth >= maxWidth) {
				lineCount++;
				lineWidth = 0;
			}
			lineWidth += font.charWidth(s.charAt(i));
		}
		stageTexts = new String[lineCount];
		int line = 0;
		int pos = 0;
		int measured = 0;
		while (pos < s.length()) {
			while (pos < s.length() && s.charAt(pos) != '|' && s.charAt(pos) != '\n' && measured < maxWidth) {
				measured += font.charWidth(s.charAt(pos));
				pos++;
			}
			// An empty text leaves its single entry null.
			stageTexts[line] = s.substring(lineStart, pos);
			line++;
			measured = 0;
			// A '|' or newline ends the line and is not copied.
			if (pos < s.length() && (s.charAt(pos) == '|' || s.charAt(pos) == '\n')) {
				pos++;
			}
			lineStart = pos;

		}
	}

	public void drawTriangles() {
		// At animPhaseTwo 0 the two triangles cover the play area. At 16 (spreadX 128, spreadY 64)
		// every vertex meets at (64, 76), so the view opens from the middle over 16 frames.
		int spreadX = animPhaseTwo * 8;
		int spreadY = animPhaseTwo * 4;
		gfx.setColor(14844064);
		gfx.setClip(0, 0, 128, 149);
		gfx.fillTriangle(this.triX[0] + spreadX, this.triX[1] + spreadY + 12, this.triX[2] - spreadX,
				this.triX[3] + spreadY + 12, this.triX[4], this.triX[5] - spreadX + 12);
		// The second triangle mirrors the first vertically and points up from the bottom.
		gfx.fillTriangle(this.triY[0] + spreadX, this.triY[1] - spreadY + 12, this.triY[2] - spreadX,
				this.triY[3] - spreadY + 12, this.triY[4], this.triY[5] + spreadX + 12);
	}
}
