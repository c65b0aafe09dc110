import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Sound request slot polled by loopThread, with -1 meaning empty. Write the volume, pan and
	 * loop fields before the id, because the thread starts playing as soon as it sees an id above
	 * -1.
	 */
	public static int pendingSoundId = -1;
	public static int pendingVolume;
	public static int pendingPan;
	public static int pendingLoops;

	public static boolean paused = false;

	public static boolean paused2 = false;
	
	public static int[] buttonOrder = new int[]{0, 2, 1, 3, 5, 4, 7, 6};
	
	public static short[][] charMap;
	public static short[][] fontMetrics;
	public static byte[][] textData;
	public static byte[][] byteRows;

	public static int pageIndex;

	public static boolean needsRedraw = false;

	public static Image backBuffer = null;

	public static Image[] images = null;

	public static int[][] spriteRects = null;

	public static Graphics graphics = null;

	public static int animTick = 0;
	
	public long lastFrameTime = 0;

	public static long currentTime = 0;

	public static int frameCounter = 0;

	public static int frames = 0;

	public static int menuLevel = 0;

	public static int fadeStep = 0;

	public static boolean forceTick = false;
	
	public static boolean dirty = false;

	public long lastPaintMillis = 0;
	
	public static Object currentScreen = null;

	public static boolean active = true;

	public static boolean needsInit = true;

	public static int highlightColor = -1;

	public static int highlightTimer = -1;

	public static int tilesetId;

	public static int counter;

	public static int flashTimer = -1;

	public static int hitMask = 0;

	public static String lastError = null;

	public static int lastEvent = 0;

	public static int messageTimer = 0;

	public static String headerText;

	public static boolean loadedSave = false;

	public static int gameState = 0;
	public static AnimationData[] animLoaders = new AnimationData[2];
	public static AnimationPlayer leftAnim = new AnimationPlayer();
	public static AnimationData rightAnim = new AnimationData();
	public static AnimationPlayer iconSprite = new AnimationPlayer();
	public static AnimationData defaultAnchor = new AnimationData();
	public static AnimationPlayer idleAnim = new AnimationPlayer();
	public static AnimationData bonusButton = new AnimationData();
	public static AnimationPlayer glyphSprite = new AnimationPlayer();
	public static AnimationData jumpAnim = new AnimationData();
	public static AnimationPlayer fallAnim = new AnimationPlayer();
	public static Car[] players = new Car[2];
	public static Car[] reserves = new Car[2];
	
	public int inputCount;

	public static int[] previousValues = new int[2];

	public int[] pipCounts = new int[2];

	public int[] pictureIndexes = new int[2];

	public static int[] playerMoney = new int[2];

	public static int[] bonuses = new int[2];

	public static int[] resultStats = new int[7];

	public static boolean bossMode = false;

	public byte[] roundWins = new byte[2];
	
	public static boolean fieldReset = false;

	public static boolean fieldLocked = false;

	public static int totalRounds = 0;

	public static int baseValue = 0;

	public static int timeLeft = 0;

	public static int rollSpeed;

	public static int rollRemainder;

	public static int enemiesDefeated;

	public static int bonusRoll;

	public int[] bonusCounts = new int[4];

	public static int frameSkip = 0;

	public int selectedIndex = -1;

	public static int currentRound = 0;

	public int energy = 100;

	public int animFrame = 0;

	public int cursor = 0;

	public int cursorOffset = 0;

	public static int savedCursor = -1;

	public int scrollPos2 = 0;

	public static int distance = 100;

	public static byte[] lineBuffer = new byte[10240];

	public static int selectedLevel = 0;
	
	public static int difficulty = 3;

	public static int optionMode = 1;

	public static boolean hardMode = false;

	public static boolean fontLoaded = false;

	public int frameIndex = 0;

	public int coinCount = 0;

	public static int cursorX = 0;

	public static int activeMusic = -1;
	
	public static int nextMusic = -1;

	public static int fadeTarget;

	public static int fadeSpeed;

	public static int pending = -1;
	
	public static int pendingArg;
	
	public static int[] selectedOptions = new int[2];
	
	public byte musicVolume2 = 3;
	
	public static int cellWidth = 0;

	public static int cellHeight = 0;

	public static int gridX = 0;

	public static int gridY = 0;

	public static int gridSize = 0;

	public static int animTick2 = 0;

	public static int returnMode = 0;
	
	public static byte lastEvent2 = 1;
	
	public static byte lastState;

	public static boolean staticBackdrop = false;

	public static int cursorTarget = -1;

	public static int phase = 5;

	public static boolean hasTimer = false;

	public static boolean isReady = false;

	public static boolean reviewed = false;

	public static boolean[] achieved = new boolean[9];

	public static boolean cancelRequested = false;
	
	public static int paintFlags = 0;
	
	public static int prevDifficulty = 0;

	public static int pendingLast = 0;
	
	public static boolean reposition = false;
	
	public static int bonusValue = 0;
	
	public static boolean soundOn = true;
	
	public static int scoreOffset = 0;
	
	public static int defaultRow = 0;
	
	public static boolean dirty2 = false;

	public static String[] names = new String[10];

	public static int[] scores = new int[10];

	public static byte[] ranks = new byte[10];

	public static String[] initials = new String[10];

	public static char[] grades = new char[10];

	public static byte[] flags = new byte[10];
	
	public static int scrollPos = 0;

	public static int scrollPage = 0;

	public static int entryCount = 0;

	public static int flagBits = 0;
	
	public static int difficultyMode = 0;
	
	public static int hours = 0;

	public static int minutes = 0;

	public static int seconds = 0;

	public static String summaryLine = null;
	
	public static String scoreLine = null;
	
	public static boolean summaryShown = false;

	public static String enteredName = null;

	public static int nameCursor = 0;

	public static char[] nameChar = new char[1];

	public static int insertSlot = 0;

	public static boolean noSaveFound = false;
	
	public static byte[] animIndexTable = new byte[]{0, 1, 2, 3, 2, 4, 4, 5, 6};
	public static byte[] scriptIndexTable = new byte[]{0, 1, 2, 3, 2, 4, 4};

	public static byte[] spriteIdTable = new byte[]{33, 31, 30, 32, 37, 29, 36, 34, 28};

	public static byte[] unitSpriteTable = new byte[]{6, 11, 7, 9, 21, 8, 10};
	public static byte[] playerSpriteIds = new byte[]{12, 13, 14, 15, 22, 16, 17};

	public static byte[] roundTable = new byte[]{9, 10, 7, 11, 12, 8, 13, 5, 6};
	public static byte[] optionTable = new byte[]{9, 10, 11, 12, 13, 5, 6};

	public static byte cycleCounter = -1;

	public static byte[][] levelPairs = new byte[][]{{0, 0}, {0, 1}, {0, 2}, {3, 0}, {3, 1}, {1, 0}, {1, 1}, {2, 0}, {2, 1}};

	/**
	 * Indexed [tilesetId][counter]. Row 0 has four entries and the others three, so counter 3 is
	 * valid only with tilesetId 0. themeLightColors has the same shape.
	 */
	public static int[][] themeShadeColors = new int[][]{{7713495, 15576947, 10067830, 11212289}, {13532116, 13751765, 15028283}, {4737096, 4210520, 8851969}, {9316379, 2572943, 7869447}};

	public static int[][] themeLightColors = new int[][]{{16777215, 16777215, 16777215, 16755802}, {16777215, 16777215, 16356161}, {16777215, 16753490, 15488834}, {16777215, 16777215, 16755802}};

	public static int[][] levelParams = new int[][]{{8, 4, 4, 0, 4, 5, 0, 10, 15, 18}, {42, 3, 4, 0, 6, 7, 0, 8, 11, 4}, {60, 3, 4, 0, 7, 8, 0, 8, 8, 10}, {80, 1, 2, 0, 3, 3, 0, 3, 4, 4}};

	public static byte[][] trainingTable = new byte[][]{{0, 1, 2, 3, 4}, {0, 5}, {0, 6, 7}, {8, 9}};
	public static short[] thresholds = new short[]{30, 45, 60, 99, 0};
	public static byte[] tempoTable = new byte[]{26, 42, 52};

	public static long lastTickMillis = 0;

	public static int frameSeq = 0;

	public int camTargetX;

	public int camTargetY;

	public boolean camFollow = true;

	public static int[] enemyX = new int[12];

	public static int[] positionsY = new int[12];

	public static int[] enemySpeed = new int[12];

	public static int[] enemyTimer = new int[12];

	public static int[] enemyFlags = new int[12];

	public static int[] enemyAnimState = new int[12];

	public static AnimationPlayer[] buttons;

	public static Car[] enemyTargets = new Car[12];

	public static Car[] slotOwners = new Car[12];

	public static int nextSeed;

	public static int lastRoll;

	public static int lastScore;

	public static int rollBase;
	
	public static int inputLatch;

	public static boolean debugMode = false;

	public static byte cheatMatched = -1;

	public static final int[][] blockMasks = new int[][]{{16384, 65536, 512, 32768, 256, 1024}, {256, 1024, 32768, 512, 16384, 65536}, {8192, 16384, 256, 2048, 65536, 1024}, {2048, 65536, 1024, 8192, 16384, 256}};

	public static byte cheatCandidate = -1;

	public static byte cheatIndex = -1;

	public static int tileOffset = 0;

	public static int fieldTop = 0;

	public static int cameraX = 0;

	public static int animDelay = -20;

	public static byte[][] loadedPak;

	public static String pakName;

	public static boolean fieldReady = false;

	public static boolean wasPaused = false;

	public static int musicVolume = 80;

	public static boolean needsReload = false;

	public static boolean flipX = false;

	public static Player[] musicPlayers;
	
	public static Player[] soundPlayers;

	public static byte[][] musicData;
	
	public static byte[][] musicTable;
	
	public static byte[] maskBytes = new byte[1024];

	public static byte[] lineBuffer2 = new byte[1024];

	public static int maskWidth;

	public static long blinkTick;

	public static boolean isDone;

	public static int stageWidth;

	public static int stageHeight;

	public static boolean soundReady;

	public static int stageLevel;

	private boolean firstFrame = true;
	
	public static byte[] extraData;
	
	public byte fieldMode;

	public int index;

	public int scratchValue;

	public int scratchDx;

	public int scratchDy;

	public int menuIndex;

	public static byte currentState = 62;

	public static byte nextState = 1;

	public static boolean pauseRequested = false;

	public static Random random = null;

	public static int seedCount = 0;
	
	// Runs requests queued through pendingSoundId and the three values beside it.
	public Thread loopThread = new Thread(new Runnable() {
		// Polls without blocking. Thread.yield only lets other threads run, so the loop keeps
		// spinning while the slot is empty.
		public final void run() {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			while (true) {
				int i = pendingSoundId;
				if (i > -1) {
					playSound(pendingSoundId, pendingVolume, pendingPan, pendingLoops);
					pendingSoundId = -1;
				} else {
					Thread.yield();
				}
			}
		}
	});

	public static long startMillis;

	public static byte[] saveBuffer = new byte[33];

	public static boolean recordLoaded;

	public static byte[] recordHeader = new byte[207];

	public static byte[] digits = new byte[6];

	public static byte[] textBytes = new byte[5];

	public static Object previousScreen = null;

	public boolean suspended;

	static {
		// WAV header pieces and IMA ADPCM tables; this initializer does not use them.
		boolean[] flagDefaults = {false, false, false, false, false};
		short[] adpcmIndexTable = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
		short[] adpcmStepTable = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73,
				80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544,
				598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024,
				3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
				15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
		byte[] riffTag = {82, 73, 70, 70};
		byte[] waveTag = {87, 65, 86, 69};
		byte[] fmtTag = {102, 109, 116, 32};
		byte[] dataTag = {100, 97, 116, 97};
		byte[] fmtSize = {16, 0, 0, 0};
		byte[] formatPcm = {1, 0};
		byte[] channels = {1, 0};
		byte[] sampleRate = {64, 31, 0, 0};
		byte[] byteRate = {64, 31, 0, 0};
		byte[] blockAlign = {1, 0};
		byte[] bitsPerSample = {8, 0};
	}

	public static final void setTimerMode(int i) {
		int duration, seq;
		if (i == 0) {
			duration = 800;
			seq = 4;
		} else {
			duration = 1000;
			seq = 6;
		}

		// The shake end time is taken from currentTime, so currentTime must be up to date when
		// this is called. Mode 0 shakes for 800 ms with amplitude 4; any other mode shakes for
		// 1000 ms with amplitude 6.
		lastTickMillis = currentTime + duration;
		frameSeq = seq;
	}

	public final void drawHorizon(int h, int dy) {
		// Draws 160 columns of backBuffer from source x = cameraX, since h is its negation. The
		// rest of the 176-pixel screen gets a mirrored copy (transform 2) of the last columns of
		// that strip. With cameraX 0 the regions are 160 and 16 wide; with cameraX 142 they are 18
		// and 158.
		graphics.drawRegion(backBuffer, -h, 0, 160 + h, 173, 0, 0, dy, 20);
		index = 176 - (160 + h);
		graphics.drawRegion(backBuffer, 160 - index, 0, index, 173, 2, h + 160, dy, 20);
	}

	public final void drawShadowBands() {
		// Eight bands are stacked upward from bandTop, the horizon's top, 117 pixels in all. Each
		// band is one shadeColor step darker than the one below it. Skipped when highlightColor
		// fills the view or in state 46.
		int bandTop = 8 - animDelay;
		int baseColor = themeShadeColors[tilesetId][counter];

		if (highlightColor < 0 && currentState != 46) {
			graphics.setColor(baseColor);
			graphics.fillRect(0, bandTop - 4, 176, 4);

			int color = shadeColor(baseColor, baseColor, 1);
			graphics.setColor(color);
			graphics.fillRect(0, bandTop - 9, 176, 5);

			color = shadeColor(baseColor, color, 2);
			graphics.setColor(color);
			graphics.fillRect(0, bandTop - 13, 176, 4);

			color = shadeColor(baseColor, color, 3);
			graphics.setColor(color);
			graphics.fillRect(0, bandTop - 18, 176, 5);

			color = shadeColor(baseColor, color, 4);
			graphics.setColor(color);
			graphics.fillRect(0, bandTop - 23, 176, 5);

			color = shadeColor(baseColor, color, 5);
			graphics.setColor(color);
			graphics.fillRect(0, bandTop - 29, 176, 6);

			color = shadeColor(baseColor, color, 6);
			graphics.setColor(color);
			graphics.fillRect(0, bandTop - 37, 176, 8);

			color = shadeColor(baseColor, color, 7);
			graphics.setColor(color);
			graphics.fillRect(0, bandTop - 117, 176, 80);

		}
	}

	// Steps the color one shade darker; the decrement depends on the theme's base color.
	public final int shadeColor(int baseColor, int color, int step) {
		// The decrement is the same for every step, and only baseColor picks it. 328965 is
		// 0x050505, taking 5 off each of red, green and blue. 328963 (0x050503) takes 3 off blue
		// instead. 328192 (0x050200) takes 2 off green and leaves blue alone. The special cases
		// are entries of themeShadeColors.
		switch (baseColor) {
			case 9316379:
				color -= 328963;
				break;
			case 7869447:
			case 8851969:
			case 11212289:
				color -= 328192;
				break;
			default:
				color -= 328965;
				break;
		}

		return color;
	}

	public final void drawTrack() {
		// Flat-fill path, used while a request is pending, or with staticBackdrop only on
		// frameSkip 0 and 6. Otherwise the camera follows the players and the scrolling horizon is
		// drawn.
		if (pending != -1 || staticBackdrop && (frameSkip == 0 || frameSkip == 6)) {
			graphics.setClip(0, 37, 176, 164);
			int i = 0;
			if (pending != -1) {
				paintFlags = 3;
			}

			// Bit 1 paints the three upper bands (y 37 to 102) and bit 2 the two lower ones (102
			// to 205, cut at the clip bottom 201). A pending request forces both. The flags are
			// cleared after one paint.
			if ((paintFlags & 1) != 0) {
				graphics.setColor(1048638);
				graphics.fillRect(0, 37, 176, 31);
			}

			if ((paintFlags & 1) != 0) {
				graphics.setColor(2228354);
				graphics.fillRect(0, 68, 176, 25);
			}

			if ((paintFlags & 1) != 0) {
				graphics.setColor(3342533);
				graphics.fillRect(0, 93, 176, 9);
			}

			if ((paintFlags & 2) != 0) {
				graphics.setColor(3342533);
				graphics.fillRect(0, 102, 176, 17);
			}

			if ((paintFlags & 2) != 0) {
				graphics.setColor(4325631);
				graphics.fillRect(0, 119, 176, 86);
			}

			paintFlags = 0;
		} else {
			if (currentState != 2 && currentState != 3 && currentState != 50 && currentState != 64 && camFollow) {
				// For each player, if it leaves the view the camera jumps so that player sits on
				// the edge. Within 40 pixels of an edge, the camera moves at most 2 pixels per
				// frame toward centering the two players' midpoint. Player 1 is handled after
				// player 0, so its correction lands last.
				if (players[0].posX < cameraX) {
					cameraX -= cameraX - players[0].posX;
				} else if (players[0].posX < cameraX + 40) {
					// Example: posX 30 and 110 with cameraX 10 give (140 - 176) / 2 - 10 = -28,
					// which is clamped to -2.
					index = (players[0].posX + players[1].posX - 176) / 2 - cameraX;
					if (index < -2) {
						index = -2;
					} else if (index > 2) {
						index = 2;
					}

					cameraX += index;
				} else if (players[0].posX > cameraX + 176) {
					cameraX += players[0].posX - (cameraX + 176);
				} else if (players[0].posX > cameraX + 176 - 40) {
					index = (players[0].posX + players[1].posX - 176) / 2 - cameraX;
					if (index < -2) {
						index = -2;
					} else if (index > 2) {
						index = 2;
					}

					cameraX += index;
				}

				if (players[1].posX < cameraX) {
					cameraX -= cameraX - players[1].posX;
				} else if (players[1].posX < cameraX + 40) {
					index = (players[1].posX + players[0].posX - 176) / 2 - cameraX;
					if (index < -2) {
						index = -2;
					} else if (index > 2) {
						index = 2;
					}

					cameraX += index;
				} else if (players[1].posX > cameraX + 176) {
					cameraX += players[1].posX - (cameraX + 176);
				} else if (players[1].posX > cameraX + 176 - 40) {
					index = (players[1].posX + players[0].posX - 176) / 2 - cameraX;
					if (index < -2) {
						index = -2;
					} else if (index > 2) {
						index = 2;
					}

					cameraX += index;
				}

				// The range 0..142 keeps both drawHorizon regions at least 16 pixels wide.
				if (cameraX > 142) {
					cameraX = 142;
				} else if (cameraX < 0) {
					cameraX = 0;
				}

				// Half the players' average height, shifted. With both posY at 200, 400 / 4 - 84 =
				// 16, which becomes -4 after the 20 shift. The floor makes -42 the lowest result.
				animDelay = (players[0].posY + players[1].posY) / 4 - 84;
				if (animDelay < -22) {
					animDelay = -22;
				}

				animDelay -= 20;
				// camTargetX and camTargetY hold the unshaken position, and the shake offsets from
				// it using randomBetween over -frameSeq..frameSeq. cameraX keeps the shaken value,
				// so the next frame's follow step starts from it.
				camTargetX = cameraX;
				camTargetY = animDelay;
				// Shake the view until lastTickMillis passes.
				if (currentTime < lastTickMillis) {
					cameraX = camTargetX + randomBetween(-frameSeq, frameSeq);
					animDelay = camTargetY + randomBetween(-frameSeq, frameSeq);
				}

				// Clamped again because the shake can push cameraX past the bounds.
				if (cameraX > 142) {
					cameraX = 142;
				} else if (cameraX < 0) {
					cameraX = 0;
				}
			}

			tileOffset = cameraX;
			fieldTop = animDelay - 8;
			graphics.setClip(0, 37, 176, 164);
			if (highlightColor < 0) {
				drawHorizon(0 - cameraX, 8 - animDelay);
				// When the horizon top sits more than 29 pixels below 8, the gap from the clip top
				// at 37 gets the theme's shade color. With animDelay -42 that is 21 pixels.
				index = 8 - animDelay - 29;
				if (index > 0) {
					scratchValue = themeShadeColors[tilesetId][counter];
					graphics.setColor(scratchValue);
					graphics.fillRect(0, 37, 176, index);
				}

				// From the bottom of the backdrop image down to the clip bottom at 201, fill with
				// the theme's light color.
				index = 8 - animDelay + backBuffer.getHeight();
				scratchValue = 201 - index;
				if (scratchValue > 0) {
					scratchDx = themeLightColors[tilesetId][counter];
					graphics.setColor(scratchDx);
					graphics.fillRect(0, index, 176, scratchValue);
				}
			} else {
				graphics.setColor(highlightColor);
				graphics.fillRect(0, 37, 176, 164);
			}

			drawShadowBands();
		}
	}
}
