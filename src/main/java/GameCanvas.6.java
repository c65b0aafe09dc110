import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Main game canvas: tutorial progression, soft-key drawing, high-score table and rank lookups.
public final class GameCanvas extends Canvas implements Runnable {
    public static short[][] fontMetrics;
    public static byte[][] textData;
    public static byte[][] byteRows;
    public static Graphics graphics = null;
    public static int frameCounter = 0;
    public static boolean forceTick = false;
    public static int counter;
    public static int hitMask = 0;
    public static String headerText;
    public static AnimationData[] animLoaders = new AnimationData[2];
    public static AnimationPlayer iconSprite = new AnimationPlayer();
    public static AnimationPlayer idleAnim = new AnimationPlayer();
    public static AnimationData bonusButton = new AnimationData();
    public static AnimationPlayer glyphSprite = new AnimationPlayer();
    public static AnimationData jumpAnim = new AnimationData();
    public static Car[] players = new Car[2];
    public static int[] classIndexes = new int[2];
    public static boolean bossMode = false;
    public static boolean musicActive = false;
    public static int cursorTarget = -1;
    public static boolean tutorialActive = false;
    public static int tutorialStep = -1;
    public static int tutorialStepCount = 5;
    public static boolean tutorialPartOne = false;
    public static boolean tutorialPartTwo = false;
    public static boolean[] achieved = new boolean[9];
    public static int pending = 0;
    public static boolean reposition = false;
    public static int bonusCount = 0;
    public static String[] names = new String[10];
    public static int[] scores = new int[10];
    public static byte[] medalCounts = new byte[10];
    public static String[] initials = new String[10];
    public static char[] grades = new char[10];
    public static byte[] flags = new byte[10];
    public static int timerSeconds = 0;
    public static int hours = 0;
    public static int minutes = 0;
    public static int seconds = 0;
    public static int insertSlot = 0;
    public static int scoreDigitPos = 0;
    public static int cameraX = 0;
    public int rowIndex;
    public int digitIndex;
    public static byte[] digits;

    // Moves the tutorial on to its next step and sets both players up for it.
    public final void advanceTutorial() {
        tutorialStep++;
        // In part two, step 2 is skipped when the second player's class index is 3 or 1. Each skip
        // is counted in bonusCount.
        if (tutorialPartTwo && tutorialStep == 2 && (classIndexes[1] == 3 || classIndexes[1] == 1)) {
            bonusCount++;
            tutorialStep++;
        }
        frameCounter = 20;
        hitMask = 511;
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
            // When part one runs past step 4 and part two is enabled, the tutorial switches over.
            // The step is reset to 0 and the count becomes 4, so part two ends at step 4.
            if (tutorialStep > 4 && tutorialPartTwo) {
                tutorialPartOne = false;
                tutorialStep = 0;
                players[1].setState(3);
                players[1].controllable = false;
                tutorialStepCount = 4;
            }
        } else if (tutorialPartTwo) {
            players[1].setState(3);
            if (tutorialStep != 1 && tutorialStep != 2) {
                players[1].controllable = false;
            } else {
                players[1].controllable = true;
            }
            if (tutorialStep > 0) {
                players[1].energy = 100;
            }
        }
        // Players start at cameraX + 59 and cameraX + 126. Step 2 of part two moves each 29
        // further out, widening the gap from 67 to 125.
        players[0].posX = cameraX + 38 + 21;
        players[1].posX = cameraX + 138 - 12;
        if (tutorialPartTwo && tutorialStep == 2) {
            players[0].posX -= 29;
            players[1].posX += 29;
            reposition = false;
        }
        // Reaching the step count ends the tutorial through handleConfirm(true); pending is still
        // cleared afterwards.
        if (tutorialStep == tutorialStepCount) {
            handleConfirm(true);
        }
        pending = 0;
    }

    public static final void clearAchievements() {
        for (int index = 0; index < 9; index++) {
            achieved[index] = false;
        }
        pending = 0;
    }

    // Marks the goal of the current tutorial step as reached when the given action fulfils it.
    public static final void checkTutorialGoal(int keyState, int value, int mode, boolean condition, Car target) {
        if (!tutorialActive) {
            return;
        }
        // Only the low three bits of keyState select the action.
        int action = keyState & 7;
        // All flags are cleared before checking, so at most one goal is flagged per call.
        clearAchievements();
        if (tutorialPartOne) {
            // Part one only counts calls with mode 0 and no cursor target.
            if (mode != 0 || cursorTarget != -1) {
                return;
            }
            if (action == 1 && tutorialStep == 0 && players[0].currentMove == players[0].moves[19]) {
                achieved[0] = true;
                return;
            }
            if (action == 2 && tutorialStep == 1 && players[0].currentMove == players[0].moves[20]) {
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
                // If the step is not fulfilled, energy is topped up again, so steps 3 and 4 never
                // run out of the energy they need.
                players[0].energy = 50;
                return;
            }
            if (tutorialStep == 4) {
                if (condition) {
                    achieved[4] = true;
                    return;
                }
                players[0].energy = 100;
                hitMask |= 4;
                return;
            }
        } else if (tutorialPartTwo) {
            if (mode == 1 && tutorialStep == 0) {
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

    public static final void applyTutorialStep() {
        if (!tutorialPartOne && tutorialPartTwo) {
            // Step 1 of part two stops all of player 0's movement and timers. It puts player 1
            // back at its start and raises reposition.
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
            // With no key or target, this call can only meet the step-3 goal, that the second
            // player's energy is 50 or less.
            if (tutorialStep == 3) {
                checkTutorialGoal(0, players[1].energy, 0, false, null);
            }
        }
    }

    public final void drawNames(int topIndex, int bottomIndex) {
        graphics.setClip(0, 0, 176, 220);
        if (topIndex != -1) {
            String text = new String(textData[topIndex]);
            String cap;
            // Only the first letter is upper case, so "SPEED" becomes "Speed". The text row must
            // not be empty, or charAt(0) throws.
            drawString(cap = new StringBuffer().append(String.valueOf(text.charAt(0)).toUpperCase())
                    .append(text.substring(1).toLowerCase()).toString(), 1, 5, 217 - fontMetrics[1][1], 20);
        }
        if (bottomIndex != -1) {
            String text = new String(textData[bottomIndex]);
            String cap;
            drawString(cap = new StringBuffer().append(String.valueOf(text.charAt(0)).toUpperCase())
                    .append(text.substring(1).toLowerCase()).toString(), 1, 171, 217 - fontMetrics[1][1], 24);
        }
    }

    public final void drawSoftKeys(boolean left, boolean right) {
        graphics.setClip(0, 8, 176, 212);
        graphics.setColor(0);
        // Both soft-key corners are blanked first, so a key that is turned off leaves no icon
        // behind.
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
            // The right key uses frame 1 of sequence 18 at x 156.
            iconSprite.seekFrame(1);
            iconSprite.drawFrame(156, 204, false);
        }
    }

    public final String formatScore(int score) {
        // Pads to six digits to match the stored score rows. For example, 42 becomes "000042".
        // Values of 100000 or more are not padded.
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

    public final void loadNames() {
        rowIndex = 0;
        while (rowIndex < 10) {
            digits = textData[131 + rowIndex];
            names[rowIndex] = new String(textData[121 + rowIndex]);
            int weight = 100000;
            digitIndex = 0;
            while (digitIndex < 6) {
                // Each score row holds six ASCII digits, most significant first. For example,
                // "012345" adds 12345. Scores are added into the slot, so it must be zero before
                // this runs.
                scores[rowIndex] += weight * (digits[digitIndex] - 48);
                weight /= 10;
                digitIndex++;
            }
            // Rows 121–130 are names, 131–140 are scores and 141–150 are medal digits, one per
            // table row.
            medalCounts[rowIndex] = (byte) (textData[141 + rowIndex][0] - 48);
            initials[rowIndex] = new String(names[rowIndex]);
            flags[rowIndex] = medalCounts[rowIndex];
            // Grades count down by rank: row 0 gets 10 and row 9 gets 1.
            grades[rowIndex] = (char) (10 - rowIndex);
            rowIndex++;
        }
        digits = null;
        System.gc();
    }

    public final void splitTime() {
        int total = timerSeconds;
        hours = timerSeconds / 3600;
        int rem;
        // Example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds.
        minutes = (rem = total - 3600 * hours) / 60;
        int sec;
        seconds = sec = rem - 60 * minutes;
    }

    public final String twoDigits(int n) {
        // Example: 7 gives "07"; 12 stays "12".
        return new StringBuffer().append(n < 10 ? "0" : "").append(n).toString();
    }

    public final boolean findRankByKey(int key) {
        insertSlot = 0;
        if (key != 0) {
            rowIndex = 0;
            while (rowIndex < 10) {
                if (key > grades[rowIndex]) {
                    insertSlot = rowIndex;
                    return true;
                }
                // A tie takes the tied row, except on the last row, where a tie does not place. A
                // key of 0 never places.
                if (key == grades[rowIndex] && rowIndex < 9) {
                    insertSlot = rowIndex++;
                    return true;
                }
                rowIndex++;
            }
        }
        return false;
    }

    public final boolean findRankByScore(int score) {
        insertSlot = 0;
        if (score != 0) {
            rowIndex = 0;
            while (rowIndex < 10) {
                if (score > scores[rowIndex]) {
                    insertSlot = rowIndex;
                    return true;
                }
                // Same rule as findRankByKey: a higher score takes the row, a tie below row 9
                // takes the tied row, and 0 never places.
                if (score == scores[rowIndex] && rowIndex < 9) {
                    insertSlot = rowIndex++;
                    return true;
                }
                rowIndex++;
            }
        }
        return false;
    }
}
