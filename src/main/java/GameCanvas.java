/*
 * Runs a two-fighter game on one MIDP canvas: run repaints in a loop, and paint calls update,
 * which folds in the keys gathered since the last frame and acts on currentState. Most state is
 * static and is shared by the frame loop, the key callbacks and the sound thread. Paks are read
 * one at a time into loadedPak, so each step that decodes an entry must come after the loadPak of
 * its pak. States 62, 61 and 20 load the game, 6 to 10 are menus, 19 loads a fight, 29, 38 and 41
 * run it, 45 ends it, and 2 and 3 pause it. Record store ROK holds settings and scores in record 1
 * and an arcade run in record 2.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Sound request slot polled by loopThread, with -1 meaning empty. Write the loop count, volume
	 * and extra fields before the id, because the thread starts playing as soon as it sees an id above
	 * -1.
	 */
	public static volatile int pendingSoundId = -1;
	public static int pendingLoopCount;
	public static int pendingVolumePercent;
	public static int pendingExtra;

	public static boolean paused = false;

	public static boolean paused2 = false;
	
	public static int[] spriteTransforms = new int[]{0, 2, 1, 3, 5, 4, 7, 6};
	
	// Per font: character code to glyph frame
	public static short[][] charMap;
	// Per font: [0] letter spacing, [1] line height, [2] space width
	public static short[][] fontMetrics;
	/**
	 * Entries of TEXT.pak, kept from boot step 18. Screens index them by fixed ids: for example,
	 * 36 plus a character id is that character's name, 121 to 150 seed the default score table,
	 * and 151 to 158 label the options menu.
	 */
	public static byte[][] textData;
	public static byte[][] byteRows;

	public static int pageIndex;

	/**
	 * Set by showNotify when the canvas comes back in a fight or result state. switchToMenu then
	 * opens the pause menu on the next frame in states 29, 38 or 41. Resuming from the menu and
	 * leaveFight both clear it.
	 */
	public static boolean pauseOnShow = false;

	// back buffer for double buffering
	public static Image backBuffer = null;

	// loaded images by slot
	public static Image[] images = null;

	// image slot indexed by pak entry and palette
	public static int[][] imageSlots = null;

	/**
	 * Set by paint on every frame. All drawing helpers write through it, so they work only while
	 * paint runs.
	 */
	public static Graphics graphics = null;

	public static int animTick = 0;
	
	/**
	 * Start of the current second for tickClock. It advances in whole 1000 ms steps instead of
	 * jumping to currentTime, so leftover milliseconds carry into the next second. showNotify and
	 * startRound reset it to now.
	 */
	public long lastFrameTime = 0;

	/**
	 * Taken once at the top of each update, so every check in one frame sees the same time.
	 */
	public static long currentTime = 0;

	public static int frameCounter = 0;

	/**
	 * Counts update calls. In the menus, frames % 5 < 2 picks the first of two arrow frames. The
	 * bonus stages spawn on multiples of 12 or 16.
	 */
	public static int frames = 0;

	/**
	 * Growth step of the pause panels. It is set to 3 when a menu opens and counted down once per
	 * frame in states 2 and 3. A panel side is (2 << (3 - step)) + 2 tiles, so steps 3, 2, 1 and 0
	 * give 4, 6, 10 and 18 tiles. The rows of text appear only at 0.
	 */
	public static int panelStep = 0;

	public static int fadeStep = 0;

	public static boolean forceTick = false;
	
	public static boolean dirty = false;

	public long lastPaintMillis = 0;
	
	/**
	 * Non-null while a pause menu covers the fight: switchToMenu stores this canvas here, and
	 * choosePauseRow puts previousScreen back. updateObjects moves objects only while it is null,
	 * so they hold still under the menu.
	 */
	public static Object currentScreen = null;

	/**
	 * When false, paintSelectScreen draws no unlock badges and the random slot stops cycling.
	 */
	public static boolean active = true;

	public static boolean needsInit = true;

	/**
	 * A color of 0 or more makes drawTrack paint one flat fill instead of the scrolling horizon,
	 * and drawShadowBands then draws nothing. -1 keeps the normal backdrop.
	 */
	public static int highlightColor = -1;

	public static int highlightTimer = -1;

	/**
	 * tilesetId and tilesetVariant select the theme colors from themeShadeColors and
	 * themeLightColors. loadTileset records both even when it skips the load.
	 */
	public static int tilesetId;

	public static int tilesetVariant;

	public static int flashTimer = -1;

	/**
	 * Parts of the HUD that paintHud should redraw: 1 top strip, 2 round timer, 4 and 8 the gauges
	 * of players 0 and 1, 16 and 32 their names, 64 the round-win marks, 128 the bottom strip, 256
	 * the soft key icon. 511 sets all nine, and paintHud clears the mask when it is done.
	 */
	public static int hudMask = 0;

	public static String lastError = null;

	public static int lastEvent = 0;

	public static int messageTimer = 0;

	/**
	 * Heading of the score table in state 7: the text at id 9, or the unlock message returned by
	 * resolveUnlock after an arcade win.
	 */
	public static String headerText;

	public static boolean loadedSave = false;

	/**
	 * Kept only as four bytes of the progress record: saveProgress writes it and loadProgress
	 * reads it back.
	 */
	public static int gameState = 0;
	// animation sets of the two fighters
	public static AnimationData[] animLoaders = new AnimationData[2];
	/**
	 * Boot step 20 loads fontAnim, objectAnim, panelAnim and menuAnim from BASIC_ANIM.pak entries
	 * 0 to 3 and hands each to its sprites. glyphSprite measures and draws all text, iconSprite
	 * draws the menu art, and panelSprite draws the pause panel tiles.
	 */
	public static AnimationPlayer sparePanelSprite = new AnimationPlayer();
	public static AnimationData menuAnim = new AnimationData();
	public static AnimationPlayer iconSprite = new AnimationPlayer();
	public static AnimationData objectAnim = new AnimationData();
	public static AnimationPlayer spareObjectSprite = new AnimationPlayer();
	public static AnimationData fontAnim = new AnimationData();
	public static AnimationPlayer glyphSprite = new AnimationPlayer();
	public static AnimationData panelAnim = new AnimationData();
	public static AnimationPlayer panelSprite = new AnimationPlayer();
	// the two fighters
	public static Car[] players = new Car[2];
	/**
	 * setUpFight points each entry at the same car as players, so refreshing reserves during a
	 * fight draws the fighters.
	 */
	public static Car[] reserves = new Car[2];
	
	public int inputCount;

	// selected character of each fighter
	public static int[] characterIds = new int[2];

	// palette used by each fighter
	public int[] palettes = new int[2];

	public int[] pictureIndexes = new int[2];

	/**
	 * Only entry 0 is used. It holds the arcade score, which the main menu clears, wins and bonus
	 * stages raise, and the run save stores.
	 */
	public static int[] playerScores = new int[2];

	public static int[] bonuses = new int[2];

	public static int[] resultStats = new int[7];

	/**
	 * Set when player 1 is a boss (id 7 or 8). Player 1 then loads no script and shares player 0's
	 * in setUpFight, slot 37 is not loaded for it, and isBonusRound stays false.
	 */
	public static boolean bossMode = false;

	/**
	 * Rounds won by each fighter in this fight. endRound ends the fight at two, and paintHud draws
	 * one mark per win.
	 */
	public byte[] roundWins = new byte[2];
	
	public static boolean fieldReset = false;

	public static boolean fieldLocked = false;

	public static int totalRounds = 0;

	public static int baseValue = 0;

	/**
	 * Seconds left in the round: 60 from startRound, 20 on a bonus stage. tickClock counts it down
	 * outside the tutorial.
	 */
	public static int timeLeft = 0;

	public static int rollSpeed;

	public static int rollRemainder;

	/**
	 * Counts objects broken on a bonus stage, and plain objects broken by updateObjectsFor in a
	 * fight. A bonus stage pays 100 points for each.
	 */
	public static int enemiesDefeated;

	public static int bonusRoll;

	public int[] bonusCounts = new int[4];

	/**
	 * Game mode set by the main menu: 1 arcade, 4 versus, 5 training, 6 tutorial.
	 */
	public static int mode = 0;

	/**
	 * Level passed to resolveUnlock, which reads it to pick the unlock. saveProgress also turns
	 * cycleTilesets on when it is 2. -1 means no level.
	 */
	public int choice = -1;

	/**
	 * Arcade round index. isBonusRound makes rounds 3 and 6 bonus stages, and reaching 9 brings
	 * the boss.
	 */
	public static int currentRound = 0;

	public int energy = 100;

	public int animFrame = 0;

	/**
	 * Select screen slot 0 to 7, where 7 stands for the cycling random pick. State 8 keeps it at
	 * 0, so the main menu lists from text id 0.
	 */
	public int cursor = 0;

	/**
	 * Highlighted row of the main menu, 0 to 6.
	 */
	public int cursorOffset = 0;

	public static int savedCursor = -1;

	public int scrollPos2 = 0;

	/**
	 * Reflectable objects bounce back only while this stays above 74. It starts at 100.
	 */
	public static int distance = 100;

	// buffer in which an image file is assembled before decoding
	public static byte[] imageBuffer = new byte[10240];

	/**
	 * Row of levelParams, 0 to 3, used for the opponent's round parameter. An arcade run ended by
	 * beating the boss raises it by one, up to 3.
	 */
	public static int selectedLevel = 0;
	
	public static int difficulty = 3;

	public static int optionMode = 1;

	public static boolean hardMode = false;

	public static boolean fontLoaded = false;

	public int frameIndex = 0;

	public int coinCount = 0;

	/**
	 * Step counter shared by loading states 61, 20 and 19. Each resets it to 0 when it hands over.
	 */
	public static int loadStep = 0;

	/**
	 * Track that playStateMusic last started. -1 makes the next state change start its track
	 * again; resetRunState and the music toggle set it to -1.
	 */
	public static int activeMusic = -1;
	
	public static int nextMusic = -1;

	public static int fadeTarget;

	public static int fadeSpeed;

	/**
	 * When not -1, drawTrack takes the flat-fill path with all bands, and tutorial part one
	 * ignores goals.
	 */
	public static int pending = -1;
	
	public static int pendingArg;
	
	/**
	 * Training menu choice: [0] picks a row of trainingTable (0 to 3) and [1] a level within that
	 * row. Changing [0] resets [1] to 0.
	 */
	public static int[] selectedOptions = new int[2];
	
	// Bit flags: 1, 2 pending unlocks; 4, 8 unlocked; 0x10, 0x20, 0x40 progress marks
	public byte unlockFlags = 3;
	
	/**
	 * tileWidth through panelTiles are recomputed on every pause panel paint, from the panel tile
	 * frame and panelStep.
	 */
	public static int tileWidth = 0;

	public static int tileHeight = 0;

	public static int panelX = 0;

	public static int panelY = 0;

	public static int panelTiles = 0;

	/**
	 * Highlighted pause menu row; row 0 is continue.
	 */
	public static int pauseRow = 0;

	public static int returnMode = 0;
	
	/**
	 * State that resume returns to. paintPlayfield also reads it to pick which fighters to draw
	 * behind the menu.
	 */
	public static byte stateBeforeMenu = 1;
	
	public static byte lastState;

	public static boolean tutorialActive = false;

	/**
	 * -1 before the first step. update then calls advanceTutorial at once, which makes step 0
	 * current.
	 */
	public static int tutorialStep = -1;

	/**
	 * Steps in the current part: 5 in part one, 4 in part two. Reaching the count ends the
	 * tutorial.
	 */
	public static int tutorialStepCount = 5;

	public static boolean tutorialPartOne = false;

	public static boolean tutorialPartTwo = false;

	public static boolean reviewed = false;

	/**
	 * Goal-reached flags: 0 to 4 for part one steps, 5 to 8 for part two steps 0 to 3. This
	 * matches update's lookup achieved[partOne ? step : 5 + step].
	 */
	public static boolean[] achieved = new boolean[9];

	public static boolean cancelRequested = false;
	
	/**
	 * Bands for drawTrack's flat path: bit 1 draws the upper three, bit 2 the lower two. drawTrack
	 * clears it after drawing.
	 */
	public static int paintFlags = 0;
	
	public static int prevDifficulty = 0;

	public static int pendingLast = 0;
	
	public static boolean reposition = false;
	
	/**
	 * Counts the part two steps that advanceTutorial skipped.
	 */
	public static int bonusValue = 0;
	
	/**
	 * Saved setting. loadGame also copies its stored value into tutorialActive.
	 */
	public static boolean soundOn = true;
	
	public static int scoreOffset = 0;
	
	/**
	 * Palette given to player 1 when the tutorial ends outside mode 6.
	 */
	public static int defaultRow = 0;
	
	public static boolean dirty2 = false;

	/**
	 * names through flags are parallel score table rows, with row 0 the best, ordered by score.
	 * nextArcadeRound inserts a row by shifting the rows below it down, and the tenth row drops
	 * off.
	 */
	public static String[] names = new String[10];

	public static int[] scores = new int[10];

	public static byte[] ranks = new byte[10];

	public static String[] initials = new String[10];

	public static char[] grades = new char[10];

	public static byte[] flags = new byte[10];
	
	public static int scrollPos = 0;

	public static int scrollPage = 0;

	public static int entryCount = 0;

	/**
	 * Total seconds played. tickClock counts it, the save stores it as four bytes, and splitTime
	 * and paintResult display it.
	 */
	public static int timerSeconds = 0;
	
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

	/**
	 * Set by loadProgress when the store holds no record. The first pass through state 20 then
	 * seeds the score table from text and writes record 1.
	 */
	public static boolean noSaveFound = false;
	
	// pak entry per character
	public static byte[] animIndexTable = new byte[]{0, 1, 2, 3, 2, 4, 4, 5, 6};
	/**
	 * Seven entries, one per character 0 to 6, each giving a SCRIPT.pak entry. Player 1 skips the
	 * lookup in bossMode.
	 */
	public static byte[] scriptIndexTable = new byte[]{0, 1, 2, 3, 2, 4, 4};

	/**
	 * SPRITE.pak entry of each character 0 to 8. loadFighterAsset step 3 decodes it into image
	 * slot 9 or 10.
	 */
	public static byte[] spriteIdTable = new byte[]{33, 31, 30, 32, 37, 29, 36, 34, 28};

	/**
	 * SPRITE.pak entry that loadFighterAsset step 4 loads into slot 36 plus the player number;
	 * seven entries, for characters 0 to 6.
	 */
	public static byte[] unitSpriteTable = new byte[]{6, 11, 7, 9, 21, 8, 10};
	public static byte[] playerSpriteIds = new byte[]{12, 13, 14, 15, 22, 16, 17};

	public static byte[] roundTable = new byte[]{9, 10, 7, 11, 12, 8, 13, 5, 6};
	public static byte[] optionTable = new byte[]{9, 10, 11, 12, 13, 5, 6};

	public static byte cycleCounter = -1;

	public static byte[][] levelPairs = new byte[][]{{0, 0}, {0, 1}, {0, 2}, {3, 0}, {3, 1}, {1, 0}, {1, 1}, {2, 0}, {2, 1}};

	/**
	 * Indexed [tilesetId][tilesetVariant]. Row 0 has four entries and the others three, so variant 3 is
	 * valid only with tilesetId 0. themeLightColors has the same shape.
	 */
	public static int[][] themeShadeColors = new int[][]{{7713495, 15576947, 10067830, 11212289}, {13532116, 13751765, 15028283}, {4737096, 4210520, 8851969}, {9316379, 2572943, 7869447}};

	public static int[][] themeLightColors = new int[][]{{16777215, 16777215, 16777215, 16755802}, {16777215, 16777215, 16356161}, {16777215, 16753490, 15488834}, {16777215, 16777215, 16755802}};

	/**
	 * One row per selectedLevel, with ten values per round. setUpFight gives player 1
	 * levelParams[selectedLevel][currentRound % 10] as its roundParam.
	 */
	public static int[][] levelParams = new int[][]{{8, 4, 4, 0, 4, 5, 0, 10, 15, 18}, {42, 3, 4, 0, 6, 7, 0, 8, 11, 4}, {60, 3, 4, 0, 7, 8, 0, 8, 8, 10}, {80, 1, 2, 0, 3, 3, 0, 3, 4, 4}};

	/**
	 * Training choices: the row comes from selectedOptions[0] and the entry from
	 * selectedOptions[1]. The entry plus 171 is the text id of the level's name.
	 */
	public static byte[][] trainingTable = new byte[][]{{0, 1, 2, 3, 4}, {0, 5}, {0, 6, 7}, {8, 9}};
	public static short[] thresholds = new short[]{30, 45, 60, 99, 0};
	public static byte[] tempoTable = new byte[]{26, 42, 52};

	/**
	 * shakeEndMillis and shakeAmplitude are set by shakeView. drawTrack shakes the camera while
	 * currentTime is below shakeEndMillis.
	 */
	public static long shakeEndMillis = 0;

	public static int shakeAmplitude = 0;

	public int camTargetX;

	public int camTargetY;

	public boolean camFollow = true;

	/**
     * The object arrays, objectSprites, objectOwners and slotOwners are parallel. Index i is object slot
     * i, 0-11.
     */
	public static int[] objectX = new int[12];

	public static int[] objectY = new int[12];

	public static int[] objectSpeedX = new int[12];

	public static int[] objectSpeedY = new int[12];

	public static int[] objectFlags = new int[12];

	public static int[] objectHitSequence = new int[12];

	/**
	 * Created in boot step 15 with twelve players, one per object slot. The select and title
	 * screens also draw entries 0 to 8.
	 */
	public static AnimationPlayer[] objectSprites;

	/**
	 * Car the object belongs to and threatens. updateObjectsFor hands the object to a car that
	 * turns it back.
	 */
	public static Car[] objectOwners = new Car[12];

	/**
	 * Car whose objectSlot may hold this slot. linkObjectAheadOfOpponent and linkObjectAtOpponent
	 * set it to the opponent. When the object goes, updateObjects clears the slot from both this
	 * car and objectOwners.
	 */
	public static Car[] slotOwners = new Car[12];

	/**
	 * Key bits gathered by keyPressed since the last frame. updateKeys folds them in and clears
	 * them.
	 */
	public static int pendingPressed;

	/**
	 * Key bits gathered by keyReleased since the last frame.
	 */
	public static int pendingReleased;

	public static int keysDown;

	/**
	 * Keys pressed and released between the same two frames. They count as down for one frame, and
	 * updateKeys removes them from keysDown on the next.
	 */
	public static int keysTapped;
	
	public static int previousKeys;

	public static boolean debugMode = false;

	/**
	 * Index of the row that keyPressed completed, or -1. applyCheat uses it once and clears it.
	 */
	public static byte cheatMatched = -1;

	/**
	 * Each row is six key bits, as keyToMask gives them for number keys 1 to 9. keyPressed matches
	 * one row at a time.
	 */
	public static final int[][] cheatSequences = new int[][]{{16384, 65536, 512, 32768, 256, 1024}, {256, 1024, 32768, 512, 16384, 65536}, {8192, 16384, 256, 2048, 65536, 1024}, {2048, 65536, 1024, 8192, 16384, 256}};

	/**
	 * Row being matched, and with cheatIndex how many of its keys have matched so far, minus one.
	 * Both are -1 when no row is in progress.
	 */
	public static byte cheatCandidate = -1;

	public static byte cheatIndex = -1;

	/**
	 * Copy of cameraX taken by drawTrack. linkObjectOverStage uses it to place its object at the
	 * centre of the view.
	 */
	public static int scrollX = 0;

	public static int scrollY = 0;

	/**
	 * Left edge of the view in stage coordinates, kept within 0 to 142 while following the
	 * fighters. The menus use -72, set by loadGameAsset step 1.
	 */
	public static int cameraX = 0;

	/**
	 * Vertical view offset: the tileset image is drawn with its top at 8 - cameraY.
	 */
	public static int cameraY = -20;

	// entries of the last loaded pak file
	public static byte[][] loadedPak;

	// path of the pak file to load
	public static String pakName;

	/**
	 * Off until the options menu turns it on; playMusic does nothing while it is false.
	 * soundEnabled gates playSound the same way.
	 */
	public static boolean musicEnabled = false;

	public static boolean wasPaused = false;

	// volume in percent
	public static int musicVolume = 80;

	public static boolean soundEnabled = false;

	public static boolean flipX = false;

	/**
	 * Five MIDI players built from musicData. freeMusics closes idle ones, and playMusic rebuilds
	 * them when needed.
	 */
	public static Player[] musicPlayers;
	
	/**
	 * Nine WAV players, built in boot step 16. soundData is cleared right after, so loadSound has
	 * nothing to rebuild them from.
	 */
	public static Player[] soundPlayers;

	/**
	 * Entries of BGM.pak, kept after boot step 17 so loadMusic can rebuild a closed player.
	 */
	public static byte[][] musicData;
	
	public static byte[][] soundData;
	
	/**
	 * Output of wrapText, with lines joined by byte 10. wrappedLength gives how many bytes are
	 * valid.
	 */
	public static byte[] wrappedText = new byte[1024];

	/**
	 * Bytes of the line wrapText is building, ended by a zero byte. wrapText zeroes the first 256
	 * bytes after each line.
	 */
	public static byte[] lineBuffer = new byte[1024];

	public static int wrappedLength;

	/**
	 * Advanced by each select screen paint. When blinkTick % 4 is below 2 the blinking frames
	 * show.
	 */
	public static long blinkTick;

	/**
	 * In mode 5 this opens the pause menu, the same way the right soft key does.
	 */
	public static boolean menuRequested;

	/**
	 * Bit n is set when arcade character n has been beaten; 127 marks all of 0 to 6. Beaten
	 * characters are dimmed and cannot be picked in state 10.
	 */
	public static int beatenMask;

	public static int stageHeight;

	public static boolean soundReady;

	public static int stageLevel;

	/**
	 * True until run starts; paint draws nothing before then.
	 */
	private boolean initializing = true;
	
	public static byte[] stageData;
	
	public byte fieldMode;

	/**
	 * index, scratch and the other scratch fields are shared by many methods. A method must not
	 * rely on their values across a call to another method, because findCollision, loadImage and
	 * others overwrite them.
	 */
	public int index;

	public int scratchValue;

	public int scratchDx;

	public int scratchDy;

	public int menuIndex;

	/**
	 * State machine value read by update. 62 starts the boot load, and -1 ends run's loop.
	 */
	public static byte currentState = 62;

	/**
	 * State that loading state 20 moves to when it finishes.
	 */
	public static byte nextState = 1;

	/**
	 * Set by hideNotify. paint and run draw nothing until updateScreen clears it.
	 */
	public static boolean suspended = false;

	/**
	 * Created in run. randomBetween needs it, so it must not be called before run starts.
	 */
	public static Random random = null;

	public static int randomValue = 0;
	
	/**
	 * The field is initialised before the constructor body runs, so loopThread exists when start
	 * is called.
	 */
	// Runs requests queued through pendingSoundId and the three values beside it.
	public Thread loopThread = new Thread(new Runnable() {
		// Polls without sleeping at normal priority, yielding between checks.
		public final void run() {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			while (true) {
				// The id is read once, so the check and the call use the same value.
				int i = pendingSoundId;
				if (i > -1) {
					// Emptied before playing, so a request queued meanwhile waits for the next turn.
					pendingSoundId = -1;
					playSound(i, pendingLoopCount, pendingVolumePercent, pendingExtra);
				} else {
					Thread.yield();
				}
			}
		}
	});

	/**
	 * Time the current frame began. run holds each frame to at least 62 ms from it.
	 */
	public static long frameStartMillis;

	/**
	 * Run record buffer, 33 bytes. saveGame writes the resume flag in byte 0, then 20 bytes of
	 * settings and the clock, then 9 more bytes for record 2 or 2 for other records. loadGame
	 * replaces the array with the record it reads.
	 */
	public static byte[] saveBuffer = new byte[33];

	/**
	 * When true, loadGameAsset step 1 rotates through tilesets 1 to 3 with variant 2; otherwise it
	 * always loads tileset 0 with variant 3. Saved in the progress record.
	 */
	public static boolean cycleTilesets;

	/**
	 * Progress record 1. saveProgress fills its first 202 bytes, and the whole array is stored.
	 */
	public static byte[] progressRecord = new byte[207];

	public static byte[] digits = new byte[6];

	public static byte[] textBytes = new byte[5];

	public static Object previousScreen = null;

	/**
	 * Direction for drawArrow. Callers set it, draw, then clear it.
	 */
	public boolean pointLeft;

    public int subIndex;
    public int scratch;
    public int deltaY;
    public int loopIndex;
    public int assetIndex;
    public int spriteIndex;
    public int tempValue;
	public int slot;
	public int otherSlot;
	public int trainingLevel;
	public int cycleSlot;
	public int bufferIndex;
    public int rowIndex;
    public int digitIndex;

	/**
	 * Starts a camera shake from currentTime. Kind 0 shakes for 800 ms by up to 4 pixels, and any
	 * other kind for 1000 ms by up to 6. A new call replaces a shake still running.
	 */
	public static final void shakeView(int i) {
		int duration, amplitude;
		if (i == 0) {
			duration = 800;
			amplitude = 4;
		} else {
			duration = 1000;
			amplitude = 6;
		}

		shakeEndMillis = currentTime + duration;
		shakeAmplitude = amplitude;
	}

	/**
	 * Fills the 176-pixel width from the 160-wide backBuffer at height dy, where h is the negated
	 * cameraX. The first copy takes the image from x -h to its right edge. The second mirrors the
	 * rightmost strip (transform 2, TRANS_MIRROR) to fill the rest. With cameraX 10, source x 10,
	 * width 150 goes to x 0, then index 26 copies a mirrored strip from source x 134 to x 150.
	 */
	public final void drawHorizon(int h, int dy) {
		graphics.drawRegion(backBuffer, -h, 0, 160 + h, 173, 0, 0, dy, 20);
		index = 176 - (160 + h);
		graphics.drawRegion(backBuffer, 160 - index, 0, index, 173, 2, h + 160, dy, 20);
	}

	/**
	 * Paints eight bands upward from the horizon top at 8 - cameraY, each one shade darker than
	 * the band below. Their heights are 4, 5, 4, 5, 5, 6, 8 and 80 pixels, 117 in all. Nothing is
	 * drawn in state 46 or when a highlight color is set.
	 */
	public final void drawShadowBands() {
		int bandTop = 8 - cameraY;
		int baseColor = themeShadeColors[tilesetId][tilesetVariant];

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
		// The result is color minus a decrement chosen by baseColor alone. drawShadowBands passes
		// in the previous band's color, so the darkening builds up band by band.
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

	/**
	 * Paints the play area from y 37 to 201, as flat bands or as the scrolling horizon with the
	 * camera following both fighters, then adds the shadow bands.
	 */
	public final void drawTrack() {
		// Flat-fill path, used while a request is pending, or with tutorialActive only on
		// mode 0 and 6. Otherwise the camera follows the players and the scrolling horizon is
		// drawn.
		if (pending != -1 || tutorialActive && (mode == 0 || mode == 6)) {
			// In the flat path each band is drawn only when its paintFlags bit is set, and a
			// pending request asks for both bits.
			graphics.setClip(0, 37, 176, 164);
			if (pending != -1) {
				paintFlags = 3;
			}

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
			// The camera stays put in pause menu states 2 and 3, in states 50 and 64, and when
			// camFollow is off.
			if (currentState != 2 && currentState != 3 && currentState != 50 && currentState != 64 && camFollow) {
				// A fighter left of the view snaps the camera to it. A fighter within 40 pixels of
				// an edge eases the camera toward centring both fighters, by at most 2 pixels a
				// frame. Example: fighters at 100 and 200 with cameraX 80 put fighter 0 in the
				// left margin; the target is (300 - 176) / 2 = 62, the step of -18 clamps to -2,
				// and cameraX becomes 78.
				if (players[0].posX < cameraX) {
					cameraX -= cameraX - players[0].posX;
				} else if (players[0].posX < cameraX + 40) {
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

				// The same steps for fighter 1, starting from wherever fighter 0 left the camera.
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

				// Clamped before the shake, so the unshaken position saved in camTargetX is inside
				// 0 to 142.
				if (cameraX > 142) {
					cameraX = 142;
				} else if (cameraX < 0) {
					cameraX = 0;
				}

				// The view height follows a quarter of the summed fighter heights, less 84,
				// floored at -22 and then lifted by 20. Example: both fighters at y 200 give 400 /
				// 4 - 84 = 16, so cameraY is -4.
				cameraY = (players[0].posY + players[1].posY) / 4 - 84;
				if (cameraY < -22) {
					cameraY = -22;
				}

				cameraY -= 20;
				// camTargetX and camTargetY hold the unshaken position, and the shake offsets from
				// it using randomBetween over -shakeAmplitude..shakeAmplitude. cameraX keeps the
				// shaken value, so the next frame's follow step starts from it.
				camTargetX = cameraX;
				camTargetY = cameraY;
				// Shake the view until shakeEndMillis passes.
				if (currentTime < shakeEndMillis) {
					cameraX = camTargetX + randomBetween(-shakeAmplitude, shakeAmplitude);
					cameraY = camTargetY + randomBetween(-shakeAmplitude, shakeAmplitude);
				}

				// Clamped again, because the shake can push x outside 0 to 142.
				if (cameraX > 142) {
					cameraX = 142;
				} else if (cameraX < 0) {
					cameraX = 0;
				}
			}

			scrollX = cameraX;
			scrollY = cameraY - 8;
			graphics.setClip(0, 37, 176, 164);
			if (highlightColor < 0) {
				// cameraX is passed negated, as drawHorizon expects.
				drawHorizon(0 - cameraX, 8 - cameraY);
				// When the horizon top sits more than 29 pixels below 8, the gap from the clip top
				// at 37 gets the theme's shade color. With cameraY -42 that is 21 pixels.
				index = 8 - cameraY - 29;
				if (index > 0) {
					scratchValue = themeShadeColors[tilesetId][tilesetVariant];
					graphics.setColor(scratchValue);
					graphics.fillRect(0, 37, 176, index);
				}

				// Below the tileset image, from its bottom edge down to y 201, the theme's light
				// color is filled in. Example: cameraY 0 puts the bottom at 8 + 173 = 181, so 20
				// pixels are filled; at cameraY -20 the image reaches 201 and nothing is filled.
				index = 8 - cameraY + backBuffer.getHeight();
				scratchValue = 201 - index;
				if (scratchValue > 0) {
					scratchDx = themeLightColors[tilesetId][tilesetVariant];
					graphics.setColor(scratchDx);
					graphics.fillRect(0, index, 176, scratchValue);
				}
			} else {
				graphics.setColor(highlightColor);
				graphics.fillRect(0, 37, 176, 164);
			}

			// Drawn after the fills, over the area just above the horizon top.
			drawShadowBands();
		}
	}

    /**
     * A zero flag word puts the slot outside every check in the object loops.
     */
    public final void clearObjects() {
        index = 0;
        while (index < 12) {
            objectFlags[index] = 0;
            ++index;
        }
    }

    /**
     * Axis-aligned overlap test between each attack box of anim and each rect of anim2, treating the
     * widths and heights as half-extents around the stored points. The test is strict, so boxes
     * that only touch do not count: x 10 and 30 with widths 8 and 12 give dx 20, which is not
     * below 20. Returns the attackType of the first overlapping box, or -1. This overwrites the
     * shared index and subIndex fields, so callers loop with their own locals.
     */
    public final int findCollision(AnimationPlayer anim, AnimationPlayer anim2) {
        index = 0;
        while (index < anim.attackCount) {
            subIndex = 0;
            while (subIndex < anim2.rectCount) {
                scratch = anim.attackX[index] - anim2.rectX[subIndex];
                if (scratch < 0) {
                    scratch *= -1;
                }
                deltaY = anim.attackY[index] - anim2.rectY[subIndex];
                if (deltaY < 0) {
                    deltaY *= -1;
                }
                if (scratch < anim.attackW[index] + anim2.rectW[subIndex]
                        && deltaY < anim.attackH[index] + anim2.rectH[subIndex]) {
                    return anim.attackType[index];
                }
                ++subIndex;
            }
            ++index;
        }
        return -1;
    }

    /**
     * Tests the live objects in slot order against player's attack boxes and breaks at most one
     * per call, returning 0 or 1. The broken object loses its live bit, stops and plays its hit
     * sequence; updateObjects removes it once that sequence finishes.
     */
    public final int countHitsOn(AnimationPlayer player) {
        int count = 0;
        int i = 0;
        while (i < 12) {
            if (objectFlags[i] != 0 && (objectFlags[i] & 4) != 0 && findCollision(player, objectSprites[i]) != -1) {
                ++count;
                objectFlags[i] &= ~4;
                objectSprites[i].setSequence(objectHitSequence[i]);
                objectSpeedX[i] = 0;
                objectSpeedY[i] = 0;

                // Sound 4 goes through loopThread, so the frame does not wait for the player to
                // start.
                queueSound(4, 1, 100, 10);
                break;
            }
            ++i;
        }
        return count;
    }

    /**
     * Like countHitsOn, but an object still on sequence 0 that is level with or above the player's
     * first attack box is knocked into sequence 1 instead of breaking. Index 0 of both box lists
     * is safe to read here, because findCollision only matches when each list has at least one
     * box.
     */
    public final int checkObjectContact(AnimationPlayer player) {
        int count = 0;
        int i = 0;
        while (i < 12) {
            if (objectFlags[i] != 0 && (objectFlags[i] & 4) != 0 && findCollision(player, objectSprites[i]) != -1) {
                int offsetY = objectSprites[i].rectY[0] - player.attackY[0];
                // The object is level with or above the player's first attack box and still on sequence
                // 0. It switches to sequence 1 instead of counting a hit. It stays live, and since
                // objectHitSequence is set to 4, a later hit plays sequence 4.
                if (offsetY <= 0 && objectSprites[i].sequenceIndex == 0) {
                    objectSprites[i].setSequence(1);
                    objectHitSequence[i] = 4;
                } else {
                    ++count;
                    objectFlags[i] &= ~4;
                    objectSprites[i].setSequence(objectHitSequence[i]);
                    objectSpeedX[i] = 0;
                    objectSpeedY[i] = 0;

                    queueSound(4, 1, 100, 10);
                }
                break;
            }
            ++i;
        }
        return count;
    }

    /**
     * Bit 4 marks a live object, 0x40 a reflectable one and 0x80 one already reflected. The car in
     * objectOwners[i] is the one the object currently belongs to. At most one object is handled
     * per call, since every outcome returns. foreignObjectNear is set for any live object owned by
     * another car, whatever its distance.
     */
    public final void updateObjectsFor(Car player) {
        // Cleared first, so it reflects only this call; the loop can return before later slots are
        // seen.
        player.foreignObjectNear = 0;
        for (int i = 0; i < 12; i++) {
            if ((objectFlags[i] & 4) != 0) {
                if (objectOwners[i] != player) {
                    player.foreignObjectNear = 1;
                    // Only objects within 148 pixels horizontally are tested.
                    if (Math.abs(objectX[i] - player.posX) < 148) {
                        if ((objectFlags[i] & 0x40) != 0) {
                            // Reflectable objects are tested with the third argument false, all
                            // others with true.
                            index = player.checkObjectHit(objectSprites[i], true, false);
                        } else {
                            index = player.checkObjectHit(objectSprites[i], true, true);
                        }
                        // On a positive result the car gets state flag 0x40, and the object is
                        // handled below according to its kind.
                        if (index > 0) {
                            player.stateFlags |= 0x40;
                            if ((objectFlags[i] & 0x40) != 0) {
                                // Reflectable objects bounce back once while distance is high enough
                                if ((objectFlags[i] & 0x80) == 0 && distance > 74) {
                                    objectSprites[i].setSequence(objectHitSequence[i]);
                                    objectSpeedX[i] *= -1;
                                    objectFlags[i] |= 0x80;
                                    objectOwners[i].hitState = 1;
                                    return;
                                }
                                objectOwners[i].hitState = 2;
                                objectOwners[i].objectSlot = -1;
                                objectFlags[i] = 0;
                                objectSpeedX[i] = 0;
                                objectSpeedY[i] = 0;
                                return;
                            }
                            // A plain object breaks as in countHitsOn and counts toward
                            // enemiesDefeated.
                            objectFlags[i] &= ~4;
                            objectSprites[i].setSequence(objectHitSequence[i]);
                            objectSpeedX[i] = 0;
                            objectSpeedY[i] = 0;
                            enemiesDefeated++;
                            return;
                        }
                        // On -1 the object is turned back. It restarts at the car's x, its speed
                        // reverses at one and a half times (4 becomes -6), it takes the car's
                        // facing, and the car becomes its owner, so it now threatens the other
                        // car.
                        if (index == -1) {
                            player.bounced = 1;
                            objectX[i] = player.posX;
                            objectSpeedX[i] *= -3;
                            objectSpeedX[i] /= 2;
                            objectSprites[i].mirrored = player.sprite.mirrored;
                            objectOwners[i] = player;
                            return;
                        }
                    }
                } else if ((objectFlags[i] & 0x80) != 0) {
                    // An object this car launched that has since been reflected can hit the car
                    // itself. On a positive result it is removed and the car's hitState becomes 2.
                    index = player.checkObjectHit(objectSprites[i], false, false);
                    if (index > 0) {
                        objectOwners[i].hitState = 2;
                        objectOwners[i].objectSlot = -1;
                        objectFlags[i] = 0;
                        objectSpeedX[i] = 0;
                        objectSpeedY[i] = 0;
                        return;
                    }
                }
            }
        }
    }

    /**
     * band is clamped to at most 3, so the x range is one of four 44-wide bands starting at cameraX.
     * For example, band = 2 gives cameraX+88 to cameraX+132. Negative band is not clamped.
     */
    public static final int createObjectInBand(Car c, int band, int speedX, int speedY, int seq) {
        // y is fixed at 5 and kind 3 is used, the same as a plain createShot. randomBetween
        // returns a value from location to location + 43.
        if (band > 3) {
            band = 3;
        }
        int location = cameraX + band * 44;
        return spawnObject(c, randomBetween(location, location + 44), 5, speedX, speedY, seq,
                0, 3);
    }

    /**
     * Places a still object (speed 0, kind 2) at a random point, with x from minX to maxX - 1 and
     * y from minY to maxY - 1.
     */
    public static final int createObjectAtRandomPosition(Car c, int minX, int minY,
                                                             int maxX, int maxY, int seq) {
        return spawnObject(c, randomBetween(minX, maxX), randomBetween(minY, maxY), 0,
                0, seq, 0, 2);
    }

    /**
     * Fires an object from x, y; b selects kind 11 instead of 3. Returns the slot, or -1 when all
     * twelve slots are taken.
     */
    public static final int createShot(Car c, int x, int y, int speedX, int speedY,
                                             int seq, boolean b) {
        if (b) {
            return spawnObject(c, x, y, speedX, speedY, seq, 0, 11);
        }
        return spawnObject(c, x, y, speedX, speedY, seq, 0, 3);
    }

    /**
     * Same as createShot, but with kind 2.
     */
    public static final int createStraightShot(Car c, int x, int y,
                                                      int speedX, int speedY, int seq) {
        return spawnObject(c, x, y, speedX, speedY, seq, 0, 2);
    }

    /**
     * Kind 7, with hitSeq stored as the sequence played when the object is hit. The slot is not
     * returned.
     */
    public static final void createShotWithHitSequence(Car c, int x, int y, int speedX,
                                                         int speedY, int seq, int hitSeq) {
        spawnObject(c, x, y, speedX, speedY, seq, hitSeq, 7);
    }

    /**
     * Kind 71 includes bit 0x40, so updateObjectsFor treats the object as reflectable. The slot
     * goes into c.objectSlot, which becomes -1 when all slots are full.
     */
    public static final void linkReflectableShot(Car c, int x, int y, int speedX, int speedY,
                                                  int seq, int hitSeq) {
        c.objectSlot = spawnObject(c, x, y, speedX, speedY, seq, hitSeq, 71);
    }

    /**
     * Places the object 52 pixels in front of the opponent, on the side it faces, with the upward
     * speed stored negated. The opponent becomes the slotOwners entry, its actionTimer restarts,
     * and it switches to its animation 16.
     */
    public static final void linkObjectAheadOfOpponent(Car c, int speedX, int upSpeed, int seq) {
        Car other = c.opponent;
        int x = other.posX + (other.facingRight ? 52 : -52);
        int y = other.posY;

        int i = spawnObject(c, x, y, speedX, upSpeed * -1, seq, 0, 257);

        slotOwners[i] = other;
        c.objectSlot = i;
        other.actionTimer = 0;
        other.setAnimation(other.animations[16]);
    }

    /**
     * Like linkObjectAheadOfOpponent, but placed at the opponent's x and at c's own height, with
     * kind 513.
     */
    public static final void linkObjectAtOpponent(Car c, int speedX, int upSpeed, int seq) {
        Car other = c.opponent;
        int x = other.posX;
        int y = c.posY;

        int i = spawnObject(c, x, y, speedX, upSpeed * -1, seq, 0, 513);

        slotOwners[i] = other;
        c.objectSlot = i;
        other.actionTimer = 0;
        other.setAnimation(other.animations[16]);
    }

    /**
     * Places a still object at the centre of the current view (scrollX + 88), at y 168.
     */
    public static final void linkObjectOverStage(Car c, int seq) {
        c.objectSlot = spawnObject(c, scrollX + 88, 168, 0, 0, seq, 0, 1);
    }

    /**
     * c.objectSlot must hold a slot; with -1 the array access fails. A zero flag word alone is
     * enough to take the slot out of use.
     */
    public static final void deleteLinkedObject(Car c) {
        objectFlags[c.objectSlot] = 0;
        c.objectSlot = -1;
    }

    /**
     * Steps 15-20 must run in order. Each step loads loadedPak that the next one consumes: SFX into
     * 16, BGM into 17, FONT into 19, BASIC_ANIM into 20. The objectSprites array exists only from step
     * 15 on.
     */
    public final void loadBootAsset(int num) {
        switch (num) {
            case 0:
                // backBuffer is 160 by 173, the size that drawHorizon and drawTrack copy from.
                // loadTileset draws the tileset into it.
                backBuffer = Image.createImage(160, 173);
                pakName = "/SPRITE.pak";
                loadPak();
                return;
            case 1:
                // Steps 1 to 12 decode entries of SPRITE.pak, which stays in loadedPak from step 0
                // until step 15 loads the next pak.
                loadImage("/SPRITE.pak", 1, 25, 0, 1);
                return;
            case 2:
                loadImage("/SPRITE.pak", 2, 24, 0, 1);
                return;
            case 3:
                loadImage("/SPRITE.pak", 3, 20, 0, 1);
                return;
            case 4:
                loadImage("/SPRITE.pak", 41, 4, 0, 1);
                return;
            case 5:
                loadImage("/SPRITE.pak", 42, 27, 0, 1);
                return;
            case 6:
                loadImage("/SPRITE.pak", 9, 0, 0, 1);
                return;
            case 7:
                loadImage("/SPRITE.pak", 10, 38, 0, 1);
                return;
            case 8:
                loadImage("/SPRITE.pak", 43, 26, 0, 1);
                return;
            case 9:
                loadImage("/SPRITE.pak", 4, 23, 0, 1);
                return;
            case 10:
                loadImage("/SPRITE.pak", 7, 19, 0, 1);
                return;
            case 11:
                loadImage("/SPRITE.pak", 5, 5, 0, 1);
                return;
            case 12:
                loadImage("/SPRITE.pak", 6, 1, 0, 1);
                return;
            case 13:
                players[0] = new Car();
                players[1] = new Car();
                return;
            case 14:
                animLoaders[0] = new AnimationData();
                animLoaders[1] = new AnimationData();
                return;
            case 15:
                objectSprites = new AnimationPlayer[12];
                index = 0;
                while (index < 12) {
                    objectSprites[index] = new AnimationPlayer();
                    index++;
                }
                pakName = "/SFX.pak";
                loadPak();
                return;
            case 16:
                // The players are built from the SFX entries before the next loadPak replaces
                // loadedPak.
                soundData = loadedPak;
                loadAllSounds();
                soundData = null;
                System.gc();

                pakName = "/BGM.pak";
                loadPak();
                return;
            case 17:
                // musicData keeps the BGM entries, because loadMusic reads them again whenever
                // playMusic finds a player missing.
                musicData = loadedPak;
                loadAllMusic();
                System.gc();

                pakName = "/TEXT.pak";
                loadPak();
                return;
            case 18:
                // textData keeps the TEXT.pak entries for good; the next loadPak only replaces
                // loadedPak.
                textData = loadedPak;
                pakName = "/FONT.pak";
                loadPak();
                return;
            case 19:
                // loadFonts reads FONT.pak entries 0 to 2, then drops loadedPak.
                loadFonts();
                pakName = "/BASIC_ANIM.pak";
                loadPak();
                return;
            case 20:
                fontAnim.loadFromBank("/BASIC_ANIM.pak", 0);
                glyphSprite.anim = fontAnim;
                objectAnim.loadFromBank("/BASIC_ANIM.pak", 1);
                spareObjectSprite.anim = objectAnim;
                panelAnim.loadFromBank("/BASIC_ANIM.pak", 2);
                sparePanelSprite.anim = panelAnim;
                panelSprite.anim = panelAnim;
                menuAnim.loadFromBank("/BASIC_ANIM.pak", 3);
                iconSprite.anim = menuAnim;
                // Nothing stays in loadedPak after boot; loadGameAsset loads the paks it needs.
                loadedPak = null;
                break;
            default:
                break;
        }
    }

    /**
     * Records the key for updateKeys and, in states 29 to 32 and 37 to 39, advances cheat
     * matching. A wrong key abandons the row in progress and is not tried as the start of another
     * row. A row's first key sets index 0, and the next five take it to 5, which completes the
     * row.
     */
    public final void keyPressed(int keyCode) {
        pendingPressed |= keyToMask(keyCode);
        // Cheat sequences are only tracked on these screens
        if (currentState >= 29 && currentState <= 32 || currentState >= 37 && currentState <= 39) {
            if (cheatCandidate > -1) {
                // The pre-increment moves to the next key of the row before comparing.
                if (cheatSequences[cheatCandidate][++cheatIndex] != keyToMask(keyCode)) {
                    cheatIndex = -1;
                    cheatCandidate = -1;
                    return;
                }
                // Index 5 is the last key of a six-key row.
                if (cheatIndex >= cheatSequences[cheatCandidate].length - 1) {
                    cheatMatched = cheatCandidate;
                    cheatIndex = -1;
                    cheatCandidate = -1;
                    return;
                }
            } else {
                for (byte seq = 0; seq < cheatSequences.length; seq++) {
                    if (cheatSequences[seq][0] == keyToMask(keyCode)) {
                        cheatIndex = 0;
                        cheatCandidate = seq;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Only marks the release; updateKeys applies it on the next frame.
     */
    public final void keyReleased(int keyCode) {
        pendingReleased |= keyToMask(keyCode);
    }

    // Maps a key code (game action or number key) to its input bit
    private static final int keyToMask(int keyCode) {
        // Math.abs lets a negative code and its positive share a case. 48 to 57 are Canvas
        // KEY_NUM0 to KEY_NUM9, 42 is KEY_STAR and 35 is KEY_POUND. Codes 1 to 7 map to the bits
        // declared near the end of this class. Unknown keys give 0 and change nothing.
        switch (Math.abs(keyCode)) {
            case 1:
                return KEY_UP;
            case 2:
                return KEY_DOWN;
            case 3:
                return KEY_LEFT;
            case 4:
                return KEY_RIGHT;
            case 5:
                return KEY_FIRE;
            case 6:
                return KEY_SOFT_LEFT;
            case 7:
                return KEY_SOFT_RIGHT;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 131072;
            case 49:
                return 256;
            case 50:
                return 512;
            case 51:
                return 1024;
            case 52:
                return 2048;
            case 53:
                return 4096;
            case 54:
                return 8192;
            case 55:
                return 16384;
            case 56:
                return 32768;
            case 57:
                return 65536;
            default:
                return 0;
        }
    }

    // Applies the keys pressed and released since the last frame
    private static final void updateKeys() {
        // The order matters. previousKeys is taken before any change so pressedKeys can compare
        // against it. Last frame's taps leave keysDown before new presses join it. A key both
        // pressed and released since the last frame is down for exactly this frame: a quick tap
        // sets keysDown and keysTapped now, and the next call removes it from keysDown.
        previousKeys = keysDown;
        keysDown &= ~pendingReleased;
        keysDown &= ~keysTapped;
        keysTapped = pendingPressed & pendingReleased;
        keysDown |= pendingPressed;
        pendingPressed = 0;
        pendingReleased = 0;
    }

    /**
     * Pending events are kept, so a key pressed just before a reset still arrives on the next
     * frame.
     */
    public static final void resetKeys() {
        keysDown = 0;
        keysTapped = 0;
        previousKeys = 0;
    }

    /**
     * Always returns 1. When tutorialActive is set in mode 6, only the indices are recorded.
     * Otherwise loadedPak slots 0-3 other than the requested tileset are dropped before loading, to
     * lower peak memory. This assumes loadedPak holds at least four entries.
     */
    public final int loadTileset(int tileset, int variant) {
        tilesetId = tileset;
        tilesetVariant = variant;
        if (tutorialActive && mode == 6) {
            return 1;
        }
        for (int slot = 0; slot < 4; slot++) {
            if (slot != tileset) {
                loadedPak[slot] = null;
            }
        }
        System.gc();
        // Flags 0 records no imageSlots entry. Slot 0 is freed again once its pixels are copied
        // into backBuffer.
        loadImage("/TILESET.pak", 0, tileset, variant, 0);
        // This local graphics draws into backBuffer and hides the static screen graphics field.
        Graphics graphics = backBuffer.getGraphics();
        graphics.drawImage(images[0], 0, 0, 20);
        images[0] = null;
        System.gc();
        return 1;
    }

    /**
     * Values are little-endian 16-bit, low byte first, so the bytes 0x41 0x00 read as 65.
     * charMap[font][code] holds the glyph index. Codes not listed read 0, the same as glyph 0.
     * On any exception the remaining fonts stay null, and loadedPak is dropped either way.
     */
    public final void loadFonts() {
        // One map per font. Each map is sized to the highest code plus one, so any code up to that
        // value can be looked up.
        charMap = new short[3][];
        fontMetrics = new short[3][3];
        try {
            index = 0;
            while (index < 3) {
                int offset = 0;
                byte[] bs = loadedPak[index];
                // Header: glyph count, then highest character code
                scratch = (short) (bs[offset++] & 0xff | (bs[offset++] & 0xff) << 8);
                charMap[index] = new short[(short) (bs[offset++] & 0xff | (bs[offset++] & 0xff) << 8) + 1];
                subIndex = 0;
                while (subIndex < 3) {
                    fontMetrics[index][subIndex] = (short) (bs[offset++] & 0xff | (bs[offset++] & 0xff) << 8);
                    subIndex++;
                }
                subIndex = 0;
                // Each 16-bit value that follows is a character code, and its position in the list
                // becomes its glyph index.
                while (subIndex < scratch) {
                    charMap[index][(short) (bs[offset++] & 0xff | (bs[offset++] & 0xff) << 8)] = (short) subIndex;
                    subIndex++;
                }
                index++;
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Error loadFonts: ").append(ex).toString());
        }
        loadedPak = null;
    }

    /**
     * Reads a 29-byte profile in order: four base stats, four bonus stats, four two-byte stat
     * ranges, then thirteen extra stats. The entry comes from PROFILE.pak, which loadFighterAsset
     * step 2 loads first; dataIndex is the character id capped at 6.
     */
    public final void loadPlayerData(int player, int dataIndex) {
        int offset = 0;
        byte[] bs = loadedPak[0 + dataIndex];
        players[player].baseStats = new byte[4];
        for (int k = 0; k < 4; k++) {
            players[player].baseStats[k] = bs[offset++];
        }
        players[player].bonusStats = new byte[4];
        for (int k = 0; k < 4; k++) {
            players[player].bonusStats[k] = bs[offset++];
        }
        players[player].statRanges = new byte[4][];
        index = 0;
        while (index < 4) {
            players[player].statRanges[index] = new byte[2];
            for (int k = 0; k < 2; k++) {
                players[player].statRanges[index][k] = bs[offset++];
            }
            index++;
        }
        players[player].extraStats = new byte[13];
        for (int k = 0; k < 13; k++) {
            players[player].extraStats[k] = bs[offset++];
        }
    }

    /**
     * Drops a fighter's profile arrays, so loadFighterAsset step 2 loads them again for the next
     * fight. The range rows are cleared before the outer array.
     */
    public static final void freePlayerData(int player) {
        players[player].baseStats = null;
        players[player].bonusStats = null;
        players[player].extraStats = null;
        if (players[player].statRanges != null) {
            for (int k = 0; k < 4; k++) {
                players[player].statRanges[k] = null;
            }
        }
        players[player].statRanges = null;
        System.gc();
    }

    /**
     * Layout: a 16-bit entry count, four 16-bit values per entry, then the script bytes. Column 0
     * becomes the entry's animation number in setUpFight, and columns 1 to 3 are byte counts.
     * Example: entries (5, 10, 4, 0) and (6, 3, 0, 2) give 19 script bytes. On an exception the
     * message is printed; if scriptData stays null, step 1 loads again for the next fight.
     */
    public final void loadPlayerScripts(int player, int dataIndex) {
        int offset = 0;
        byte[] bs = loadedPak[0 + dataIndex];
        try {
            subIndex = (short) (bs[offset++] & 0xff | (bs[offset++] & 0xff) << 8);
            scratch = 0;
            players[player].scriptTable = new short[subIndex][];
            index = 0;
            while (index < subIndex) {
                players[player].scriptTable[index] = new short[4];
                players[player].scriptTable[index][0] = (short) (bs[offset++] & 0xff | (bs[offset++] & 0xff) << 8);
                players[player].scriptTable[index][1] = (short) (bs[offset++] & 0xff | (bs[offset++] & 0xff) << 8);
                players[player].scriptTable[index][2] = (short) (bs[offset++] & 0xff | (bs[offset++] & 0xff) << 8);
                players[player].scriptTable[index][3] = (short) (bs[offset++] & 0xff | (bs[offset++] & 0xff) << 8);
                // Total script bytes is the sum of the last three entries
                scratch += players[player].scriptTable[index][1];
                scratch += players[player].scriptTable[index][2];
                scratch += players[player].scriptTable[index][3];
                index++;
            }
            players[player].scriptData = new byte[scratch];
            for (int k = 0; k < scratch; k++) {
                players[player].scriptData[k] = bs[offset++];
            }
            return;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Error loadPlayerScripts: ").append(ex).toString());
            return;
        }
    }

    // loads one kind of asset for a fighter; step selects which
    public final int loadFighterAsset(int player, int step)
    {
        // Each step returns 1 whether it loaded or skipped; only an unknown step returns -1. Every
        // loading step drops loadedPak afterwards, so no pak stays loaded between steps.
        switch (step)
        {
            // Step 0 loads the fighter's animation bank from ANIM.pak, skipping the load when
            // animLoaders already holds that bank. State 19 runs steps 0 to 4 for player 0, then
            // for player 1.
            case 0:
            {
                assetIndex = characterIds[player];
                assetIndex = animIndexTable[assetIndex];
                if (animLoaders[player].animIndex == assetIndex)
                {
                    return 1;
                }
                pakName = "/ANIM.pak";
                loadPak();
                animLoaders[player].loadFromBank("/ANIM.pak", assetIndex);
                loadedPak = null;
                System.gc();
                return 1;
            }
            case 1:
            {
                // A fighter keeps its scripts until freeFightResources clears them.
                if (players[player].scriptData != null)
                {
                    return 1;
                }
                // With bossMode, player 1 loads no script of its own.
                if (player == 1 && bossMode)
                {
                    return 1;
                }
                assetIndex = characterIds[player];
                assetIndex = scriptIndexTable[assetIndex];
                pakName = "/SCRIPT.pak";
                loadPak();
                loadPlayerScripts(player, assetIndex);
                loadedPak = null;
                System.gc();
                return 1;
            }
            case 2:
            {
                if (players[player].baseStats != null)
                {
                    return 1;
                }
                assetIndex = characterIds[player];
                // PROFILE.pak has entries for ids 0 to 6; higher ids, such as the boss ids 7 and
                // 8, read entry 6.
                if (assetIndex >= 6)
                {
                    assetIndex = 6;
                }
                pakName = "/PROFILE.pak";
                loadPak();
                loadPlayerData(player, assetIndex);
                players[player].playerIndex = player;
                loadedPak = null;
                System.gc();
                return 1;
            }
            case 3:
            {
                // State 19 clears slots 9, 10, 36 and 37 before these steps, so through state 19
                // the sprite is always decoded again.
                if (images[9 + player] != null)
                {
                    return 1;
                }
                assetIndex = characterIds[player];
                assetIndex = spriteIdTable[assetIndex];
                // The fighter's palette choice decides which palette of the entry is decoded.
                players[player].sprite.paletteIndex = this.palettes[player];
                pakName = "/SPRITE.pak";
                loadPak();
                loadImage("/SPRITE.pak", 9 + player, assetIndex, this.palettes[player], 3);
                tempValue = characterIds[player];
                // Characters 2 and 4 share one entry, spriteIdTable[2], and characters 5 and 6
                // share spriteIdTable[5]. Each records its slot under the shared entry with the
                // player number as palette index, so lookups by that entry and player find slot 9
                // or 10. When player 1 loads, both palette columns of the entry are set to 9 and
                // 10.
                if (tempValue != 5 && tempValue != 6)
                {
                    if (tempValue == 2 || tempValue == 4)
                    {
                        players[player].sprite.paletteIndex = player;
                        tempValue = spriteIdTable[2];
                        imageSlots[tempValue][player] = 9 + player;
                        if (player == 1)
                        {
                            tempValue = spriteIdTable[2];
                            imageSlots[tempValue][0] = 9;
                            imageSlots[tempValue][1] = 10;
                        }
                    }
                }
                else
                {
                    players[player].sprite.paletteIndex = player;
                    tempValue = spriteIdTable[5];
                    imageSlots[tempValue][player] = 9 + player;
                    if (player == 1)
                    {
                        tempValue = spriteIdTable[5];
                        imageSlots[tempValue][0] = 9;
                        imageSlots[tempValue][1] = 10;
                    }
                }
                loadedPak = null;
                System.gc();
                return 1;
            }
            case 4:
                // && binds tighter than ||: player 1 loads slot 37 only without bossMode,
                // while player 0 loads slot 36 whenever it is empty.
                if (!bossMode && images[36 + player] == null || player == 0 && images[36] == null)
                {
                    spriteIndex = unitSpriteTable[characterIds[player]];
                    tempValue = this.palettes[player];
                    pakName = "/SPRITE.pak";
                    loadPak();
                    loadImage("/SPRITE.pak", 36 + player, spriteIndex, tempValue, 3);
                    loadedPak = null;
                    System.gc();
                }
                return 1;
            default:
                return -1;
        }
    }

    // builds an image from a pak entry (header, palette and data) into the given slot;
    // flag 1 records the slot for the palette, flag 1 without flag 2 for all palettes
    public final int loadImage(String pakPath, int slot, int entryIndex, int palette, int flags)
    {
        // Entry layout: 16-bit header, data and palette sizes, the header bytes, the data bytes, a
        // 16-bit palette count, then palettes of paletteSize bytes each. imageBuffer is filled as
        // header, chosen palette, data, and that buffer is decoded. Example: header 33, palette 48
        // and data 500 put the palette at 33 and the data at 81, and decode 581 bytes. The entry
        // comes from loadedPak, so its pak must be loaded first.
        System.gc();
        int status = 0;
        // The old image is released before decoding, so the two are never held at once.
        if (images[slot] != null)
        {
            images[slot] = null;
            System.gc();
        }
        byte[] data = loadedPak[entryIndex];
        short headerSize = (short) (data[0] & 0xff | (data[1] & 0xff) << 8);
        short dataSize = (short) (data[2] & 0xff | (data[3] & 0xff) << 8);
        short paletteSize = (short) (data[4] & 0xff | (data[5] & 0xff) << 8);
        // Each size check returns -1 before a copy that would read past the entry. The image that
        // was in the slot is already gone by then.
        if (6 + headerSize > data.length)
        {
            System.out.println("loadImage : invalid header size");
            return -1;
        }
        System.arraycopy(data, 6, imageBuffer, 0, headerSize);
        int dataStart = 6 + headerSize;
        if (dataStart + dataSize > data.length)
        {
            System.out.println("loadImage : invalid data size");
            return -1;
        }
        System.arraycopy(data, dataStart, imageBuffer, headerSize + paletteSize, dataSize);
        int pos = dataStart + dataSize;
        short paletteCount = (short) (data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
        if (paletteCount < palette)
        {
            System.out.println(new StringBuffer().append("nb_palette : ").append(paletteCount).append("palette : ")
                    .append(palette).toString());
            System.out.println("loadImage : invalid palette index");
            return -1;
        }
        if (palette != 0)
        {
            // Palette n starts n * paletteSize bytes after the count.
            pos += palette * paletteSize;
        }
        if (pos + paletteSize > data.length)
        {
            System.out.println("loadImage : invalid palette size");
            return -1;
        }
        System.arraycopy(data, pos, imageBuffer, headerSize, paletteSize);
        try
        {
            System.gc();
            // Only the assembled bytes are decoded, so headerSize + paletteSize + dataSize must
            // fit the 10240-byte imageBuffer.
            images[slot] = Image.createImage(imageBuffer, 0, headerSize + paletteSize + dataSize);
            if ((flags & 1) != 0)
            {
                imageSlots[entryIndex][palette] = slot;
            }
            if ((flags & 1) != 0 && (flags & 2) == 0)
            {
                assetIndex = 0;
                while (assetIndex < 4)
                {
                    imageSlots[entryIndex][assetIndex] = slot;
                    assetIndex++;
                }
            }
        }
        catch (Exception exception)
        {
            return -1;
        }
        System.gc();
        return 1;
    }

    // loads one step of the shared game assets
    public final int loadGameAsset(int step)
    {
        switch (step)
        {
            // State 20 runs steps 0 to 31 in order, one per frame, after boot and after each
            // fight. The reruns matter because freeFightResources drops image slots 8 to 35, which
            // steps 4 to 29 fill.
            case 0:
            {
                pakName = "/TILESET.pak";
                loadPak();
                return 1;
            }
            case 1:
            {
                // Objects and keys start clean for the menus that follow.
                clearObjects();
                resetKeys();
                // cycleCounter starts at -1, so successive calls pick tilesets 1, 2, 3, 1 and so
                // on; the increment applies before the modulo.
                int tileset = 1 + ++cycleCounter % 3;
                pakName = "/TILESET.pak";
                loadPak();
                if (cycleTilesets)
                {
                    loadTileset(tileset, 2);
                }
                else
                {
                    loadTileset(0, 3);
                }
                // The menus draw the horizon with these values: source x 72, top at y 15.
                cameraX = -72;
                cameraY = 15;
                return 1;
            }
            case 2:
            {
                // Steps 4 to 29 read from this pak through loadedPak, so this step must run
                // before them and nothing in between may load another pak.
                pakName = "/SPRITE.pak";
                loadPak();
                return 1;
            }
            case 3:
                return 1;
            case 4:
            {
                loadImage("/SPRITE.pak", 9, 0, 0, 1);
                return 1;
            }
            case 5:
            {
                loadImage("/SPRITE.pak", 11, 3, 0, 1);
                return 1;
            }
            case 6:
            {
                loadImage("/SPRITE.pak", 19, 6, 0, 1);
                return 1;
            }
            case 7:
            {
                loadImage("/SPRITE.pak", 20, 11, 0, 1);
                return 1;
            }
            case 8:
            {
                loadImage("/SPRITE.pak", 21, 7, 0, 1);
                return 1;
            }
            case 9:
            {
                loadImage("/SPRITE.pak", 22, 21, 0, 1);
                return 1;
            }
            case 10:
            {
                loadImage("/SPRITE.pak", 23, 9, 0, 1);
                return 1;
            }
            case 11:
            {
                loadImage("/SPRITE.pak", 35, 2, 0, 1);
                return 1;
            }
            case 12:
            {
                // Steps 12 to 22 use flags 3, which records the slot only for the given palette.
                // Entries 8 and 10 get palettes 3 and 0 in separate slots, and entries loaded in
                // steps 4 to 10 get a palette 2 slot that replaces column 2 of their all-palette
                // record. Example: step 12 sets imageSlots[8][3] = 24 and step 13 sets
                // imageSlots[8][0] = 25.
                loadImage("/SPRITE.pak", 24, 8, 3, 3);
                return 1;
            }
            case 13:
            {
                loadImage("/SPRITE.pak", 25, 8, 0, 3);
                return 1;
            }
            case 14:
            {
                loadImage("/SPRITE.pak", 26, 10, 3, 3);
                return 1;
            }
            case 15:
            {
                loadImage("/SPRITE.pak", 27, 10, 0, 3);
                return 1;
            }
            case 16:
            {
                loadImage("/SPRITE.pak", 28, 6, 2, 3);
                return 1;
            }
            case 17:
            {
                loadImage("/SPRITE.pak", 29, 11, 2, 3);
                return 1;
            }
            case 18:
            {
                loadImage("/SPRITE.pak", 30, 7, 2, 3);
                return 1;
            }
            case 19:
            {
                loadImage("/SPRITE.pak", 31, 21, 2, 3);
                return 1;
            }
            case 20:
            {
                loadImage("/SPRITE.pak", 32, 9, 2, 3);
                return 1;
            }
            case 21:
            {
                loadImage("/SPRITE.pak", 33, 8, 2, 3);
                return 1;
            }
            case 22:
            {
                loadImage("/SPRITE.pak", 34, 10, 2, 3);
                return 1;
            }
            case 23:
            {
                loadImage("/SPRITE.pak", 12, 12, 0, 1);
                return 1;
            }
            case 24:
            {
                loadImage("/SPRITE.pak", 13, 13, 0, 1);
                return 1;
            }
            case 25:
            {
                loadImage("/SPRITE.pak", 14, 14, 0, 1);
                return 1;
            }
            case 26:
            {
                loadImage("/SPRITE.pak", 16, 22, 0, 1);
                return 1;
            }
            case 27:
            {
                loadImage("/SPRITE.pak", 15, 15, 0, 1);
                return 1;
            }
            case 28:
            {
                loadImage("/SPRITE.pak", 17, 16, 0, 1);
                return 1;
            }
            case 29:
            {
                loadImage("/SPRITE.pak", 18, 17, 0, 1);
                return 1;
            }
            case 30:
                return 1;
            case 31:
                // Actors 0 to 8 get variants 0, 1, 2, 3, 0, 1, 2, 3, 0; objectSprites must hold at least
                // 11 entries for the two set below.
                assetIndex = 0;
                while (assetIndex < 9)
                {
                    objectSprites[assetIndex].anim = objectAnim;
                    objectSprites[assetIndex].setSequence(0);
                    objectSprites[assetIndex].seekFrame(assetIndex % 4);
                    assetIndex++;
                }
                objectSprites[9].anim = objectAnim;
                objectSprites[9].setSequence(3);
                objectSprites[9].autoRepeat = true;
                objectSprites[10].anim = objectAnim;
                objectSprites[10].setSequence(4);
                objectSprites[10].autoRepeat = true;
                return 1;
            default:
                return -1;
        }
    }

    // splits a pak entry into its sub-blocks: a count, the block sizes, then the blocks
    public static final byte[][] unpackEntry(int index)
    {
        // Layout: a 16-bit count, count 16-bit sizes, then the blocks back to back. Example: 02 00
        // 03 00 01 00 a b c d gives blocks {a, b, c} and {d}. It reads loadedPak, so its pak must
        // be loaded.
        int pos = 0;
        byte[] data = loadedPak[index];
        pos++;
        int low = data[0] & 0xff;
        pos++;
        short count = (short) (low | (data[1] & 0xff) << 8);
        byte[][] blocks = new byte[count][];
        short[] sizes = new short[count];
        for (int block = 0; block < count; block++)
        {
            sizes[block] = (short) (data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
        }
        for (int block = 0; block < count; block++)
        {
            byte[] blockData = new byte[sizes[block]];
            for (int k = 0; k < sizes[block]; k++)
            {
                blockData[k] = data[pos++];
            }
            blocks[block] = blockData;
        }
        System.gc();
        return blocks;
    }

    /**
     * Releases what a fight loaded: image slots 0 and 8 to 35, stageData, both fighters' scripts
     * and profiles, and their animation banks. It also stops all audio and closes idle music
     * players. Slots 36 and 37 stay until state 19 clears them; the callers go on to reload
     * through state 19 or 20.
     */
    public static final void freeFightResources()
    {
        for (int slot = 8; slot <= 35; slot++)
        {
            images[slot] = null;
        }
        images[0] = null;
        images[9] = null;
        images[10] = null;
        stageData = null;
        players[0].scriptData = null;
        players[0].scriptTable = null;
        players[1].scriptData = null;
        players[1].scriptTable = null;
        freePlayerData(0);
        freePlayerData(1);
        animLoaders[0].release();
        animLoaders[1].release();
        stopAllSounds();
        freeMusics();
        System.gc();
    }

    // reads the pak file named by pakName: entry count, entry offsets, then the entries
    public static final boolean loadPak()
    {
        // Layout: a 16-bit little-endian count, count 32-bit little-endian offsets, then the
        // entries. Sizes are the differences of consecutive offsets, so the last offset only marks
        // the end; the last slot and any zero-sized entry stay null. Entries are read in order
        // without seeking, so they must follow the offset table directly. Example: count 3 with
        // offsets 14, 20 and 25 gives entries of 6 and 5 bytes.
        try
        {
            // The previous pak is dropped first, so the two are never in memory together.
            loadedPak = null;
            System.gc();
            // Paths start with a slash, so they resolve from the classpath root; asked through a
            // class of the game, since a system class such as String sees no game resources on a
            // desktop VM. A missing resource makes the first read throw and the method returns
            // false.
            DataInputStream stream = new DataInputStream(GameCanvas.class.getResourceAsStream(pakName));
            int low = stream.read() & 0xff;
            int count = low + ((stream.read() & 0xff) << 8);
            int[] offsets = new int[count];
            for (int entry = 0; entry < count; entry++)
            {
                offsets[entry] = stream.read() & 0xff;
                offsets[entry] += (stream.read() & 0xff) << 8;
                offsets[entry] += (stream.read() & 0xff) << 16;
                offsets[entry] += (stream.read() & 0xff) << 24;
            }
            loadedPak = new byte[count][];
            for (int entry = 0; entry < count - 1; entry++)
            {
                int size;
                if ((size = offsets[entry + 1] - offsets[entry]) > 0)
                {
                    loadedPak[entry] = new byte[size];
                    stream.readFully(loadedPak[entry]);
                }
            }
            stream.close();
            System.gc();
            return true;
        }
        catch (Exception exception)
        {
            return false;
        }
    }

    /**
     * Called as run ends. images is null afterwards, so nothing may load or draw an image after
     * this.
     */
    public final void freeAllImages()
    {
        loopIndex = 0;
        while (loopIndex < 44)
        {
            images[loopIndex] = null;
            loopIndex++;
        }
        images = null;
        System.gc();
    }

    /**
     * Builds and realizes a MIDI player from musicData[id]. On failure the message is printed and
     * nothing is retried.
     */
    public static final void loadMusic(int id)
    {
        if (id >= 0 && id <= 5)
        {
            if (musicPlayers == null)
            {
                musicPlayers = new Player[5];
            }
            try
            {
                byte[] data = musicData[id];
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                musicPlayers[id] = Manager.createPlayer(stream, "audio/midi");
                musicPlayers[id].realize();
                return;
            }
            catch (Exception exception)
            {
                System.out.println(new StringBuffer().append("1 FAILED: exception for loadMusic:").append(exception)
                        .toString());
                return;
            }
        }
    }

    /**
     * Builds players 0 to 4 from musicData.
     */
    public final void loadAllMusic()
    {
        for (int id = 0; id < 5; id++)
        {
            loadMusic(id);
        }
    }

    /**
     * Same as loadMusic, for the nine WAV sounds in soundData.
     */
    public static final void loadSound(int id)
    {
        if (id >= 0 && id <= 9)
        {
            if (soundPlayers == null)
            {
                soundPlayers = new Player[9];
            }
            try
            {
                byte[] data = soundData[id];
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                soundPlayers[id] = Manager.createPlayer(stream, "audio/x-wav");
                soundPlayers[id].realize();
                return;
            }
            catch (Exception exception)
            {
                System.out.println(new StringBuffer().append("2 FAILED: exception for loadMusic:").append(exception)
                        .toString());
                return;
            }
        }
    }

    /**
     * Builds sound players 0 to 8 while soundData holds the SFX entries.
     */
    public final void loadAllSounds()
    {
        for (int id = 0; id < 9; id++)
        {
            loadSound(id);
        }
    }

    /**
     * Plays track id, loading its player first if freeMusics closed it. Everything else is
     * stopped, the player is prefetched, and its volume is set to musicVolume * volumePercent /
     * 100, e.g. 80 * 80 / 100 = 64. The loop count (-1 loops forever) is set only after a clean
     * stop, because a started player rejects it.
     */
    public static final void playMusic(int id, int loopCount, int volumePercent)
    {
        if (musicEnabled && id >= 0 && id < 5)
        {
            if (musicPlayers == null || musicPlayers[id] == null)
            {
                loadMusic(id);
            }
            try
            {
                boolean stopped = stopAllSounds();
                musicPlayers[id].prefetch();
                ((VolumeControl) musicPlayers[id].getControl("VolumeControl")).setLevel(musicVolume * volumePercent / 100);
                if (stopped)
                {
                    musicPlayers[id].setLoopCount(loopCount);
                }
                musicPlayers[id].start();
                return;
            }
            catch (Exception exception)
            {
                System.out.println(new StringBuffer().append("FAILED: exception for playMusic:").append(exception)
                        .toString());
                return;
            }
        }
    }

    /**
     * Does not wait; a request that loopThread has not yet taken is overwritten by the next one.
     */
    public static final void queueSound(int id, int loopCount, int volumePercent, int extra)
    {
        GameCanvas.pendingLoopCount = loopCount;
        GameCanvas.pendingVolumePercent = volumePercent;
        GameCanvas.pendingExtra = extra;
        pendingSoundId = id;
    }

    /**
     * Runs on loopThread. Every other player, music included, is stopped first; then the sound
     * plays at musicVolume * volumePercent / 100 with loopCount as its loop count.
     */
    public static final void playSound(int id, int loopCount, int volumePercent, int extra)
    {
        // No sound while music 3 or 4 plays
        if (musicPlayers != null
                && (musicPlayers[3] != null && musicPlayers[3].getState() == Player.STARTED
                        || musicPlayers[4] != null && musicPlayers[4].getState() == Player.STARTED))
        {
            return;
        }
        if (soundEnabled && id >= 0 && id < 9)
        {
            try
            {
                stopAllSounds();
                soundPlayers[id].prefetch();
                ((VolumeControl) soundPlayers[id].getControl("VolumeControl")).setLevel(musicVolume * volumePercent / 100);
                soundPlayers[id].setLoopCount(loopCount);
                soundPlayers[id].start();
                return;
            }
            catch (Exception exception)
            {
                System.out.println(new StringBuffer().append("FAILED: exception for playSound:").append(exception)
                        .toString());
                return;
            }
        }
    }

    // stops started players and deallocates prefetched ones
    public static final boolean stopAllSounds()
    {
        // Each player's stop and deallocate are tried separately, so a failure is printed and the
        // rest still run. Returns false only when something outside those tries throws.
        try
        {
            if (musicPlayers != null)
            {
                for (int id = 0; id < 5; id++)
                {
                    if (musicPlayers[id] != null)
                    {
                        // Stop moves a started player to prefetched, so the next check also
                        // deallocates it, leaving it realized.
                        if (musicPlayers[id].getState() == Player.STARTED)
                        {
                            try
                            {
                                musicPlayers[id].stop();
                            }
                            catch (Exception exception)
                            {
                                System.out.println(new StringBuffer().append("Could not stop music number ").append(id)
                                        .append(" : ").append(exception).toString());
                            }
                        }
                        if (musicPlayers[id].getState() == Player.PREFETCHED)
                        {
                            try
                            {
                                musicPlayers[id].deallocate();
                            }
                            catch (Exception exception)
                            {
                                System.out.println(new StringBuffer().append("Could not dealocate music number ")
                                        .append(id).append(" : ").append(exception).toString());
                            }
                        }
                    }
                }
            }
            if (soundPlayers != null)
            {
                for (int id = 0; id < 9; id++)
                {
                    if (soundPlayers[id] != null)
                    {
                        if (soundPlayers[id].getState() == Player.STARTED)
                        {
                            try
                            {
                                soundPlayers[id].stop();
                            }
                            catch (Exception exception)
                            {
                                System.out.println(new StringBuffer().append("Could not stop sound number ").append(id)
                                        .append(" : ").append(exception).toString());
                            }
                        }
                        if (soundPlayers[id].getState() == Player.PREFETCHED)
                        {
                            try
                            {
                                soundPlayers[id].deallocate();
                            }
                            catch (Exception exception)
                            {
                                System.out.println(new StringBuffer().append("Could not dealocate sound number ")
                                        .append(id).append(" : ").append(exception).toString());
                            }
                        }
                    }
                }
            }
            return true;
        }
        catch (Exception exception)
        {
            System.out.println(new StringBuffer().append("FAILED: exception for stopAllSounds:").append(exception)
                    .toString());
            return false;
        }
    }

    // closes every music player that is not playing
    public static final void freeMusics()
    {
        // A started player is left open, so music still playing keeps going. Closed slots become
        // null, and playMusic rebuilds them.
        try
        {
            if (musicPlayers == null)
            {
                return;
            }
            for (int id = 0; id < 5; id++)
            {
                if (musicPlayers[id] != null && musicPlayers[id].getState() != Player.STARTED)
                {
                    musicPlayers[id].close();
                    musicPlayers[id] = null;
                }
            }
            return;
        }
        catch (Exception exception)
        {
            System.out.println(new StringBuffer().append("FAILED: exception for freeMusics:").append(exception)
                    .toString());
            return;
        }
    }

	// Breaks text into lines no wider than maxWidth, writing the result to wrappedText
	public static final void wrapText(byte[] text, int font, int maxWidth, int maxHeight) {
		// Each pass takes a run of spaces and the word after it, sizes them by glyph width plus
		// letter spacing, and appends them to the current line if they fit maxWidth. A line ends
		// on overflow, on byte 10 or at the end of the text. Lines are copied to wrappedText with
		// byte 10 between them, and writing stops after maxHeight / line height lines (40 / 12
		// gives 3). Bytes outside the font map add no width.
		short[] glyphs = charMap[font];
		short[] metrics = fontMetrics[font];
		int lineStart = 0;
		int lineWidth = 0;
		int lines = 0;
		glyphSprite.setSequence(font);
		// Integer division: a line that would not fully fit maxHeight is not started.
		int maxLines = maxHeight / metrics[1];
		int column = 0;
		wrappedLength = 0;
		int wordWidth = 0;
		int spaceWidth = 0;
		int wordStart = 0;
		int padding = 0;
		int bufferPos = 0;
		for (int pos = 0; pos < text.length; pos++) {
			int end = pos;
			if (pos < text.length && text[end] == 32) {
				spaceWidth = 0;
				for (; end < text.length && text[end] == 32; end++) {
					spaceWidth += metrics[2];
				}
			}
			if (end < text.length && text[end] != 32 && text[end] != 10) {
				wordWidth = 0;
				wordStart = end;
				for (; end < text.length && text[end] != 32 && text[end] != 10; end++) {
					if ((text[end] & 0xff) < glyphs.length) {
						glyphSprite.jumpToFrame(glyphs[text[end] & 0xff]);
						wordWidth += glyphSprite.frameWidth + metrics[0];
					}
				}
			}
			if (wordWidth + spaceWidth + lineWidth <= maxWidth) {
				lineWidth += wordWidth + spaceWidth;
				wordWidth = 0;
				spaceWidth = 0;
				int k = pos;
				while (k < end) {
					lineBuffer[bufferPos] = text[k];
					k++;
					bufferPos++;
				}
				if (end < text.length) {
					// After the loop's increment pos lands on end, so the next pass starts at the
					// space or newline after the word.
					pos = end - 1;
				}
			}
			if (wordWidth + spaceWidth + lineWidth > maxWidth || end == text.length || text[end] == 10) {
				if (bufferPos != 0) {
					// Copies up to the first zero byte, so a zero byte inside the text cuts the
					// line there.
					for (int k = 0; lineBuffer[k] != 0; k++) {
						wrappedText[wrappedLength++] = lineBuffer[k];
					}
					for (int k = 0; k < 256; k++) {
						lineBuffer[k] = 0;
					}
					// On overflow, restart at wordStart - 1 so the loop's increment lands on the
					// word that did not fit, which then opens the next line. Spaces that overflow
					// with no word after them (wordStart is then behind pos) are dropped.
					pos = wordWidth + spaceWidth + lineWidth > maxWidth && wordStart >= pos ? wordStart - 1 : end;
					wordWidth = 0;
					spaceWidth = 0;
					bufferPos = 0;
				} else {
					pos = end;
				}
				// No separator follows the last line.
				if (pos < text.length - 1) {
					wrappedText[wrappedLength++] = 10;
				}
				lineWidth = 0;
				if (++lines == maxLines) {
					return;
				}
			}
		}
	}

	/**
	 * Turns s into bytes with the platform's default encoding.
	 */
	public static final int stringWidth(String s, int font) {
		return bytesWidth(s.getBytes(), font);
	}

	/**
	 * Sums glyph widths plus letter spacing, using the space width for spaces, then drops the
	 * spacing after the last glyph. Example: glyphs 5 and 6 wide with spacing 1 give 6 + 7 - 1 =
	 * 12. Empty text gives minus the spacing, bytes outside the map add nothing, and byte 10 is
	 * measured as a glyph, not a line break.
	 */
	public static final int bytesWidth(byte[] text, int font) {
		int width = 0;
		int count = 0;
		short[] glyphs = charMap[font];
		short[] metrics = fontMetrics[font];
		for (int pos = 0; pos < text.length; pos++) {
			int ch;
			if ((ch = text[pos] & 0xff) < glyphs.length) {
				if (ch == 32) {
					width += metrics[2];
				} else {
					glyphSprite.setSequence(font);
					glyphSprite.jumpToFrame(charMap[font][ch]);
					width += glyphSprite.frameWidth + metrics[0];
				}
			}
		}
		return width - metrics[0];
	}

	/**
	 * drawString and drawText pass the whole text on to drawTextRange.
	 */
	public static final void drawString(String s, int font, int x, int y, int anchor) {
		drawText(s.getBytes(), font, x, y, anchor);
	}

	public static final void drawText(byte[] text, int font, int x, int y, int anchor) {
		drawTextRange(text, text.length, font, x, y, anchor);
	}

	// Anchor bits follow Graphics: 8 right, 1 horizontal center, 0x20 bottom, 2 vertical center
	public static final void drawTextRange(byte[] text, int length, int font, int x, int y, int anchor) {
		// The first pass measures the first line's width and the block's height: one line height
		// plus one per byte 10. Horizontal anchors use the first line's width and vertical ones
		// the whole height. Each later line is measured when its byte 10 is reached and aligned
		// the same way from x. Example: anchor 17 (HCENTER | TOP) at x 88 with a 40-pixel first
		// line starts drawing at 68.
		short[] glyphs = charMap[font];
		short[] metrics;
		int height = (metrics = fontMetrics[font])[1];
		int firstLineWidth = 0;
		int drawX = x;
		int drawY = y;
		glyphSprite.setSequence(font);
		for (int pos = 0; pos < length; pos++) {
			int ch;
			if ((ch = text[pos] & 0xff) < glyphs.length) {
				if (ch == 10) {
					height += metrics[1];
				} else if (height == metrics[1]) {
					// Only the first line is measured here; a height still equal to one line
					// height means no newline has been seen yet.
					if (ch == 32) {
						firstLineWidth += metrics[2];
					} else {
						glyphSprite.jumpToFrame(glyphs[ch]);
						firstLineWidth += glyphSprite.frameWidth + metrics[0];
					}
				}
			}
		}
		if ((anchor & 8) != 0) {
			// Right alignment keeps one pixel: a 40-pixel line at x 100 starts at 61.
			drawX -= firstLineWidth - 1;
		} else if ((anchor & 1) != 0) {
			drawX -= firstLineWidth >> 1;
		}
		if ((anchor & 0x20) != 0) {
			drawY -= height;
		} else if ((anchor & 2) != 0) {
			drawY -= height >> 1;
		}
		for (int pos = 0; pos < length; pos++) {
			int ch;
			if ((ch = text[pos] & 0xff) < glyphs.length) {
				if (ch == 32) {
					drawX += metrics[2];
				} else {
					if (ch == 10) {
						drawX = x;
						int lineWidth = 0;
						for (int next = pos + 1; next < length; next++) {
							int nextCh;
							if ((nextCh = text[next] & 0xff) < glyphs.length) {
								if (nextCh == 10) {
									break;
								}
								if (nextCh == 32) {
									lineWidth += metrics[2];
								} else {
									glyphSprite.jumpToFrame(glyphs[nextCh]);
									lineWidth += glyphSprite.frameWidth + metrics[0];
								}
							}
						}
						if ((anchor & 8) != 0) {
							drawX -= lineWidth - 1;
						} else if ((anchor & 1) != 0) {
							drawX -= lineWidth >> 1;
						}
						drawY += metrics[1];
						continue;
					}
					glyphSprite.jumpToFrame(glyphs[ch]);
					glyphSprite.drawFrame(drawX, drawY, false);
					drawX += glyphSprite.frameWidth + metrics[0];
				}
			}
		}
	}

	public final void paintSelectScreen() {
		// State 9 picks the player's character with cursor, and state 10 the opponent's.
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 220);
		graphics.setClip(0, 8, 176, 220);
		drawText(textData[35], 0, 88, 14, 3);
		graphics.setClip(0, 24, 176, 172);
		drawHorizon(cameraX, cameraY);
		graphics.setColor(6425600);
		graphics.fillRect(0, 133, 176, 35);
		iconSprite.setSequence(9);
		slot = 0;
		while (slot < 8) {
			// Locked characters 5 and 6 show in palette 3. In arcade, characters already beaten
			// show in palette 2 outside state 9.
			if (slot == 5 && (unlockFlags & 1) != 0 || slot == 6 && (unlockFlags & 2) != 0) {
				iconSprite.paletteIndex = 3;
			} else {
				iconSprite.paletteIndex = 0;
			}
			if (mode == 1 && (beatenMask & 1 << slot) != 0 && currentState != 9) {
				iconSprite.paletteIndex = 2;
			}
			iconSprite.seekFrame(slot);
			iconSprite.drawFrame(88, 8, false);
			slot++;
		}
		iconSprite.paletteIndex = 0;
		iconSprite.setSequence(7);
		iconSprite.drawFrame(88, 212, false);
		if (currentState == 9) {
			slot = cursor;
		} else {
			slot = characterIds[0];
		}
		iconSprite.setSequence(10);
		iconSprite.seekFrame(slot);
		// With blinkTick % 4 < 2 the frame shows on two paints out of four.
		blinkTick += 1L;
		if (blinkTick % 4L < 2L || currentState != 9) {
			iconSprite.drawFrame(88, 8, false);
		}
		if (mode == 4) {
			slot = 11;
		} else {
			slot = 12;
		}
		iconSprite.setSequence(slot);
		if (currentState == 9) {
			slot = 0;
		} else {
			slot = cursor;
		}
		iconSprite.seekFrame(slot);
		if (blinkTick % 4L < 2L || currentState != 10 || otherSlot > 1 || mode != 5 && mode != 1) {
			iconSprite.drawFrame(88, 8, false);
		}
		if (active) {
			if ((unlockFlags & 4) != 0) {
				iconSprite.setSequence(13);
				iconSprite.seekFrame(0);
				iconSprite.drawFrame(88, 8, false);
			}
			if ((unlockFlags & 8) != 0) {
				iconSprite.setSequence(13);
				iconSprite.seekFrame(1);
				iconSprite.drawFrame(88, 8, false);
			}
		}
		// Slot 7 is the random pick. cycleSlot moves on with every paint through 0 to 6, skipping
		// a locked 5 or 6 and, in arcade, opponents already beaten. The inner loop stops after 7
		// tries, so a full beaten mask cannot keep it turning. When the cursor is on 7, update
		// passes cycleSlot to pickCharacter.
		if (cursor != 7) {
			cycleSlot = cursor;
		} else if (active) {
			cycleSlot = cycleSlot == 6 ? 0 : cycleSlot + 1;
			if (cycleSlot == 5 && (unlockFlags & 1) != 0) {
				cycleSlot++;
			}
			if (cycleSlot == 6 && (unlockFlags & 2) != 0) {
				cycleSlot = 0;
			}
			if (mode == 1 && beatenMask != 0) {
				slot = 0;
				while (slot < 7
						&& ((beatenMask & 1 << cycleSlot) != 0 && currentState != 9 || cycleSlot == 6 && (unlockFlags & 2) != 0 || cycleSlot == 5 && (unlockFlags & 1) != 0)) {
					cycleSlot = (cycleSlot + 1) % 7;
					slot++;
				}
			}
		}
		iconSprite.setSequence(8);
		if (currentState == 9) {
			slot = cycleSlot;
		} else {
			slot = characterIds[0];
		}
		iconSprite.seekFrame(slot);
		iconSprite.drawFrame(88, 212, false);
		if (currentState == 9) {
			otherSlot = 0;
		} else {
			otherSlot = cycleSlot;
		}
		iconSprite.mirrored = false;
		iconSprite.seekFrame(otherSlot);
		iconSprite.drawFrame(88, 212, false);
		iconSprite.mirrored = true;
		// The left name follows slot and the right one otherSlot. Anchors 36 and 40 are BOTTOM |
		// LEFT and BOTTOM | RIGHT; drawTextRange reads their bottom and right bits.
		drawString(new String(textData[36 + slot]).toUpperCase(), 0, 10, 124, 36);
		drawString(new String(textData[36 + otherSlot]).toUpperCase(), 0, 166, 124, 40);
		// Nine object sprites across the bottom, at x 12, 31 and so on to 164, 19 pixels apart.
		slot = 0;
		while (slot < 9) {
			otherSlot = 12 + slot * 19;
			objectSprites[slot].drawFrame(otherSlot, 212, false);
			slot++;
		}
		drawSoftKeyLabels(19, 85);
	}

	/**
	 * Draws a black screen with the state's heading, the horizon at the menu camera, and the row
	 * of nine object sprites. The strip from y 204 down is cleared last for the soft keys.
	 */
	public final void paintTitleBackground() {
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 220);
		switch (currentState) {
			case 6:
				drawText(textData[161], 0, 88, 4, 17);
				break;
			case 7:
				drawString(headerText, 0, 88, 4, 17);
				break;
			default:
				break;
		}
		graphics.setClip(0, 24, 176, 172);
		drawHorizon(cameraX, cameraY);
		graphics.setClip(0, 8, 176, 220);
		slot = 0;
		while (slot < 9) {
			otherSlot = 12 + slot * 19;
			objectSprites[slot].drawFrame(otherSlot, 212, false);
			slot++;
		}
		graphics.setColor(0);
		graphics.fillRect(0, 204, 176, 24);
	}

	public final void paintListMenu() {
		paintTitleBackground();
		animTick++;
		for (int row = 0; row < 9; row++) {
			// Shows nine entries starting at textData[cursor], so textData needs at least cursor + 9
			// entries; cursorOffset picks the highlighted row.
			int textIndex = 0 + cursor + row;
			int width = bytesWidth(textData[textIndex], 1);
			// Arrows sit on either side of the highlighted text. For a 60-pixel label they go at
			// (176 - 60 - 50) / 2 = 33 and (176 + 60 + 54) / 2 = 145, both 6 pixels above the
			// row's y.
			if (row == cursorOffset) {
				iconSprite.setSequence(6);
				// frames % 5 < 2 alternates the arrow frame: frame 0 for two frames, then frame 1
				// for three.
				iconSprite.seekFrame(frames % 5 < 2 ? 0 : 1);
				iconSprite.mirrored = true;
				iconSprite.drawFrame((176 - width - 50) / 2, 33 + row * 19 - 6, false);
				iconSprite.mirrored = false;
				iconSprite.seekFrame(frames % 5 < 2 ? 0 : 1);
				iconSprite.drawFrame((176 + width + 54) / 2, 33 + row * 19 - 6, false);
				iconSprite.mirrored = true;
			}
			drawText(textData[textIndex], 1, 88, 33 + row * 19, 3);
		}
	}

	public final void paintOptionsMenu() {
		// The fight is redrawn first, so the panel grows over it.
		paintPlayfield();
		panelTiles = (2 << 3 - (panelStep < 0 ? 0 : panelStep)) + 2;
		panelSprite.setSequence(7);
		panelSprite.jumpToFrame(0);
		tileWidth = panelSprite.frameWidth;
		tileHeight = panelSprite.frameHeight;
		panelX = (176 - panelTiles * tileWidth) / 2;
		// Centred in the 164-pixel play area that starts at y 37.
		panelY = (164 - panelTiles * tileHeight) / 2 + 29 + 8;
		graphics.setClip(0, 0, 176, 220);
		for (int row = 0; row < panelTiles; row++) {
			for (int col = 0; col < panelTiles; col++) {
				panelSprite.drawFrame(panelX + col * tileWidth, panelY + row * tileHeight, false);
			}
		}
		// Rows are 19 pixels apart from y 61, and the row arrow sits 8 pixels lower, at mid-row.
		// Rows 1 to 3 also get left and right arrows around their on or off text, bobbing 2 pixels
		// with the arrow frame.
		if (panelStep <= 0) {
			drawText(textData[151], 1, 44, 61, 20);
			drawText(textData[152], 1, 44, 80, 20);
			drawText(textData[soundEnabled ? 157 : 158], 1, 121, 80, 20);
			drawText(textData[153], 1, 44, 99, 20);
			drawText(textData[musicEnabled ? 157 : 158], 1, 121, 99, 20);
			drawText(textData[154], 1, 44, 118, 20);
			drawText(textData[hardMode ? 157 : 158], 1, 121, 118, 20);
			drawText(textData[155], 1, 44, 137, 20);
			drawText(textData[156], 1, 44, 156, 20);
			graphics.setColor(16777215);
			graphics.drawRect(panelX, panelY, panelTiles * tileWidth + 1, panelTiles * tileHeight + 1);
			drawArrow(24, 69 + pauseRow * 19);
			if (pauseRow <= 3 && pauseRow >= 1) {
				graphics.setColor(16777215);
				pointLeft = true;
				drawArrow(118 - 2 * (frames % 5 < 2 ? 0 : 1), 69 + pauseRow * 19);
				pointLeft = false;
				int valueWidth = 0;
				switch (pauseRow) {
					case 1:
						valueWidth = soundEnabled ? 157 : 158;
						break;
					case 2:
						valueWidth = musicEnabled ? 157 : 158;
						break;
					case 3:
						valueWidth = hardMode ? 157 : 158;
						break;
					default:
						break;
				}
				try {
					valueWidth = bytesWidth(textData[valueWidth], 1);
				} catch (Exception ex) {
					System.out.println(new StringBuffer()
							.append("Exception found using stringWidth when drawing ingame menu : ").append(ex)
							.toString());
				}
				graphics.setColor(16777215);
				drawArrow(124 + valueWidth + 2 * (frames % 5 < 2 ? 0 : 1), 69 + pauseRow * 19);
			}
			drawSoftKeys(true, true);
		}
	}

	public final void paintTrainingMenu() {
		// The same panel as the options menu but two tile rows shorter. Values are right-aligned
		// at x 147, and the title is centred between the top of the play area and the panel.
		paintPlayfield();
		panelTiles = (2 << 3 - (panelStep < 0 ? 0 : panelStep)) + 2;
		panelSprite.setSequence(7);
		panelSprite.jumpToFrame(0);
		tileWidth = panelSprite.frameWidth;
		tileHeight = panelSprite.frameHeight;
		panelX = (176 - panelTiles * tileWidth) / 2;
		panelY = (172 - (panelTiles - 2) * tileHeight) / 2 + 29 + 3;
		for (int row = 0; row < panelTiles - 2; row++) {
			for (int col = 0; col < panelTiles; col++) {
				panelSprite.drawFrame(panelX + col * tileWidth, panelY + row * tileHeight, false);
			}
		}
		if (panelStep <= 0) {
			drawText(textData[194], 1, 88, (panelY - 3 + 29 + 8) / 2, 3);
			drawText(textData[151], 1, 29, 69, 20);
			slot = selectedOptions[0];
			otherSlot = selectedOptions[1];
			// selectedOptions[1] must be within the row chosen by selectedOptions[0]; rows hold 5,
			// 2, 3 and 2 levels.
			trainingLevel = trainingTable[slot][otherSlot];
			drawText(textData[165], 1, 29, 88, 20);
			drawText(textData[167 + slot], 1, 147, 88, 24);
			drawText(textData[166], 1, 29, 107, 20);
			drawText(textData[171 + trainingLevel], 1, 147, 107, 24);
			drawText(textData[155], 1, 29, 126, 20);
			drawText(textData[156], 1, 29, 145, 20);
			graphics.setColor(16777215);
			graphics.drawRect(panelX, panelY, panelTiles * tileWidth + 1, (panelTiles - 2) * tileHeight + 1);
			drawArrow(20, 77 + pauseRow * 19);
			if (pauseRow <= 2 && pauseRow >= 1) {
				int valueWidth = 0;
				switch (pauseRow) {
					case 1:
						valueWidth = 167 + slot;
						break;
					case 2:
						valueWidth = 171 + trainingLevel;
						break;
					default:
						break;
				}
				try {
					valueWidth = bytesWidth(textData[valueWidth], 1);
				} catch (Exception ex) {
					System.out.println(new StringBuffer()
							.append("Exception found using stringWidth when drawing training menu : ").append(ex)
							.toString());
				}
				graphics.setColor(16777215);
				pointLeft = true;
				// The left arrow moves with the value's width, so it sits just left of the
				// right-aligned text.
				drawArrow(144 - valueWidth - 2 * (frames % 5 < 2 ? 0 : 1), 77 + pauseRow * 19);
				pointLeft = false;
				graphics.setColor(16777215);
				drawArrow(152 + 2 * (frames % 5 < 2 ? 0 : 1), 77 + pauseRow * 19);
			}
			drawSoftKeys(true, true);
		}
	}

	// Turns pending unlock flags into unlocked ones for the current choice; returns the text index or -1
	public final byte resolveUnlock() {
		// Choice 0 unlocks character 5 if it is still pending and sets 0x40. Choice 1 unlocks 6
		// once 0x40 is set, otherwise 5, and sets 0x20. Choice 2 unlocks whatever is pending and
		// clears 0x10. Example: flags 3 with choice 0 returns 55 and leaves 0x46. The result is
		// the text id of the unlock message.
		int unlocked = -1;
		if (choice == 0) {
			if ((unlockFlags & 1) != 0) {
				unlocked = 55;
			}
			unlockFlags |= 0x40;
		} else if (choice == 1) {
			if ((unlockFlags & 0x40) != 0) {
				if ((unlockFlags & 2) != 0) {
					unlocked = 56;
				}
			} else if ((unlockFlags & 1) != 0) {
				unlocked = 55;
			}
			unlockFlags |= 0x20;
		} else if (choice == 2) {
			if ((unlockFlags & 1) != 0 && (unlockFlags & 2) != 0) {
				unlocked = 57;
			} else if ((unlockFlags & 1) != 0) {
				unlocked = 55;
			} else if ((unlockFlags & 2) != 0) {
				unlocked = 56;
			}
			unlockFlags &= ~0x10;
		}
		// Each unlock moves a pending bit to its unlocked bit: 1 to 4, 2 to 8, or both for 57.
		if (unlocked == 57) {
			unlockFlags &= ~1;
			unlockFlags |= 4;
			unlockFlags &= ~2;
			unlockFlags |= 8;
		} else if (unlocked == 55) {
			unlockFlags &= ~1;
			unlockFlags |= 4;
		} else if (unlocked == 56) {
			unlockFlags &= ~2;
			unlockFlags |= 8;
		}
		// Saved at once, along with the score table.
		saveProgress();
		return (byte) unlocked;
	}

	/**
	 * showNotify and hideNotify both call it, so these values start over whenever the canvas is
	 * hidden or shown.
	 */
	public final void resetRunState() {
		bossMode = false;
		tutorialActive = false;
		currentRound = 0;
		nextMusic = -1;
		activeMusic = -1;
		cancelRequested = false;
		choice = -1;
	}

    /**
     * The sound thread starts with the canvas, before run is called.
     */
    public GameCanvas() {
        loopThread.start();
    }
    
    public final void updateScreen() {
        // After a pause, every hudMask bit is set and full screen is re-entered before the first
        // repaint.
        if (suspended)
        {
            suspended = false;
            hudMask = 511;
            setFullScreenMode(true);
        }
        repaint();
    }

    /**
     * updateScreen clears it again.
     */
    public final void requestPause() {
        suspended = true;
    }

    /**
     * The frame loop: each pass repaints and waits for paint to finish, then holds the frame to at
     * least 62 ms. Loading states 19 to 25 and boot state 61 skip the wait and load as fast as
     * they can. The loop ends when a menu sets currentState to -1.
     */
    public final void run() {
        setCommandListener(null);
        setFullScreenMode(true);
        initializing = false;
        random = new Random(System.currentTimeMillis());
        while (currentState != -1) {
            Thread.yield();
            frameStartMillis = System.currentTimeMillis();
            if (!suspended) {
                repaint();
                serviceRepaints();
            }
            if ((currentState < 19 || currentState > 25) && currentState != 61) {
                // Busy-waits with yields: a frame that took 20 ms waits about 42 ms more.
                for (; System.currentTimeMillis() - frameStartMillis < 62L; Thread.yield());
            }
        }
        freeAllImages();
        cMIDlet.instance.destroyApp(true);
    }

    /**
     * Restarts every timer from now, so tickClock does not count time spent hidden and no old
     * shake resumes. The state's music is started directly, using the same table as
     * playStateMusic.
     */
    public final void showNotify() {
        needsInit = true;
        long l = System.currentTimeMillis();
        lastFrameTime = l;
        lastPaintMillis = l;
        shakeEndMillis = l;
        currentTime = l;
        frameStartMillis = l;
        resetRunState();
        panelStep = 1;
        hudMask = 511;
        // These states ask for the pause menu and have pauseRow restarted when the canvas
        // becomes visible.
        if (currentState == 18 ||  currentState == 29 || currentState == 30
        		|| currentState == 38 || currentState == 39 || currentState == 41 
                || currentState == 42 || currentState == 32 || currentState == 45) {
            pauseOnShow = true;
            pauseRow = 0;
        }
        switch (currentState) {
	        case 6:
	            playMusic(2, 1, 100);
	            break;
	
	        case 8:
	   		case 9:
	        case 10:
	            playMusic(1, -1, 100);
	            break;
	
	        case 29:
	            playMusic(0, 1, 80);
	            break;
		}
     
        if (currentState == 50 || currentState == 64){
        	returnMode = 1;
        }
        updateScreen();
    }

    
    /**
     * Audio stops and painting is suspended until the canvas is shown again.
     */
    public final void hideNotify() {
        stopAllSounds();
        requestPause();
        resetRunState();
    }

    /**
     * Runs one game frame per paint. Nothing runs before run starts or while suspended. An
     * exception from update is printed, that frame is dropped, and the loop goes on.
     */
    public final void paint(Graphics paramGraphics) {
        if  (initializing)
			return;
		if  (suspended)
			return;
		graphics = paramGraphics;
		try
		{
			update();
		} catch (Exception exception)
		{
			exception.printStackTrace();
		}
    }

    
    /**
     * Returns min up to max - 1 when the two differ, and max when they are equal. Example: -4 and
     * 4 give -4 to 3.
     */
    public static final int randomBetween(int min, int max) {
        if (max != min)
        {
            randomValue = random.nextInt();
            if (randomValue < 0)
                randomValue *= -1;
            return min + randomValue % (max - min);
        } else
        {
            return max;
        }
    }
    

    
    /**
     * Writes the run record with record id slot in store ROK. Byte 0 is flag, where 1 marks a run
     * that Continue can resume. Record 2 adds the score, coins, round wins and upgrade levels;
     * other records add the player's energy and level. Errors are printed and the save is skipped.
     */
    public final void saveGame(boolean flag, int slot) {
        try {
            bufferIndex = 1;
            
            for (loopIndex = 0; loopIndex < 4; loopIndex++) {
            	saveBuffer[bufferIndex++] = (byte)bonusCounts[loopIndex];
            }
            
            saveBuffer[bufferIndex++] = (byte)currentRound;
            saveBuffer[bufferIndex++] = (byte)characterIds[0];
            saveBuffer[bufferIndex++] = (byte)palettes[0];
            saveBuffer[bufferIndex++] = (byte)characterIds[1];
            saveBuffer[bufferIndex++] = (byte)palettes[1];
            saveBuffer[bufferIndex++] = (byte)inputCount;
            saveBuffer[bufferIndex++] = (byte)difficulty;
            saveBuffer[bufferIndex++] = (byte)optionMode;
            saveBuffer[bufferIndex++] = fontLoaded ? (byte) 1 : 0;
            saveBuffer[bufferIndex++] = hardMode ? (byte) 1 : 0;
            saveBuffer[bufferIndex++] = soundOn ? (byte) 1 : 0;
            // timerSeconds is stored big-endian across four bytes, e.g. 0x00012C40 becomes 00 01 2C
            // 40.
            saveBuffer[bufferIndex++] = (byte) ((timerSeconds & -16777216) >> 24);
            saveBuffer[bufferIndex++] = (byte) ((timerSeconds & 16711680) >> 16);
            saveBuffer[bufferIndex++] = (byte) ((timerSeconds & 65280) >> 8);
            saveBuffer[bufferIndex++] = (byte) (timerSeconds & 255);
            saveBuffer[bufferIndex++] = (byte) difficultyMode;
                        
            if (slot == 2) {
            	// The score is stored in four big-endian bytes, like timerSeconds.
            	saveBuffer[bufferIndex++] = (byte) (((playerScores[0] >> 24) & 255));
                saveBuffer[bufferIndex++] = (byte) (((playerScores[0] >> 16) & 255));
                saveBuffer[bufferIndex++] = (byte) (((playerScores[0] >> 8) & 255));
                saveBuffer[bufferIndex++] = (byte) (playerScores[0] & 255);
	            saveBuffer[bufferIndex++] = (byte) coinCount;
	            saveBuffer[bufferIndex++] = roundWins[0];
	            saveBuffer[bufferIndex++] = roundWins[1];
	            saveBuffer[bufferIndex++] = (byte) players[0].upgradeLevel;
	            saveBuffer[bufferIndex++] = (byte) players[1].upgradeLevel;
            } else {
            	saveBuffer[bufferIndex++] = (byte) players[0].energy;
            	saveBuffer[bufferIndex++] = (byte) selectedLevel;
            }
            

            RecordStore recordstore = RecordStore.openRecordStore("ROK", true);
            if (slot == 3 && recordstore.getNumRecords() == 1) {
            	saveBuffer[0] = 0;
                recordstore.addRecord(saveBuffer, 0, saveBuffer.length);
            }
            
            saveBuffer[0] = (byte)(flag ? 1 : 0);
            // Record ids start at 1, so a store holding slot - 1 records appends this one as id
            // slot; otherwise the existing record is overwritten. For slot 3, a placeholder record
            // 2 with flag 0 is added first.
            if (recordstore.getNumRecords() == slot - 1) {
                recordstore.addRecord(saveBuffer, 0, saveBuffer.length);
            } else {
                recordstore.setRecord(slot, saveBuffer, 0, saveBuffer.length);
            }
            recordstore.closeRecordStore();
        } catch (Exception exception) {
            System.out.println("RMS saving game exception e = " + exception);
        }
    }
    
    

    /**
     * Reads record slot and returns whether its flag byte is 1. With flag false, only that test is
     * made. With flag true the record is loaded into the run state, the fight images are dropped,
     * and the state moves to 11 for a boss fight or to 18; both lead to state 19.
     */
    public final boolean loadGame(boolean flag, int slot) {
        boolean saveSlotExists = false;
        try {
            RecordStore recordstore = RecordStore.openRecordStore("ROK", true);
            // Fewer records than slot means no save, and the result is false.
            if (recordstore.getNumRecords() < slot) {
            	saveSlotExists = false;
            } else {
            	saveBuffer = recordstore.getRecord(slot);
            	bufferIndex = 0;
            	saveSlotExists = saveBuffer[bufferIndex++] == 1;
                if (flag) {
                	for (loopIndex = 0; loopIndex < 4; loopIndex++) {
                		bonusCounts[loopIndex] = saveBuffer[bufferIndex++];
                    }

                	currentRound = saveBuffer[bufferIndex++];
                	characterIds[0] = saveBuffer[bufferIndex++];
                	palettes[0] = saveBuffer[bufferIndex++];                	
                	characterIds[1] = saveBuffer[bufferIndex++];
                	palettes[1] = saveBuffer[bufferIndex++];
                	inputCount = saveBuffer[bufferIndex++];
                	difficulty = saveBuffer[bufferIndex++];
                	optionMode = saveBuffer[bufferIndex++];
                	fontLoaded = saveBuffer[bufferIndex++] == 1;
                	hardMode = saveBuffer[bufferIndex++] == 1;
                	tutorialActive = soundOn = saveBuffer[bufferIndex++] == 1;
                	timerSeconds = 0;
                	timerSeconds |= (saveBuffer[bufferIndex++] & 255) << 24;
                	timerSeconds |= (saveBuffer[bufferIndex++] & 255) << 16;
                	timerSeconds |= (saveBuffer[bufferIndex++] & 255) << 8;
                	timerSeconds |= saveBuffer[bufferIndex++] & 255;
                	difficultyMode = saveBuffer[bufferIndex++];
                	
                	if  (slot == 2)
                	{                
	                	// The top byte is masked with 127, so the score comes back non-negative.
	                	playerScores[0] = (saveBuffer[bufferIndex++] & 127) << 24 | (saveBuffer[bufferIndex++] & 255) << 16
	                			| (saveBuffer[bufferIndex++] & 255) << 8 | saveBuffer[bufferIndex++] & 255;
	                	coinCount = saveBuffer[bufferIndex++];
	                	roundWins[0] = saveBuffer[bufferIndex++];
	                	roundWins[1] = saveBuffer[bufferIndex++];
	                	players[0].upgradeLevel = saveBuffer[bufferIndex++];
	                	players[1].upgradeLevel = saveBuffer[bufferIndex++];
	                	if (coinCount > 0 || currentRound > 2)
	                		tutorialActive = false;
	                	players[1].roundParam = levelParams[selectedLevel][currentRound];
                	}
                	else
                	{
                		players[0].energy = saveBuffer[bufferIndex++];
                		energy = players[0].energy;
                		selectedLevel = saveBuffer[bufferIndex++];
                	}
                	
                	images[9] = null;
                	images[10] = null;
                	images[36] = null;
                	images[37] = null;
                	animFrame = 0;
                	for (bufferIndex = 8; bufferIndex <= 35; bufferIndex++) {
                		images[bufferIndex] = null;
                	}
                	// Boss ids 7 and 8 restore bossMode.
                	if (characterIds[1] == 7 || characterIds[1] == 8) {
                		bossMode = true;
                		currentState = 11;
                		tutorialActive = false;
                	} else {
                		currentState = 18;
                	}
                }
            }
            recordstore.closeRecordStore();
        } catch (Exception exception) {
            System.out.println("RMS loading game exception e = " + exception);
        }
        // loadedSave mirrors the result and is false when the store could not be read.
        loadedSave = saveSlotExists;
		return saveSlotExists;
    }

    
    // Record 1 holds the settings followed by the ten high score entries
    public final void saveProgress() {
        // Writes record 1 of store ROK: settings, unlockFlags, gameState, cycleTilesets and the
        // ten score rows. Each name and initials string must give at least five bytes, and each
        // score is written as the first six characters of formatScore.
        try {
            int s = 0;
            RecordStore r = RecordStore.openRecordStore("ROK", true);
            progressRecord[s++] = (byte)selectedLevel;
            progressRecord[s++] = (byte)difficulty;
            progressRecord[s++] = (byte)optionMode;
            progressRecord[s++] = fontLoaded ? (byte) 1 : 0;
            progressRecord[s++] = hardMode ? (byte) 1 : 0;
            progressRecord[s++] = soundOn ? (byte) 1 : 0;
            progressRecord[s++] = unlockFlags;
            progressRecord[s++] = (byte) ((gameState & -16777216) >> 24);
            progressRecord[s++] = (byte) ((gameState & 16711680) >> 16);
            progressRecord[s++] = (byte) ((gameState & 65280) >> 8);
            progressRecord[s++] = (byte) (gameState & 255);
            // Once cycleTilesets is true it stays true. Choosing 2 turns it on.
            cycleTilesets = cycleTilesets || choice == 2;
            progressRecord[s++] = cycleTilesets ? (byte) 1 : 0;

            // Layout: 7 setting bytes, 4 gameState bytes, 1 cycleTilesets byte, then ten 19-byte entries
            // (6 + 5 + 1 + 1 + 5 + 1). That totals 202 bytes, so progressRecord must be at least that long.
            entryCount = 0;
            for (bufferIndex = 0; bufferIndex < 10; bufferIndex++) {
                digits = formatScore(scores[bufferIndex]).getBytes();
                for (loopIndex = 0; loopIndex < 6; loopIndex++) {
                	progressRecord[s++] = digits[loopIndex];
                }
                textBytes = names[bufferIndex].getBytes();
                for (loopIndex = 0; loopIndex < 5; loopIndex++) {
                	progressRecord[s++] = textBytes[loopIndex];
                }                
                progressRecord[s++] = ranks[bufferIndex];
                progressRecord[s++] = (byte)grades[bufferIndex];
                textBytes = initials[bufferIndex].getBytes();
                for (loopIndex = 0; loopIndex < 5; loopIndex++) {
                	progressRecord[s++] = textBytes[loopIndex];
                }
                progressRecord[s++] = flags[bufferIndex];
                entryCount++;
            }
            // The first save appends record 1 to an empty store; later saves overwrite it.
            if (r.getNumRecords() == 0) {
                r.addRecord(progressRecord, 0, progressRecord.length);
            } else {
                r.setRecord(1, progressRecord, 0, progressRecord.length);
            }
            r.closeRecordStore();
        } catch (Exception exception) {
            System.out.println("RMS saving exception e = " + exception);
        }
        System.gc();
    }
    

    /**
     * Reads record 1 back in saveProgress's layout. An empty store sets noSaveFound and returns
     * with every other value unchanged.
     */
    public final void loadProgress() {
        try {
            byte[] record = null;
            RecordStore r = RecordStore.openRecordStore("ROK", true);
            if (r.getNumRecords() != 0) {
                noSaveFound = false;
            	record = r.getRecord(1);
                r.closeRecordStore();
                int i = 0;
            	selectedLevel = record[i++];
            	difficulty = record[i++];
            	optionMode = record[i++];
            	fontLoaded = record[i++] == 1;
            	hardMode = record[i++] == 1;
            	soundOn = record[i++] == 1;
            	unlockFlags = record[i++];
            	gameState = 0;
            	// As with scores, the top byte is masked with 127 so gameState loads non-negative.
            	gameState |= (record[i++] & 127) << 24;
            	gameState |= (record[i++] & 255) << 16;
            	gameState |= (record[i++] & 255) << 8;
            	gameState |= record[i++] & 255;
            	cycleTilesets = record[i++] == 1;
                entryCount = 0;
	            for (bufferIndex = 0; bufferIndex < 10; bufferIndex++) {
	                scores[bufferIndex] = 0;
	                int j = 100000;
	                // Scores are stored as six ASCII digits
	                for (loopIndex = 0; loopIndex < 6; loopIndex++) {
	                    // Each digit byte minus '0' (48) is weighted from 100000 down to 1, so
	                    // '012345' gives 12345.
	                    digits[loopIndex] = (byte)(record[i++] - 48);
	                    scores[bufferIndex] += j * digits[loopIndex];
	                    j /= 10;
	                }
	                names[bufferIndex] = "";
	            	for (loopIndex = 0; loopIndex < 5; loopIndex++) {
	            		textBytes[loopIndex] = record[i++];
	            	}
	            	names[bufferIndex] += new String(textBytes);
	                ranks[bufferIndex] = record[i++];
	                grades[bufferIndex] = (char) record[i++];
	                initials[bufferIndex] = "";
	            	for (loopIndex = 0; loopIndex < 5; loopIndex++) {
	            		textBytes[loopIndex] = record[i++];
	            	}
	            	initials[bufferIndex] += new String(textBytes);
	                flags[bufferIndex] = record[i++];
	                entryCount++;
            	}
            }
            else
            {
                noSaveFound = true;
                return;
            }
        } catch (Exception exception) {
            System.out.println("RMS loading exception e = " + exception);
        }
        System.gc();
    }
    
    /**
     * On every third frame of the fight and bonus states the right soft key label is drawn.
     * hudMask 511 makes the next paintHud clear the bottom strip, so the label blinks.
     */
    public final void paintPauseLabel() {
        if ((currentState == 29 || currentState == 38 || currentState == 41) && frames % 3 == 0) {
            drawSoftKeyLabels(-1, 83);
            hudMask = 511;
        }
    }
    
    public final void switchToMenu() {
        // keysDown & ~previousKeys keeps bits that are set now but not latched, so bit 22 counts
        // only as a new press. pauseOnShow, or mode 5 with menuRequested, also opens the
        // menu.
        if ((keysDown & ~previousKeys & KEY_SOFT_RIGHT) == 0 && !pauseOnShow && !(mode == 5 && menuRequested)) {
            return;
        }
        // The state and screen are remembered so paintPlayfield can tell which players to refresh.
        stateBeforeMenu = (byte) currentState;
        previousScreen = currentScreen;
        currentScreen = this;
		if  (mode == 5)
		{
			currentState = 3;
	        panelStep = 3;
		}
		else
		{
			currentState = 2;
			panelStep = 3;
		}
        // The frame under the menu is drawn once now, because update stops this frame's state code
        // after the switch.
        drawTrack();
        reserves[0].refresh();
        reserves[1].refresh();
        updateObjects();
        hudMask = 511;
        return;
    }

	/**
	 * Redraws the fight behind a pause panel: backdrop, the fighters chosen by the state the menu
	 * came from, objects and the HUD.
	 */
	public final void paintPlayfield() {
		drawTrack();
		// Which players are refreshed depends on the state the menu was opened from. In states 50 and
		// 64, lastState is checked as well.
		if  (stateBeforeMenu == 30 || stateBeforeMenu == 29 || stateBeforeMenu == 32 || stateBeforeMenu == 45 ||
				((currentState == 50 || currentState == 64) && (lastState == 30 || lastState == 29 || lastState == 32 || lastState == 45)))
		{
			reserves[0].refresh();
			reserves[1].refresh();
		}
		else if  (stateBeforeMenu == 38 || stateBeforeMenu == 39 || stateBeforeMenu == 41 || stateBeforeMenu == 42 || 
				((currentState == 50 || currentState == 64) && (lastState == 38 || lastState == 41 || lastState == 42 || lastState == 39)))
		{
			players[0].refresh();
		}
		updateObjects();
		// State 3 keeps its hudMask as it is.
		if  (currentState != 3)
			hudMask = 511;
		paintHud();
	}
	
    /**
     * Five vertical lines, from 11 down to 3 pixels tall, fill a triangle in the caller's color.
     * The outline then uses a fixed color and leaves it set, so callers set their color before
     * each arrow.
     */
    public final void drawArrow(int posX, int posY) {
        // When pointLeft is set, the arrow points left instead of right.
        int dir = pointLeft ? -1 : 1;
        // Arrow body
        graphics.drawLine(posX + 1 * dir, posY - 5, posX + 1 * dir, posY + 5);
        graphics.drawLine(posX + 2 * dir, posY - 4, posX + 2 * dir, posY + 4);
        graphics.drawLine(posX + 3 * dir, posY - 3, posX + 3 * dir, posY + 3);
        graphics.drawLine(posX + 4 * dir, posY - 2, posX + 4 * dir, posY + 2);
        graphics.drawLine(posX + 5 * dir, posY - 1, posX + 5 * dir, posY + 1);
        graphics.setColor(0x4301ff);
        // Outline
        graphics.drawLine(posX, posY - 6, posX, posY + 6);
        graphics.drawLine(posX + dir * 6, posY, posX + dir * 6, posY);
        graphics.drawLine(posX, posY - 6, posX + dir * 6, posY);
        graphics.drawLine(posX + dir * 6, posY, posX + dir * 6, posY);
    }

	public final void endTutorial(boolean confirm) {
		// In mode 6, a confirm or part two moves to state 47, and part one alone goes on to part
		// two. Otherwise the fight itself loads (state 19).
		if  (mode == 6)
		{
			if  (tutorialPartTwo || confirm)
			{
				tutorialPartTwo = false;
				tutorialActive = false;
				cancelRequested = false;
				nextState = -1;
				currentState = 47;
				cursor = 0;
			}
			else if  (tutorialPartOne)
			{
				tutorialPartTwo = true;
				tutorialPartOne = false;
				tutorialStepCount = 4;
				tutorialStep = 0;
			}
		}
		else
		{
			// Outside mode 6 the fight is loaded again through state 19, with player 1's palette
			// reset to defaultRow and its images dropped.
			activeMusic = -1;
			tutorialActive = false;
			cancelRequested = false;
			if  (tutorialPartOne)
			{
				tutorialPartOne = false;
				tutorialPartTwo = true;
				tutorialStep = -1;
			}
			else if  (tutorialPartTwo)
			{
				tutorialPartTwo = false;
				cursor = 0;
			}
			palettes[1] = defaultRow;
			images[10] = null;
			images[37] = null;
			dirty2 = true;
			cursor = 0;
			currentState = 19;
			freeFightResources();
		}
		// Only a confirmed end restores the difficulty saved by startTutorial.
		if (confirm) {
			difficulty = prevDifficulty;
		}
	}

    // Moves the tutorial on to its next step and sets both players up for it.
    public final void advanceTutorial() {
        tutorialStep++;
        // In part two, step 2 is skipped when the second player's class index is 3 or 1. Each skip
        // is counted in bonusValue.
        if (!tutorialPartOne && tutorialPartTwo && tutorialStep == 2 && (characterIds[1] == 3 || characterIds[1] == 1)) {
            bonusValue++;
            tutorialStep++;
        }
        frameCounter = 20;
        hudMask = 511;
        // Part one sets player 0's energy for each step: none for steps 0 and 1, then 25, 50 and
        // 100 for steps 2 to 4.
        if (tutorialPartOne) {
            if (tutorialStep < 2) {
                players[0].energy = 0;
                players[1].energy = 0;
            } else if (tutorialStep == 2) {
                players[0].energy = 25;
            } else if (tutorialStep == 3) {
                players[0].energy = 50;
            } else if (tutorialStep == 4) {
                players[0].energy = 100;
            }
            // After step 4, with part two still ahead, part one ends: the step resets to 0 and the
            // count to 4 before the check below, so that check does not end the tutorial at step
            // 5.
            if (tutorialStep > 4 && tutorialPartTwo) {
                tutorialPartOne = false;
                tutorialStep = 0;
                players[1].setState(Car.STANDING);
                players[1].controllable = false;
                tutorialStepCount = 4;
            }
        } else if (tutorialPartTwo) {
            // In part two player 1 can act only in steps 1 and 2, and has full energy from step 1
            // on.
            players[1].setState(Car.STANDING);
            if (tutorialStep != 1 && tutorialStep != 2) {
                players[1].controllable = false;
            } else {
                players[1].controllable = true;
            }
            if (tutorialStep > 0) {
                players[1].energy = 100;
            }
        }
        // Both fighters go back to their round start positions, 59 and 126 pixels from the view's
        // left edge.
        players[0].posX = cameraX + 38 + 21;
        players[1].posX = cameraX + 138 - 12;
        if (!tutorialPartOne && tutorialPartTwo && tutorialStep == 2) {
            players[0].posX -= 29;
            players[1].posX += 29;
            reposition = false;
        }
        // Reaching the step count ends the tutorial through endTutorial(true); pendingLast is still
        // cleared afterwards.
        if (tutorialStep == tutorialStepCount) {
            endTutorial(true);
        }
        pendingLast = 0;
    }

    /**
     * checkTutorialGoal calls this first, so each call leaves at most the flag of its own goal
     * set.
     */
    public static final void clearAchievements() {
        for (int index = 0; index < 9; index++) {
            achieved[index] = false;
        }
        pendingLast = 0;
    }

    // Marks the goal of the current tutorial step as reached when the given action fulfils it.
    public static final void checkTutorialGoal(int actionBits, int energyLeft, int guard, boolean fullGaugeMove, Car target) {
        // Part one goals by step: steps 0 and 1 need actions 1 and 2 while player 0's current move
        // is script entry 19 or 20, step 2 a motion value of 131072, step 3 action 4, and step 4 a
        // full-gauge move. Part two: step 0 needs guard 1, steps 1 and 2 target player 0, and step
        // 3 player 1 at half energy or less.
        if (!tutorialActive) {
            return;
        }
        // Only the low three bits of actionBits select the action.
        int action = actionBits & 7;
        clearAchievements();
        if (tutorialPartOne) {
            // Part one only counts calls with guard 0 and no pending request.
            if (guard != 0 || pending != -1) {
                return;
            }
            if (action == 1 && tutorialStep == 0 && players[0].currentMove == players[0].scriptTable[19]) {
                achieved[0] = true;
                return;
            }
            if (action == 2 && tutorialStep == 1 && players[0].currentMove == players[0].scriptTable[20]) {
                achieved[1] = true;
                return;
            }
            if (tutorialStep == 2 && players[0].motion[1] == 131072) {
                achieved[2] = true;
                return;
            }
            if (tutorialStep == 3) {
                if (action == 4) {
                    achieved[3] = true;
                    return;
                }
                // A step 3 call without action 4 holds the energy at 50 until the action comes.
                players[0].energy = 50;
                return;
            }
            if (tutorialStep == 4) {
                if (fullGaugeMove) {
                    achieved[4] = true;
                    return;
                }
                players[0].energy = 100;
                hudMask |= 4;
                return;
            }
        } else if (tutorialPartTwo) {
            if (guard == 1 && tutorialStep == 0) {
                achieved[5] = true;
                return;
            }
            if (target == players[0] && tutorialStep == 1) {
                achieved[6] = true;
                return;
            }
            if (target == players[0] && tutorialStep == 2) {
                achieved[7] = true;
                return;
            }
            if (players[1].energy <= 50 && tutorialStep == 3) {
                achieved[8] = true;
            }
        }
    }

    /**
     * Runs on each tutorial frame. In part two step 1, player 0 is held still and player 1 is kept
     * at its start x. In step 3 the energy goal is checked every frame, not only when an action
     * reports.
     */
    public static final void applyTutorialStep() {
        if (!tutorialPartOne && tutorialPartTwo) {
            if (tutorialStep == 1) {
                players[0].speedX = 0;
                players[0].speedY = 0;
                players[0].accelX = 0;
                players[0].accelY = 0;
                players[0].spinSpeed = 0;
                players[0].boostTime = 0;
                players[0].stunTime = 0;
                players[0].comboCount = 0;
                players[0].actionTimer = 0;
                players[1].posX = cameraX + 138 - 12;
                reposition = true;
                return;
            }
            if (tutorialStep == 3) {
                checkTutorialGoal(0, players[1].energy, 0, false, null);
            }
        }
    }

    /**
     * Draws text labels in the bottom corners, with the first letter upper case and the rest lower
     * case; -1 skips a side. The left label is anchored TOP | LEFT at x 5 and the right TOP |
     * RIGHT at x 171, both one font-1 line above y 217. The text must not be empty.
     */
    public final void drawSoftKeyLabels(int topIndex, int bottomIndex) {
        graphics.setClip(0, 0, 176, 220);
        if (topIndex != -1) {
            String text = new String(textData[topIndex]);
            drawString(new StringBuffer().append(String.valueOf(text.charAt(0)).toUpperCase())
                    .append(text.substring(1).toLowerCase()).toString(), 1, 5, 217 - fontMetrics[1][1], 20);
        }
        if (bottomIndex != -1) {
            String text = new String(textData[bottomIndex]);
            drawString(new StringBuffer().append(String.valueOf(text.charAt(0)).toUpperCase())
                    .append(text.substring(1).toLowerCase()).toString(), 1, 171, 217 - fontMetrics[1][1], 24);
        }
    }

    /**
     * Clears both soft key corners, then draws sequence 18's current frame at the left and frame 1
     * at the right, for the sides asked for.
     */
    public final void drawSoftKeys(boolean left, boolean right) {
        graphics.setClip(0, 8, 176, 212);
        graphics.setColor(0);
        graphics.fillRect(0, 204, 25, 16);
        graphics.fillRect(151, 204, 25, 16);
        iconSprite.setSequence(18);
        iconSprite.mirrored = true;
        if (left) {
            graphics.fillRect(0, 204, 25, 16);
            iconSprite.drawFrame(8, 204, false);
        }
        if (right) {
            graphics.fillRect(151, 204, 25, 16);
            iconSprite.seekFrame(1);
            iconSprite.drawFrame(156, 204, false);
        }
    }

    /**
     * Pads with zeros to six digits: 42 gives 000042. Scores of six digits or more come back
     * unpadded.
     */
    public final String formatScore(int score) {
        if (score < 10) {
            return new StringBuffer().append("00000").append(score).toString();
        } else if (score < 100) {
            return new StringBuffer().append("0000").append(score).toString();
        } else if (score < 1000) {
            return new StringBuffer().append("000").append(score).toString();
        } else if (score < 10000) {
            return new StringBuffer().append("00").append(score).toString();
        } else if (score < 100000) {
            return new StringBuffer().append("0").append(score).toString();
        }
        return new StringBuffer().append("").append(score).toString();
    }

    /**
     * Seeds the score table from text: names from ids 121 to 130, six-digit scores from 131 to
     * 140, and rank digits from 141 to 150. grades count down from 10 for row 0 to 1 for row 9.
     */
    public final void loadNames() {
        rowIndex = 0;
        while (rowIndex < 10) {
            digits = textData[131 + rowIndex];
            names[rowIndex] = new String(textData[121 + rowIndex]);
            int weight = 100000;
            digitIndex = 0;
            while (digitIndex < 6) {
                scores[rowIndex] += weight * (digits[digitIndex] - 48);
                weight /= 10;
                digitIndex++;
            }
            ranks[rowIndex] = (byte) (textData[141 + rowIndex][0] - 48);
            initials[rowIndex] = new String(names[rowIndex]);
            flags[rowIndex] = ranks[rowIndex];
            grades[rowIndex] = (char) (10 - rowIndex);
            rowIndex++;
        }
        digits = null;
        System.gc();
    }

    /**
     * Example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds.
     */
    public final void splitTime() {
        int total = timerSeconds;
        hours = timerSeconds / 3600;
        int rem;
        minutes = (rem = total - 3600 * hours) / 60;
        seconds = rem - 60 * minutes;
    }

    /**
     * 7 gives 07; numbers of two or more digits are unchanged.
     */
    public final String twoDigits(int n) {
        return new StringBuffer().append(n < 10 ? "0" : "").append(n).toString();
    }

    /**
     * Finds where key ranks among grades: the first row it beats, or the first of rows 0 to 8 it
     * ties, which places it above the tied row. A key of 0 never ranks. Returns whether a row was
     * found, and insertSlot holds that row.
     */
    public final boolean findRankByKey(int key) {
        insertSlot = 0;
        if (key != 0) {
            rowIndex = 0;
            while (rowIndex < 10) {
                if (key > grades[rowIndex]) {
                    insertSlot = rowIndex;
                    return true;
                }
                if (key == grades[rowIndex] && rowIndex < 9) {
                    insertSlot = rowIndex++;
                    return true;
                }
                rowIndex++;
            }
        }
        return false;
    }

    /**
     * Example: with scores 900, 500, 500, a new 600 gives row 1, and a new 500 also gives row 1,
     * ahead of the tie.
     */
    public final boolean findRankByScore(int score) {
        insertSlot = 0;
        if (score != 0) {
            rowIndex = 0;
            while (rowIndex < 10) {
                if (score > scores[rowIndex]) {
                    insertSlot = rowIndex;
                    return true;
                }
                if (score == scores[rowIndex] && rowIndex < 9) {
                    insertSlot = rowIndex++;
                    return true;
                }
                rowIndex++;
            }
        }
        return false;
    }

    // Key bits as keyToMask gives them.
    public static final int KEY_UP = 1, KEY_DOWN = 2, KEY_LEFT = 4, KEY_RIGHT = 8, KEY_FIRE = 16,
            KEY_SOFT_LEFT = 2097152, KEY_SOFT_RIGHT = 4194304;

    // Keys pressed since the last frame: new bits in keysDown, and taps pressed and released
    // between two frames.
    public static final int pressedKeys() {
        return keysDown & ~previousKeys | keysTapped;
    }

    // Called by paint every frame: reads the keys, then runs the current state.
    public final void update() {
        // Time, frame count and keys are updated first, so the state code below sees this frame's
        // input once. A state change made below also starts the new state's music at the end.
        currentTime = System.currentTimeMillis();
        frames++;
        updateKeys();
        int pressed = pressedKeys();
        byte state = currentState;
        switch (currentState) {
            // Boot: the image tables are made and the saved settings read, then state 61 loads
            // boot assets 0 to 20, one per frame.
            case 62:
                images = new Image[44];
                imageSlots = new int[44][4];
                loadProgress();
                loadStep = 0;
                currentState = 61;
                break;
            case 61:
                paintProgress(loadStep, 21);
                loadBootAsset(loadStep);
                // After step 20, state 20 loads the game assets and then shows the title (state
                // 6).
                if (++loadStep > 20) {
                    loadStep = 0;
                    nextState = 6;
                    currentState = 20;
                }
                break;
            case 20:
                paintProgress(loadStep, 32);
                loadGameAsset(loadStep);
                if (++loadStep > 31) {
                    loadStep = 0;
                    // When no save was found, the first load seeds the score table and writes
                    // record 1.
                    if (nextState == 6 && noSaveFound) {
                        loadNames();
                        saveProgress();
                    }
                    currentState = nextState;
                }
                break;
            case 6:
                paintTitleBackground();
                if (pressed != 0) {
                    cursorOffset = 0;
                    currentState = 8;
                }
                break;
            case 7:
                paintTitleBackground();
                for (int row = 0; row < 10; row++) {
                    drawString(names[row], 0, 30, 30 + row * 16, 20);
                    drawString(formatScore(scores[row]), 0, 146, 30 + row * 16, 24);
                }
                if (pressed != 0) {
                    currentState = 8;
                }
                break;
            case 8:
                // cursor stays 0, so the menu lists text ids 0 to 8.
                cursor = 0;
                if ((pressed & KEY_UP) != 0 && cursorOffset > 0) {
                    cursorOffset--;
                } else if ((pressed & KEY_DOWN) != 0 && cursorOffset < 6) {
                    cursorOffset++;
                } else if ((pressed & KEY_FIRE) != 0) {
                    chooseMenuRow(cursorOffset);
                }
                // Painted only while still in state 8, because chooseMenuRow may switch state, and
                // the new state paints from the next frame.
                if (currentState == 8) {
                    paintListMenu();
                }
                break;
            case 9:
            case 10:
                if ((pressed & KEY_LEFT) != 0) {
                    // (cursor + 7) % 8 steps left with wrap: 0 goes to 7.
                    cursor = (cursor + 7) % 8;
                } else if ((pressed & KEY_RIGHT) != 0) {
                    cursor = (cursor + 1) % 8;
                } else if ((pressed & KEY_SOFT_LEFT) != 0) {
                    // The left soft key steps back: state 10 returns to state 9 with the cursor on
                    // the player's pick, and state 9 returns to the main menu.
                    cursor = currentState == 9 ? 0 : characterIds[0];
                    currentState = (byte) (currentState == 9 ? 8 : 9);
                } else if ((pressed & (KEY_FIRE | KEY_SOFT_RIGHT)) != 0) {
                    pickCharacter(cursor == 7 ? cycleSlot : cursor);
                }
                if (currentState == 9 || currentState == 10) {
                    paintSelectScreen();
                }
                break;
            case 19:
                // Fight load in 11 steps. Step 0 saves an arcade run and drops the fighter images;
                // steps 1 to 10 run loadFighterAsset steps 0 to 4 for player 0, then for player 1.
                // For example, loadStep 7 is player 1, step 1.
                paintProgress(loadStep, 11);
                if (loadStep == 0) {
                    // An arcade run is saved as its next fight loads, so Continue resumes that fight.
                    if (mode == 1) {
                        saveGame(true, 2);
                    }
                    images[9] = null;
                    images[10] = null;
                    images[36] = null;
                    images[37] = null;
                } else if (loadStep <= 10) {
                    loadFighterAsset((loadStep - 1) / 5, (loadStep - 1) % 5);
                }
                if (++loadStep > 10) {
                    loadStep = 0;
                    setUpFight();
                    currentState = 29;
                    // Bonus stages take player 1 off the controls; round 3 goes to state 38 and
                    // round 6 to state 41.
                    if (isBonusRound()) {
                        players[1].controllable = false;
                        enemiesDefeated = 0;
                        timeLeft = 20;
                        currentState = (byte) (currentRound == 3 ? 38 : 41);
                    }
                }
                break;
            case 11:
            case 18:
                // A loaded save lands here and starts the fight load from step 0.
                loadStep = 0;
                currentState = 19;
                break;
            case 38:
            case 41:
                switchToMenu();
                if (currentState == 38 || currentState == 41) {
                    applyCheat();
                    playBonus();
                }
                break;
            case 29:
                switchToMenu();
                if (currentState != 29) {
                    break;
                }
                applyCheat();
                if (tutorialActive) {
                    // The next step starts when the current step's goal is met, or at once when
                    // the step is -1.
                    if (tutorialStep == -1 || achieved[tutorialPartOne ? tutorialStep : 5 + tutorialStep]) {
                        advanceTutorial();
                    }
                    applyTutorialStep();
                    if (currentState != 29) {
                        break;
                    }
                }
                // Both fighters act before objects are resolved and the frame is drawn.
                players[0].tick();
                players[1].tick();
                updateObjectsFor(players[0]);
                updateObjectsFor(players[1]);
                if (currentState == 29) {
                    paintFight();
                    endRound();
                }
                break;
            case 45:
                paintResult();
                if (pressed != 0) {
                    // Versus and training go back to opponent select; in arcade, nextArcadeRound
                    // overwrites nextState.
                    nextState = (byte) (mode == 4 || mode == 5 ? 10 : 8);
                    if (mode == 1) {
                        nextArcadeRound();
                    }
                    leaveFight(nextState);
                }
                break;
            case 47:
                // A tutorial started from the menu ends here and reloads the game assets before
                // the main menu.
                leaveFight(8);
                break;
            case 2:
            case 3:
                // The panel grows one step per frame until panelStep reaches 0.
                if (panelStep > 0) {
                    panelStep--;
                }
                choosePauseRow(pressed);
                if (currentState == 2) {
                    paintOptionsMenu();
                } else if (currentState == 3) {
                    paintTrainingMenu();
                }
                break;
            default:
                break;
        }
        // Music changes only when this frame changed state.
        if (currentState != state) {
            playStateMusic();
        }
    }

    // State 19's last step: both fighters on the stage, the first round ready.
    public final void setUpFight() {
        // Runs once the fight's assets are loaded. A fighter without scripts (player 1 in
        // bossMode) shares player 0's, each fighter's animation list comes from column 0 of its
        // script table, and each becomes the other's opponent. Player 1 is controllable except in
        // tutorial mode 6.
        for (int p = 0; p < 2; p++) {
            Car car = players[p];
            if (car.scriptTable == null) {
                car.scriptTable = players[0].scriptTable;
                car.scriptData = players[0].scriptData;
            }
            car.sprite.anim = animLoaders[p];
            car.animations = new int[car.scriptTable.length];
            for (int k = 0; k < car.animations.length; k++) {
                car.animations[k] = car.scriptTable[k][0];
            }
            car.opponent = players[1 - p];
            car.playerIndex = p;
            car.energy = 0;
            car.controllable = p == 0 || mode != 6;
            reserves[p] = car;
            roundWins[p] = 0;
        }
        // currentRound % 10 keeps the column inside the ten-value rows.
        players[1].roundParam = levelParams[selectedLevel][currentRound % 10];
        startRound();
    }

    /**
     * Resets the objects, keys, camera and both fighters for a round. With cameraX 71 the fighters
     * stand at 130 and 197, and player 0 faces right.
     */
    public final void startRound() {
        clearObjects();
        resetKeys();
        cameraX = 71;
        scrollX = cameraX;
        for (int p = 0; p < 2; p++) {
            Car car = players[p];
            car.posX = cameraX + (p == 0 ? 59 : 126);
            car.posY = Car.GROUND;
            car.speedX = car.speedY = car.accelY = car.stunTime = 0;
            car.facingRight = p == 0;
            car.life = 100;
            car.objectSlot = -1;
            car.setState(Car.STANDING);
        }
        timeLeft = 60;
        lastFrameTime = currentTime;
        hudMask = 511;
    }

    public final void paintFight() {
        // The flat backdrop of the tutorial paints only the bands asked for: all of them.
        paintFlags = 3;
        drawTrack();
        reserves[0].refresh();
        reserves[1].refresh();
        updateObjects();
        if (tutorialActive && currentState == 29) {
            // Tutorial text ids are 181 plus the step in part one and 186 plus the step in part
            // two. The text is wrapped into a 160 by 40 box and centred at the top of the play
            // area.
            byte[] text = textData[181 + (tutorialPartOne ? tutorialStep : 5 + tutorialStep)];
            wrapText(text, 0, 160, 40);
            graphics.setClip(0, 37, 176, 164);
            drawTextRange(wrappedText, wrappedLength, 0, 88, 42, 17);
        }
        // The timer and both gauges are redrawn on every fight frame; other HUD parts only when
        // something asks for them.
        hudMask |= 2 | 4 | 8;
        paintHud();
        paintPauseLabel();
    }

    // The round clock; a round ends at zero life or time, two round wins end the fight.
    public final void endRound() {
        // Example: when time runs out with lives 40 and 40, nobody wins the round and it restarts;
        // 40 and 10 gives player 0 the round, and a second round win moves to state 45.
        tickClock();
        if (tutorialActive || players[0].life > 0 && players[1].life > 0 && timeLeft > 0) {
            return;
        }
        int winner = players[0].life == players[1].life ? -1 : players[0].life > players[1].life ? 0 : 1;
        if (winner != -1 && ++roundWins[winner] == 2) {
            currentState = 45;
            return;
        }
        startRound();
    }

    // Counts the seconds played; the round's time runs down, but not in the tutorial.
    public final void tickClock() {
        // Adds at most one second per frame; after a long frame, the remaining seconds are caught
        // up on the frames that follow.
        if (currentTime - lastFrameTime >= 1000) {
            lastFrameTime += 1000;
            timerSeconds++;
            if (!tutorialActive) {
                timeLeft--;
            }
        }
    }

    // Arcade rounds 3 and 6 are bonus stages, unless the boss comes first.
    public static final boolean isBonusRound() {
        return mode == 1 && !bossMode && currentRound % 3 == 0 && currentRound > 0 && currentRound < 9;
    }

    // A bonus stage's frame: objects owned by players[1] come in, the player's attacks break
    // them; when the time is up they are paid into the score.
    public final void playBonus() {
        Car player = players[0];
        // players[1] stays off the stage, on the side the player walks or faces.
        int side = (keysDown & KEY_LEFT) != 0 ? -1 : (keysDown & KEY_RIGHT) != 0 ? 1 : player.facingRight ? 1 : -1;
        players[1].posX = player.posX + side;
        player.tick();
        if (currentState == 38) {
            // Every 12th frame in state 38, a moving object enters one of the four view bands at
            // speed 2 to the left or right, drifting down by 1. Every 16th frame in state 41, a
            // still object appears within the view.
            if (frames % 12 == 0) {
                createObjectInBand(players[1], randomBetween(0, 4), randomBetween(0, 2) == 0 ? -2 : 2, 1, 2);
            }
            enemiesDefeated += countHitsOn(player.sprite);
        } else {
            if (frames % 16 == 0) {
                createObjectAtRandomPosition(players[1], cameraX + 16, 40, cameraX + 160, 140, 0);
            }
            enemiesDefeated += checkObjectContact(player.sprite);
        }
        drawTrack();
        player.refresh();
        updateObjects();
        hudMask |= 2 | 4;
        paintHud();
        paintPauseLabel();
        tickClock();
        if (timeLeft <= 0) {
            // Each broken object pays 100 points, so seven give 700.
            playerScores[0] += 100 * enemiesDefeated;
            currentState = 45;
        }
    }

    // A key on an arcade result: a win moves the run on (a bonus stage after rounds 2 and 5, the
    // boss once no opponent is left to pick); a loss or the boss beaten ends it.
    public final void nextArcadeRound() {
        boolean won = winner() == 0;
        if (won && !isBonusRound()) {
            // A won fight pays 1000 plus 10 per point of life left, so life 40 gives 1400. Bonus
            // stages pay through playBonus instead.
            playerScores[0] += 1000 + 10 * players[0].life;
        }
        if (won && !bossMode) {
            if (!isBonusRound()) {
                // The beaten opponent is marked, so it shows dimmed and cannot be picked again.
                beatenMask |= 1 << characterIds[1];
            }
            currentRound++;
            // The boss comes once every opponent is beaten or locked, or from round 9 on.
            if (noOpponentLeft() || currentRound >= 9) {
                bossMode = true;
                characterIds[1] = 7;
                palettes[1] = 0;
                nextState = 11;
            } else {
                nextState = (byte) (isBonusRound() ? 19 : 10);
            }
            return;
        }
        // From here the run is over: either lost, or won against the boss. The save flag is
        // cleared so Continue has nothing to resume, the score enters the table if it ranks, and
        // the score table (state 7) follows.
        headerText = new String(textData[9]);
        if (won) {
            choice = selectedLevel;
            int unlocked = resolveUnlock();
            if (unlocked != -1) {
                headerText = new String(textData[unlocked]);
            }
            selectedLevel = Math.min(selectedLevel + 1, 3);
        }
        bossMode = false;
        saveGame(false, 2);
        if (findRankByScore(playerScores[0])) {
            // Rows from insertSlot down shift one place, and row 9 drops off.
            for (int row = 9; row > insertSlot; row--) {
                names[row] = names[row - 1];
                scores[row] = scores[row - 1];
                initials[row] = initials[row - 1];
                ranks[row] = ranks[row - 1];
                flags[row] = flags[row - 1];
            }
            names[insertSlot] = new String(textData[36 + characterIds[0]]);
            initials[insertSlot] = names[insertSlot];
            scores[insertSlot] = playerScores[0];
        }
        saveProgress();
        nextState = 7;
    }

    // The fight's winner: the fighter with two round wins; a bonus stage is the player's.
    public final int winner() {
        return roundWins[1] == 2 ? 1 : 0;
    }

    // The result: winner, the score and the time played.
    public final void paintResult() {
        // Time shows as total minutes and seconds, so 3725 seconds reads 62:05.
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        drawText(textData[36 + characterIds[winner()]], 1, 88, 60, 17);
        drawString(formatScore(playerScores[0]), 1, 88, 100, 17);
        splitTime();
        drawString(twoDigits(hours * 60 + minutes) + ":" + twoDigits(seconds), 1, 88, 130, 17);
    }

    // The cheat that keyPressed matched: 0 fills the energy gauge, 1 unlocks characters 5 and 6,
    // 2 wins the round, 3 marks every arcade opponent beaten.
    public final void applyCheat() {
        // Checked every frame in the fight and bonus states. A matched cheat applies once; with
        // none matched the method returns at once.
        switch (cheatMatched) {
            case 0:
                players[0].energy = 100;
                break;
            case 1:
                unlockFlags &= ~3;
                unlockFlags |= 12;
                break;
            case 2:
                players[1].life = 0;
                break;
            case 3:
                beatenMask = 127;
                break;
            default:
                return;
        }
        cheatMatched = -1;
    }

    // The pause menus' rows. Options (2): continue, sound, music, hard, main menu, exit.
    // Training (3): continue, choice, level, main menu, exit.
    public final void choosePauseRow(int pressed) {
        // Up and down wrap, so up from row 0 goes to the last row. The right soft key, or fire on
        // row 0, resumes at once.
        int rows = currentState == 2 ? 6 : 5;
        if ((pressed & KEY_UP) != 0) {
            pauseRow = (pauseRow + rows - 1) % rows;
        } else if ((pressed & KEY_DOWN) != 0) {
            pauseRow = (pauseRow + 1) % rows;
        }
        if ((pressed & KEY_SOFT_RIGHT) != 0 || (pressed & KEY_FIRE) != 0 && pauseRow == 0) {
            currentState = stateBeforeMenu;
            currentScreen = previousScreen;
            pauseOnShow = false;
            hudMask = 511;
            pauseRow = 0;
            return;
        }
        // The other rows act on fire, left or right: left steps a value back, and the rest step it
        // forward or toggle it.
        if ((pressed & (KEY_FIRE | KEY_LEFT | KEY_RIGHT)) == 0 || pauseRow == 0) {
            return;
        }
        // The training menu has no hard mode row, so its rows 3 and 4 map to main menu (4) and
        // exit (5).
        int row = currentState == 3 && pauseRow > 2 ? pauseRow + 1 : pauseRow;
        int step = (pressed & KEY_LEFT) != 0 ? -1 : 1;
        switch (row) {
            case 1:
                if (currentState == 2) {
                    soundEnabled = !soundEnabled;
                } else {
                    // Adding 4 before the modulo keeps -1 from going negative, so choice 0 moved
                    // left gives 3.
                    selectedOptions[0] = (selectedOptions[0] + step + 4) % 4;
                    selectedOptions[1] = 0;
                }
                break;
            case 2:
                if (currentState == 2) {
                    musicEnabled = !musicEnabled;
                    activeMusic = -1;
                    stopAllSounds();
                } else {
                    int levels = trainingTable[selectedOptions[0]].length;
                    // Example: a 2-level row at level 1 moved right goes to 0.
                    selectedOptions[1] = (selectedOptions[1] + step + levels) % levels;
                }
                break;
            case 3:
                hardMode = !hardMode;
                break;
            case 4:
                if ((pressed & KEY_FIRE) != 0) {
                    currentScreen = null;
                    pauseRow = 0;
                    tutorialActive = false;
                    leaveFight(8);
                }
                break;
            default:
                if ((pressed & KEY_FIRE) != 0) {
                    // Exit: run's loop ends when the state is -1.
                    currentState = -1;
                }
                break;
        }
    }

    // The main menu's rows: arcade, versus, training, tutorial, continue, scores, exit.
    public final void chooseMenuRow(int row) {
        // Rows 0 to 2 start arcade, versus or training at player select, with a fresh score and
        // beaten mask. Row 3 starts the tutorial fight with characters 0 and 1. Row 4 continues a
        // saved run, row 5 shows the score table, and row 6 exits.
        switch (row) {
            case 0:
            case 1:
            case 2:
                mode = row == 0 ? 1 : row == 1 ? 4 : 5;
                beatenMask = 0;
                currentRound = 0;
                playerScores[0] = 0;
                bossMode = false;
                tutorialActive = false;
                cursor = 0;
                currentState = 9;
                break;
            case 3:
                mode = 6;
                characterIds[0] = 0;
                characterIds[1] = 1;
                palettes[0] = 0;
                palettes[1] = 0;
                bossMode = false;
                startTutorial();
                currentState = 19;
                break;
            case 4:
                mode = 1;
                // loadGame(false) tests for a resumable save before loadGame(true) loads it and
                // moves the state; with no save the menu stays. A loaded tutorial flag restarts
                // the tutorial ahead of the fight.
                if (loadGame(false, 2) && loadGame(true, 2) && tutorialActive) {
                    startTutorial();
                }
                break;
            case 5:
                headerText = new String(textData[9]);
                currentState = 7;
                break;
            default:
                currentState = -1;
                break;
        }
    }

    // Both parts of the tutorial from their first step; endTutorial restores the difficulty.
    public final void startTutorial() {
        // Both parts are set, so part one runs first and advanceTutorial then moves on to part
        // two.
        tutorialActive = true;
        tutorialPartOne = true;
        tutorialPartTwo = true;
        tutorialStep = -1;
        tutorialStepCount = 5;
        prevDifficulty = difficulty;
    }

    // Leaves the fight: its resources go, the assets load again (state 20), then state next. A
    // pause on the way out opens no pause menu in the next fight.
    public final void leaveFight(int next) {
        pauseOnShow = false;
        freeFightResources();
        loadStep = 0;
        nextState = (byte) next;
        currentState = 20;
    }

    // Characters 5 and 6 stay locked while their pending bits are set; in arcade the beaten
    // opponents cannot be picked again.
    public final boolean isLocked(int id) {
        // Example: with unlockFlags 3, both 5 and 6 are locked. In arcade opponent select, a
        // beaten character is locked too.
        return id == 5 && (unlockFlags & 1) != 0 || id == 6 && (unlockFlags & 2) != 0
                || currentState == 10 && mode == 1 && (beatenMask & 1 << id) != 0;
    }

    // No opponent is left to pick: every character 0-6 is beaten or still locked.
    public final boolean noOpponentLeft() {
        // Called from state 45, where isLocked's opponent-select clause is off, so beaten
        // opponents are tested here directly.
        for (int id = 0; id < 7; id++) {
            if ((beatenMask & 1 << id) == 0 && !isLocked(id)) {
                return false;
            }
        }
        return true;
    }

    // FIRE on a select screen: the player's character (state 9), then the opponent (state 10).
    public final void pickCharacter(int id) {
        if (isLocked(id)) {
            return;
        }
        if (currentState == 9) {
            characterIds[0] = id;
            palettes[0] = 0;
            currentState = 10;
        } else {
            characterIds[1] = id;
            // Picking the same character as the player gives the opponent palette 1, so the two
            // differ.
            palettes[1] = id == characterIds[0] ? 1 : 0;
            currentState = 19;
        }
    }

    // The music of the current state, as showNotify starts it; a track already playing goes on.
    public final void playStateMusic() {
        // Same table as showNotify: title track 2 plays once, menu track 1 loops, and fight track
        // 0 plays once at 80 percent.
        int id = -1, loops = 0, percent = 0;
        switch (currentState) {
            case 6:
                id = 2; loops = 1; percent = 100;
                break;
            case 8:
            case 9:
            case 10:
                id = 1; loops = -1; percent = 100;
                break;
            case 29:
                id = 0; loops = 1; percent = 80;
                break;
            default:
                return;
        }
        if (id != activeMusic) {
            activeMusic = id;
            playMusic(id, loops, percent);
        }
    }

    // The loading bar: step of steps.
    public final void paintProgress(int step, int steps) {
        // The bar fills 118 * step / steps pixels, so step 10 of 21 gives 56.
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setColor(16777215);
        graphics.drawRect(27, 104, 121, 11);
        graphics.fillRect(29, 106, 118 * step / steps, 8);
    }

    /**
     * Puts an object in the first free slot and returns the slot, or -1 when all twelve are taken.
     * speedY is kept in objectSpeedY; kind gets the live bit 4.
     */
    public static final int spawnObject(Car owner, int x, int y, int speedX, int speedY, int seq, int hitSeq, int kind) {
        // Slots are taken in order, so a new object goes to the lowest free slot. The sprite is
        // mirrored by the owner's facing and starts its sequence at once.
        for (int i = 0; i < 12; i++) {
            if (objectFlags[i] == 0) {
                objectX[i] = x;
                objectY[i] = y;
                objectSpeedX[i] = speedX;
                objectSpeedY[i] = speedY;
                objectFlags[i] = kind | 4;
                objectHitSequence[i] = hitSeq;
                objectOwners[i] = owner;
                slotOwners[i] = owner;
                objectSprites[i].anim = objectAnim;
                objectSprites[i].mirrored = owner.facingRight;
                objectSprites[i].setSequence(seq);
                return i;
            }
        }
        return -1;
    }

    // Moves, clears and draws the objects; called after the fighters are drawn.
    public final void updateObjects() {
        // An object goes once it is more than 32 pixels off the stage on either side, or once it
        // is no longer live and its sprite has finished; the cars' slot links to it are cleared.
        for (int i = 0; i < 12; i++) {
            if (objectFlags[i] == 0) {
                continue;
            }
            if (currentScreen == null) {
                objectX[i] += objectSpeedX[i];
                objectY[i] += objectSpeedY[i];
            }
            if (objectX[i] < -32 || objectX[i] > Car.STAGE_WIDTH + 32 || (objectFlags[i] & 4) == 0 && objectSprites[i].finished) {
                objectFlags[i] = 0;
                if (slotOwners[i].objectSlot == i) {
                    slotOwners[i].objectSlot = -1;
                }
                if (objectOwners[i].objectSlot == i) {
                    objectOwners[i].objectSlot = -1;
                }
                continue;
            }
            objectSprites[i].drawFrame(objectX[i], objectY[i], true);
        }
    }

    // The strips above and below the play area, each part only when its hudMask bit is set.
    public final void paintHud() {
        // Example: life 50 fills 66 * 50 / 100 = 33 pixels of the life bar. Negative life draws
        // none, and energy above 100 draws the full 66.
        graphics.setClip(0, 0, 176, 220);
        if ((hudMask & 1) != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 37);
        }
        if ((hudMask & 2) != 0) {
            graphics.setColor(0);
            graphics.fillRect(74, 2, 28, 14);
            drawString(twoDigits(timeLeft), 1, 88, 3, 17);
        }
        for (int p = 0; p < 2; p++) {
            Car car = players[p];
            int x = p == 0 ? 4 : 104;
            // 4 << p and 16 << p give bits 4 and 8 for the gauges, and 16 and 32 for the names.
            if ((hudMask & 4 << p) != 0) {
                graphics.setColor(0);
                graphics.fillRect(x, 4, 68, 12);
                graphics.setColor(16777215);
                graphics.drawRect(x, 4, 67, 7);
                graphics.setColor(14688288);
                graphics.fillRect(x + 1, 5, 66 * Math.max(car.life, 0) / 100, 6);
                graphics.setColor(4235519);
                graphics.fillRect(x + 1, 13, 66 * Math.min(car.energy, 100) / 100, 2);
            }
            if ((hudMask & 16 << p) != 0) {
                graphics.setColor(0);
                graphics.fillRect(x, 18, 68, 10);
                drawText(textData[36 + characterIds[p]], 0, p == 0 ? x : x + 67, 18, p == 0 ? 20 : 24);
            }
        }
        if ((hudMask & 64) != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 29, 176, 8);
            for (int p = 0; p < 2; p++) {
                graphics.setColor(16769088);
                // Player 0's marks run right from x 4 and player 1's run left from x 166, 8 pixels
                // apart.
                for (int k = 0; k < roundWins[p]; k++) {
                    graphics.fillRect(p == 0 ? 4 + 8 * k : 166 - 8 * k, 30, 6, 6);
                }
            }
        }
        if ((hudMask & 128) != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 201, 176, 19);
        }
        if ((hudMask & 256) != 0) {
            drawSoftKeys(false, true);
        }
        // Cleared so the next frame redraws only what is asked for again.
        hudMask = 0;
    }
}
