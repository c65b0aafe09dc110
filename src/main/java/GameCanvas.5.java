import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    public static int frames = 0;
    public static boolean needsRedraw = false;
    public static boolean SWF = false;
    public static Image[] rotatedBitmaps = null;
    public static Graphics graphics = null;
    public long lastPaintMillis = 0L;
    public static Object currentScreen = null;
    public static boolean active = true;
    public static boolean needsInit = true;
    public static int highlightTimer = -1;
    public static String headerText;
    public static int anim;
    public static int inputMask;
    public static int inputLatch;
    public static boolean paused = false;

    public GameCanvas() {
        loopThread.start();
    }
    
    public final void updateScreen() {
        // After a pause, every hitMask bit is set and full screen is re-entered before the first
        // repaint.
        if (suspended)
        {
            suspended = false;
            hitMask = 511;
            setFullScreenMode(true);
        }
        repaint();
    }

    public final void requestPause() {
        suspended = true;
    }

    public final void run() {
        setCommandListener(null);
        setFullScreenMode(true);
        // Until this is cleared, paint does nothing, so no frame is drawn before the loop has set
        // full screen mode and created random.
        initializing = false;
        random = new Random(System.currentTimeMillis());
        // The loop ends only when currentState is set to -1. Images are then freed and the MIDlet
        // is destroyed.
        while (currentState != -1) {
            Thread.yield();
            frameStartMillis = System.currentTimeMillis();
            if (!suspended) {
                repaint();
                serviceRepaints();
            }
            // States 19..25 and 61 run unthrottled. All others wait until 62 ms have passed since
            // the frame started, about 16 frames per second.
            if ((currentState < 19 || currentState > 25) && currentState != 61) {
                for (; System.currentTimeMillis() - frameStartMillis < 62L; Thread.yield());
            }
        }
        freeImages();
        cMIDlet.instance.destroyApp(true);
    }

    public final void showNotify() {
        needsInit = true;
        // All timers are set to the same moment, so any difference between them starts at zero
        // after the canvas is shown again.
        long l = System.currentTimeMillis();
        lastFrameTime = l;
        lastPaintMillis = l;
        lastTickMillis = l;
        currentTime = l;
        frameStartMillis = l;
        resetInput();
        menuLevel = 1;
        hitMask = 511;
        // These states are marked for a full redraw and have animTick2 restarted when the canvas
        // becomes visible.
        if (currentState == 18 ||  currentState == 29 || currentState == 30
        		|| currentState == 38 || currentState == 39 || currentState == 41 
                || currentState == 42 || currentState == 32 || currentState == 45) {
            needsRedraw = true;
            animTick2 = 0;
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
     
        // States 50 and 64 set returnMode to 1 on every show.
        if (currentState == 50 || currentState == 64){
        	returnMode = 1;
        }
        updateScreen();
    }

    
    public final void hideNotify() {
        stopAllSounds();
        requestPause();
        resetInput();
    }

    public final void paint(Graphics paramGraphics) {
        if  (initializing)
			return;
		if  (suspended)
			return;
		graphics = paramGraphics;
		// Any exception from update is printed and dropped, so one bad frame does not stop later
		// paints.
		try
		{
			update();
		} catch (Exception exception)
		{
			exception.printStackTrace();
			exception.getMessage();
		}
    }

    
    public static final int randomBetween(int min, int max) {
        // For max > min the result is in min..max-1, e.g. randomBetween(2, 5) gives 2, 3 or 4.
        // When max equals min, max is returned.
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
    

    
    public final void saveGame(boolean flag, int slot) {
        try {
            // Byte 0 is reserved for the flag, written just before storing. Every field after it
            // must stay in this order to match loadGame.
            bufferIndex = 1;
            
            for (loopIndex = 0; loopIndex < 4; loopIndex++) {
            	ra1[bufferIndex++] = (byte)highlightCounters[loopIndex];
            }
            
            ra1[bufferIndex++] = (byte)currentRound;
            ra1[bufferIndex++] = (byte)classIndexes[0];
            ra1[bufferIndex++] = (byte)pipCounts[0];
            ra1[bufferIndex++] = (byte)classIndexes[1];
            ra1[bufferIndex++] = (byte)pipCounts[1];
            ra1[bufferIndex++] = (byte)actionIndex;
            ra1[bufferIndex++] = (byte)difficulty;
            ra1[bufferIndex++] = (byte)optionMode;
            ra1[bufferIndex++] = pw ? (byte) 1 : 0;
            ra1[bufferIndex++] = hardMode ? (byte) 1 : 0;
            ra1[bufferIndex++] = soundOn ? (byte) 1 : 0;
            // hitCounter is stored big-endian across four bytes, e.g. 0x00012C40 becomes 00 01 2C
            // 40.
            ra1[bufferIndex++] = (byte) ((hitCounter & -16777216) >> 24);
            ra1[bufferIndex++] = (byte) ((hitCounter & 16711680) >> 16);
            ra1[bufferIndex++] = (byte) ((hitCounter & 65280) >> 8);
            ra1[bufferIndex++] = (byte) (hitCounter & 255);
            ra1[bufferIndex++] = (byte) difficultyMode;
                        
            if (slot == 2) {
            	ra1[bufferIndex++] = (byte) (((playerMoney[0] >> 24) & 255));
                ra1[bufferIndex++] = (byte) (((playerMoney[0] >> 16) & 255));
                ra1[bufferIndex++] = (byte) (((playerMoney[0] >> 8) & 255));
                ra1[bufferIndex++] = (byte) (playerMoney[0] & 255);
	            // These one-byte fields read back sign-extended, so values must stay within
	            // -128..127. For example, a coinCount of 200 loads back as -56.
	            ra1[bufferIndex++] = (byte) coinCount;
	            ra1[bufferIndex++] = roundWins[0];
	            ra1[bufferIndex++] = roundWins[1];
	            ra1[bufferIndex++] = (byte) cars[0].upgradeLevel;
	            ra1[bufferIndex++] = (byte) cars[1].upgradeLevel;
            } else {
            	ra1[bufferIndex++] = (byte) cars[0].energy;
            	ra1[bufferIndex++] = (byte) selectedLevel;
            }
            

            RecordStore recordstore = RecordStore.openRecordStore("ROK", true);
            // Record IDs double as slot numbers, with record 1 holding settings and scores. Saving
            // slot 3 while only record 1 exists first adds a placeholder with flag 0, so that the
            // next add gets ID 3.
            if (slot == 3 && recordstore.getNumRecords() == 1) {
            	ra1[0] = 0;
                recordstore.addRecord(ra1, 0, ra1.length);
            }
            
            ra1[0] = (byte)(flag ? 1 : 0);
            // A new record gets the next ID, so adding only lands on this slot when exactly slot -
            // 1 records exist. Otherwise the existing record is overwritten.
            if (recordstore.getNumRecords() == slot - 1) {
                recordstore.addRecord(ra1, 0, ra1.length);
            } else {
                recordstore.setRecord(slot, ra1, 0, ra1.length);
            }
            recordstore.closeRecordStore();
        } catch (Exception exception) {
            System.out.println("RMS saving game exception e = " + exception);
        }
    }
    
    

    public final boolean loadGame(boolean flag, int slot) {
        boolean saveSlotExists = false;
        try {
            RecordStore recordstore = RecordStore.openRecordStore("ROK", true);
            if (recordstore.getNumRecords() < slot) {
            	saveSlotExists = false;
            } else {
            	ra1 = recordstore.getRecord(slot);
            	bufferIndex = 0;
            	saveSlotExists = ra1[bufferIndex++] == 1;
                // When flag is false, only byte 0 is read, to report whether the slot holds a real
                // save.
                if (flag) {
                	for (loopIndex = 0; loopIndex < 4; loopIndex++) {
                		highlightCounters[loopIndex] = ra1[bufferIndex++];
                    }

                	currentRound = ra1[bufferIndex++];
                	classIndexes[0] = ra1[bufferIndex++];
                	pipCounts[0] = ra1[bufferIndex++];                	
                	classIndexes[1] = ra1[bufferIndex++];
                	pipCounts[1] = ra1[bufferIndex++];
                	actionIndex = ra1[bufferIndex++];
                	difficulty = ra1[bufferIndex++];
                	optionMode = ra1[bufferIndex++];
                	pw = ra1[bufferIndex++] == 1;
                	hardMode = ra1[bufferIndex++] == 1;
                	paused2 = soundOn = ra1[bufferIndex++] == 1;
                	hitCounter = 0;
                	hitCounter |= (ra1[bufferIndex++] & 255) << 24;
                	hitCounter |= (ra1[bufferIndex++] & 255) << 16;
                	hitCounter |= (ra1[bufferIndex++] & 255) << 8;
                	hitCounter |= ra1[bufferIndex++] & 255;
                	difficultyMode = ra1[bufferIndex++];
                	
                	if  (slot == 2)
                	{                
	                	// The top byte is masked with 127, so a loaded amount is never negative.
	                	playerMoney[0] = (ra1[bufferIndex++] & 127) << 24 | (ra1[bufferIndex++] & 255) << 16
	                			| (ra1[bufferIndex++] & 255) << 8 | ra1[bufferIndex++] & 255;
	                	coinCount = ra1[bufferIndex++];
	                	roundWins[0] = ra1[bufferIndex++];
	                	roundWins[1] = ra1[bufferIndex++];
	                	cars[0].upgradeLevel = ra1[bufferIndex++];
	                	cars[1].upgradeLevel = ra1[bufferIndex++];
	                	if (coinCount > 0 || currentRound > 2)
	                		paused2 = false;
	                	// Slot 2 does not store selectedLevel, so this uses the value already in
	                	// memory. It needs selectedLevel in 0..3 and currentRound in 0..9 to index
	                	// levelParams.
	                	cars[1].roundParam = levelParams[selectedLevel][currentRound];
                	}
                	else
                	{
                		cars[0].energy = ra1[bufferIndex++];
                		energy = cars[0].energy;
                		selectedLevel = ra1[bufferIndex++];
                	}
                	
                	rotatedBitmaps[9] = null;
                	rotatedBitmaps[10] = null;
                	rotatedBitmaps[36] = null;
                	rotatedBitmaps[37] = null;
                	anim2 = 0;
                	// Drops the cached bitmaps 8..35 and 36..37 after loading. bufferIndex is
                	// reused as the loop counter, since the record has been fully read.
                	for (bufferIndex = 8; bufferIndex <= 35; bufferIndex++) {
                		rotatedBitmaps[bufferIndex] = null;
                	}
                	// Class index 7 or 8 in the second entry starts the boss path in state 11
                	// instead of state 18.
                	if (classIndexes[1] == 7 || classIndexes[1] == 8) {
                		bossMode = true;
                		currentState = 11;
                		paused2 = false;
                	} else {
                		currentState = 18;
                	}
                }
            }
            recordstore.closeRecordStore();
        } catch (Exception exception) {
            System.out.println("RMS loading game exception e = " + exception);
        }
        // paused mirrors the result and is false when the store could not be read.
        paused = saveSlotExists;
		return saveSlotExists;
    }

    
    // Record 1 holds the settings followed by the ten high score entries
    public final void saveProgress() {
        try {
            int s = 0;
            RecordStore r = RecordStore.openRecordStore("ROK", true);
            ra2[s++] = (byte)selectedLevel;
            ra2[s++] = (byte)difficulty;
            ra2[s++] = (byte)optionMode;
            ra2[s++] = pw ? (byte) 1 : 0;
            ra2[s++] = hardMode ? (byte) 1 : 0;
            ra2[s++] = soundOn ? (byte) 1 : 0;
            ra2[s++] = (byte)musicVolume;
            ra2[s++] = (byte) ((gameState & -16777216) >> 24);
            ra2[s++] = (byte) ((gameState & 16711680) >> 16);
            ra2[s++] = (byte) ((gameState & 65280) >> 8);
            ra2[s++] = (byte) (gameState & 255);
            // Once usePad is true it stays true. Choosing 2 turns it on.
            usePad = usePad ? true : choice == 2;
            ra2[s++] = usePad ? (byte) 1 : 0;

            // Layout: 7 setting bytes, 4 gameState bytes, 1 usePad byte, then ten 19-byte entries
            // (6 + 5 + 1 + 1 + 5 + 1). That totals 202 bytes, so ra2 must be at least that long.
            numScoreEntries = 0;
            for (bufferIndex = 0; bufferIndex < 10; bufferIndex++) {
                // formatScore must yield at least six bytes, and each name at least five. Shorter
                // ones throw, and nothing is saved.
                scoreDigits = formatScore(scores[bufferIndex]).getBytes();
                for (loopIndex = 0; loopIndex < 6; loopIndex++) {
                	ra2[s++] = scoreDigits[loopIndex];
                }
                nameBytes = names[bufferIndex].getBytes();
                for (loopIndex = 0; loopIndex < 5; loopIndex++) {
                	ra2[s++] = nameBytes[loopIndex];
                }                
                ra2[s++] = level[bufferIndex];
                ra2[s++] = (byte)rank[bufferIndex];
                nameBytes = rawNames[bufferIndex].getBytes();
                for (loopIndex = 0; loopIndex < 5; loopIndex++) {
                	ra2[s++] = nameBytes[loopIndex];
                }
                ra2[s++] = state[bufferIndex];
                numScoreEntries++;
            }
            if (r.getNumRecords() == 0) {
                r.addRecord(ra2, 0, ra2.length);
            } else {
                r.setRecord(1, ra2, 0, ra2.length);
            }
            r.closeRecordStore();
        } catch (Exception exception) {
            System.out.println("RMS saving exception e = " + exception);
        }
        System.gc();
    }
    

    public final void loadProgress() {
        try {
            byte[] record = null;
            RecordStore r = RecordStore.openRecordStore("ROK", true);
            if (r.getNumRecords() != 0) {
                noSaveFound = false;
            	record = r.getRecord(1);
                // The store is closed before parsing, because everything needed is in the record
                // copy.
                r.closeRecordStore();
                int i = 0;
            	selectedLevel = record[i++];
            	difficulty = record[i++];
            	optionMode = record[i++];
            	pw = record[i++] == 1;
            	hardMode = record[i++] == 1;
            	soundOn = record[i++] == 1;
            	musicVolume = record[i++];
            	gameState = 0;
            	// As with money, the top byte is masked with 127 so gameState loads non-negative.
            	gameState |= (record[i++] & 127) << 24;
            	gameState |= (record[i++] & 255) << 16;
            	gameState |= (record[i++] & 255) << 8;
            	gameState |= record[i++] & 255;
            	usePad = record[i++] == 1;
                numScoreEntries = 0;
	            for (bufferIndex = 0; bufferIndex < 10; bufferIndex++) {
	                scores[bufferIndex] = 0;
	                int j = 100000;
	                // Scores are stored as six ASCII digits
	                for (loopIndex = 0; loopIndex < 6; loopIndex++) {
	                    // Subtracting 48 turns an ASCII digit into its value. For example,
	                    // "001250" gives 0*100000 + ... + 5*1 = 1250.
	                    scoreDigits[loopIndex] = (byte)(record[i++] - 48);
	                    scores[bufferIndex] += j * scoreDigits[loopIndex];
	                    j /= 10;
	                }
	                names[bufferIndex] = "";
	            	for (loopIndex = 0; loopIndex < 5; loopIndex++) {
	            		nameBytes[loopIndex] = record[i++];
	            	}
	            	names[bufferIndex] += new String(nameBytes);
	                level[bufferIndex] = record[i++];
	                rank[bufferIndex] = (char) record[i++];
	                rawNames[bufferIndex] = "";
	            	for (loopIndex = 0; loopIndex < 5; loopIndex++) {
	            		nameBytes[loopIndex] = record[i++];
	            	}
	            	rawNames[bufferIndex] += new String(nameBytes);
	                state[bufferIndex] = record[i++];
	                numScoreEntries++;
            	}
            }
            else
            {
                // An empty store returns early, leaving all settings and scores at their current
                // values.
                noSaveFound = true;
                return;
            }
        } catch (Exception exception) {
            System.out.println("RMS loading exception e = " + exception);
        }
        System.gc();
    }
    
    public final void checkHint() {
        // Runs only on every third frame, and only in these three states.
        if ((currentState == 29 || currentState == 38 || currentState == 41) && frames % 3 == 0) {
            drawNames(-1, 83);
            hitMask = 511;
        }
    }
    
    public final void switchToMenu() {
        // inputMask & ~inputLatch keeps bits that are set now but not latched, so bit 22 counts
        // only as a new press. needsRedraw, or frameCounter 5 with menuRequested, also opens the
        // menu.
        if ((inputMask & ~inputLatch & 4194304) == 0 && !needsRedraw && !(frameCounter == 5 && menuRequested)) {
            return;
        }
        // The state and screen are remembered so restoreState can tell which cars to refresh.
        lastEvent2 = (byte) currentState;
        previousScreen = currentScreen;
        currentScreen = this;
		if  (frameCounter == 5)
		{
			currentState = 3;
	        menuLevel = 3;
		}
		else
		{
			currentState = 2;
			menuLevel = 3;
		}
        drawTrack();
        cars2[0].refresh();
        cars2[1].refresh();
        updateObjects();
        hitMask = 511;
        return;
    }

	public final void restoreState() {
		drawTrack();
		// Which cars are refreshed depends on the state the menu was opened from. In states 50 and
		// 64, lastState is checked as well.
		if  (lastEvent2 == 30 || lastEvent2 == 29 || lastEvent2 == 32 || lastEvent2 == 45 ||
				((currentState == 50 || currentState == 64) && (lastState == 30 || lastState == 29 || lastState == 32 || lastState == 45)))
		{
			cars2[0].refresh();
			cars2[1].refresh();
		}
		else if  (lastEvent2 == 38 || lastEvent2 == 39 || lastEvent2 == 41 || lastEvent2 == 42 || 
				((currentState == 50 || currentState == 64) && (lastState == 38 || lastState == 41 || lastState == 42 || lastState == 39)))
		{
			cars[0].refresh();
		}
		updateObjects();
		// State 3 keeps its hitMask as it is.
		if  (currentState != 3)
			hitMask = 511;
		paintHud();
	}
	
    public final void drawArrow(int posX, int posY) {
        // When centered is set, the arrow points left instead of right.
        int dir = centered ? -1 : 1;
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

	public final void handleConfirm(boolean confirm) {
		// When frameCounter is 6, a confirm or ready state moves to state 47. Otherwise a pending
		// timer becomes ready.
		if  (frameCounter == 6)
		{
			if  (isReady || confirm)
			{
				isReady = false;
				paused2 = false;
				cancelRequested = false;
				returnState = -1;
				currentState = 47;
				cursor = 0;
			}
			else if  (hasTimer)
			{
				isReady = true;
				hasTimer = false;
				phase = 4;
				cursorTarget = 0;
			}
		}
		else
		{
			activeMusic = -1;
			paused2 = false;
			cancelRequested = false;
			if  (hasTimer)
			{
				hasTimer = false;
				isReady = true;
				cursorTarget = -1;
			}
			else if  (isReady)
			{
				isReady = false;
				cursor = 0;
			}
			pipCounts[1] = defaultRow;
			rotatedBitmaps[10] = null;
			rotatedBitmaps[37] = null;
			dirty = true;
			cursor = 0;
			currentState = 19;
			releaseAssets();
		}
		// A confirm always restores the difficulty saved in prevDifficulty.
		if (confirm) {
			difficulty = prevDifficulty;
		}
	}
	
	/**
	 * The field is initialised before the constructor body runs, so loopThread exists when start
	 * is called.
	 */
	public Thread loopThread = new Thread(new Runnable() {
        public final void run() {
            Thread.currentThread().setPriority(5);
            while (true) {
                // A value of -1 means no sound is pending. The thread never exits and just yields
                // while idle.
                if (lastKeyState > -1) {
                    playSound(lastKeyState, viewX, randomSeed, viewZ);
                    lastKeyState = -1;
                } else {
                    Thread.yield();
                }
            }
        }
    });
	
	private boolean initializing = true;
	public static int randomSeed;
	public long lastFrameTime = 0L;
	public static long currentTime = 0L;
	public static int frameCounter = 0;
	public static int menuLevel = 0;
	public static boolean paused3 = false;
	public static int counter = 0;
	public static int flashTimer = -1;
	public static int hitMask = 0;
	public static int lastEvent = 0;
	public static int gameState = 0;
	public static short[][] fontMetrics;
	public static byte[][] byteRows;
    public static AnimationData[] animLoaders = new AnimationData[2];
    public static Car[] cars = new Car[2];
    public static Car[] cars2 = new Car[2];
    public int actionIndex;
    public static int[] classIndexes = new int[2];
    public int[] pipCounts = new int[2];
	public static int[] playerMoney = new int[2];
	public byte[] roundWins = new byte[2];
    public static boolean bossMode = false;
    public static boolean fieldReset = false;
    public int[] highlightCounters = new int[4];
    public int choice = -1;
	public static int currentRound = 0;
    public int energy = 100;
    public int anim2 = 0;
    public int cursor = 0;
	public static int selectedLevel = 0;
	public static int difficulty = 3;
	public static int optionMode = 1;
    public static boolean hardMode = false;
    public static boolean pw = false;
	public int coinCount = 0;
    public static int cursorX = 0;
    public static int activeMusic = -1;
    public byte musicVolume = (byte)3;
    public static int animTick2 = 0;
	public static int returnMode = 0;
    public static byte lastEvent2 = (byte) 1;
    public static byte lastState;
    public static boolean paused2 = false;
    public static int cursorTarget = -1;
    public static int phase = 5;
    public static boolean hasTimer = false;
    public static boolean isReady = false;
    public static boolean cancelRequested = false;
    public static int prevDifficulty = 0;
    public static boolean soundOn = true;
    public static int defaultRow = 0;
    public static boolean dirty = false;
	public static String[] names = new String[10];
	public static int[] scores = new int[10];
    public static byte[] level = new byte[10];
	public static String[] rawNames = new String[10];
	public static char[] rank = new char[10];
	public static byte[] state = new byte[10];
    public static int numScoreEntries = 0;
    public static int hitCounter = 0;
    public static int difficultyMode = 0;
	public static boolean noSaveFound = false;
	/**
	 * Four rows, one per selectedLevel, each with ten entries indexed by currentRound.
	 */
	public static int[][] levelParams = {
		{0x08,0x04,0x04,0x00,0x04,0x05,0x00,0x0a,0x0f,0x12},
		{0x2a,0x03,0x04,0x00,0x06,0x07,0x00,0x08,0x0b,0x04},
		{0x3c,0x03,0x04,0x00,0x07,0x08,0x00,0x08,0x08,0x0a},
		{0x50,0x01,0x02,0x00,0x03,0x03,0x00,0x03,0x04,0x04},
    };

	public static long lastTickMillis = 0L;
	public static boolean menuRequested;
	public int bufferIndex;
	public int loopIndex;
	public static byte currentState;
	public static byte returnState;
	public static boolean suspended;
	public static Random random;
	public static int randomValue;
	public static long frameStartMillis;
	public static byte[] ra1;
	public static boolean usePad = false;
	public static byte[] ra2;
	public static byte[] scoreDigits;
	public static byte[] nameBytes;
	public static Object previousScreen;
	public boolean centered;
}
