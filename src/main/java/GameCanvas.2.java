import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Swaps 1-2, 4-5 and 6-7 and fixes 0 and 3, so applying it twice restores the original order.
     */
    public static int[] pairSwapOrder = {0, 2, 1, 3, 5, 4, 7, 6};
    public static short[][] fontCharMap;
    public static short[][] fontMetrics;
    public static byte[][] rawTables;
    public static Image backBuffer = null;
    public static Image[] images = null;
    public static long timestamp = 0L;
    public static boolean active = true;
    public static int tilesetIndex;
    public static int tilesetVariant;
    public static int tick = 0;
    public static AnimationData[] tilesets = new AnimationData[2];
    public static AnimationPlayer thirdBasicPlayer = new AnimationPlayer();
    public static AnimationData fourthBasicAnim = new AnimationData();
    public static AnimationPlayer fourthBasicPlayer = new AnimationPlayer();
    public static AnimationData secondBasicAnim = new AnimationData();
    public static AnimationPlayer secondBasicPlayer = new AnimationPlayer();
    public static AnimationData firstBasicAnim = new AnimationData();
    public static AnimationPlayer firstBasicPlayer = new AnimationPlayer();
    public static AnimationData thirdBasicAnim = new AnimationData();
    public static AnimationPlayer thirdBasicPlayerAlt = new AnimationPlayer();
    public static Car[] players = new Car[2];
    public static int enemiesDefeated;
    public static int currentState = 0;
    public static int distance = 100;
    public int frameIndex = 0;
    public static boolean keepTileset = false;
    public static boolean soundOn = true;
    public static byte[] flags = new byte[10];
    /**
     * The enemy arrays, buttons, enemyTargets and slotOwners are parallel. Index i is object slot
     * i, 0-11.
     */
    public static int[] enemyX = new int[12];
    public static int[] enemySpeed = new int[12];
    public static int[] enemyTimer = new int[12];
    public static int[] enemyFlags = new int[12];
    public static int[] enemyAnimState = new int[12];
    public static AnimationPlayer[] buttons;
    public static Car[] enemyTargets = new Car[12];
    public static Car[] slotOwners = new Car[12];
    public static int pendingPressed;
    public static int pendingReleased;
    public static int keysDown;
    public static int keysTapped;
    public static int previousKeys;
    public static byte cheatMatched = -1;
    /**
     * Entries are keyToMask bits. For example, 16384 is key 7 (code 55) and 65536 is key 9 (code
     * 57).
     */
    public static final int[][] cheatSequences = {{16384, 65536, 512, 32768, 256, 1024}, {256, 1024, 32768, 512, 16384, 65536},
            {8192, 16384, 256, 2048, 65536, 1024}, {2048, 65536, 1024, 8192, 16384, 256}};
    public static byte cheatCandidate = -1;
    public static byte cheatIndex = -1;
    public static int scrollX = 0;
    public static int cameraX = 0;
    public static byte[][] pakData;
    public static String pakName;
    public static byte[][] musicData;
    public static byte[][] sfxData;
    /**
     * These are shared scratch counters. A method called inside another's loop over them
     * overwrites its state.
     */
    public int index;
    public int subIndex;
    public int scratch;
    public int deltaY;
    public static byte screenId;

    /**
     * A zero flag word puts the slot outside every check in the enemy loops.
     */
    public final void clearEnemyFlags() {
        index = 0;
        while (index < 12) {
            enemyFlags[index] = 0;
            ++index;
        }
    }

    /**
     * Axis-aligned overlap test between each tile of anim and each rect of anim2, treating the
     * widths and heights as half-extents around the stored points. The test is strict, so boxes
     * that only touch do not count: x 10 and 30 with widths 8 and 12 give dx 20, which is not
     * below 20. Returns the tileType of the first overlapping tile, or -1. This overwrites the
     * shared index and subIndex fields, so callers loop with their own locals.
     */
    public final int findCollision(AnimationPlayer anim, AnimationPlayer anim2) {
        index = 0;
        while (index < anim.tileCount) {
            subIndex = 0;
            while (subIndex < anim2.rectCount) {
                scratch = anim.tileX[index] - anim2.rectX[subIndex];
                if (scratch < 0) {
                    scratch *= -1;
                }
                deltaY = anim.tileY[index] - anim2.rectY[subIndex];
                if (deltaY < 0) {
                    deltaY *= -1;
                }
                if (scratch < anim.tileW[index] + anim2.rectW[subIndex]
                        && deltaY < anim.tileH[index] + anim2.rectH[subIndex]) {
                    return anim.tileType[index];
                }
                ++subIndex;
            }
            ++index;
        }
        return -1;
    }

    /**
     * Stops at the first hit, so the result is only ever 0 or 1. Clearing bit 4 leaves the slot's
     * flags nonzero but out of later hit tests.
     */
    public final int countHitsOn(AnimationPlayer player) {
        int count = 0;
        int i = 0;
        while (i < 12) {
            if (enemyFlags[i] != 0 && (enemyFlags[i] & 4) != 0 && findCollision(player, buttons[i]) != -1) {
                ++count;
                enemyFlags[i] &= ~4;
                buttons[i].setSequence(enemyAnimState[i]);
                enemySpeed[i] = 0;
                enemyTimer[i] = 0;

                setCamera(4, 1, 100, 10);
                break;
            }
            ++i;
        }
        return count;
    }

    public final int checkEnemyContact(AnimationPlayer player) {
        int count = 0;
        int i = 0;
        while (i < 12) {
            if (enemyFlags[i] != 0 && (enemyFlags[i] & 4) != 0 && findCollision(player, buttons[i]) != -1) {
                int offsetY = buttons[i].rectY[0] - player.tileY[0];
                // The object is level with or above the player's first tile and still on sequence
                // 0. It switches to sequence 1 instead of counting a hit. It stays live, and since
                // enemyAnimState is set to 4, a later hit plays sequence 4.
                if (offsetY <= 0 && buttons[i].sequenceIndex == 0) {
                    buttons[i].setSequence(1);
                    enemyAnimState[i] = 4;
                } else {
                    ++count;
                    enemyFlags[i] &= ~4;
                    buttons[i].setSequence(enemyAnimState[i]);
                    enemySpeed[i] = 0;
                    enemyTimer[i] = 0;

                    setCamera(4, 1, 100, 10);
                }
                break;
            }
            ++i;
        }
        return count;
    }

    /**
     * Bit 4 marks a live object, 0x40 a reflectable one and 0x80 one already reflected. The car in
     * enemyTargets[i] is the one the object currently belongs to. At most one object is handled
     * per call, since every outcome returns. foreignObjectNear is set for any live object owned by
     * another car, whatever its distance.
     */
    public final void updateEnemiesFor(Car player) {
        player.foreignObjectNear = 0;
        for (int i = 0; i < 12; i++) {
            if ((enemyFlags[i] & 4) != 0) {
                if (enemyTargets[i] != player) {
                    player.foreignObjectNear = 1;
                    // Only objects within 148 units of the player on x are hit-tested.
                    if (Math.abs(enemyX[i] - player.posX) < 148) {
                        if ((enemyFlags[i] & 0x40) != 0) {
                            index = player.checkObjectHit(buttons[i], true, false);
                        } else {
                            index = player.checkObjectHit(buttons[i], true, true);
                        }
                        if (index > 0) {
                            player.stateFlags |= 0x40;
                            if ((enemyFlags[i] & 0x40) != 0) {
                                // Reflectable objects bounce back once while distance is high enough
                                if ((enemyFlags[i] & 0x80) == 0 && distance > 74) {
                                    buttons[i].setSequence(enemyAnimState[i]);
                                    enemySpeed[i] *= -1;
                                    enemyFlags[i] |= 0x80;
                                    enemyTargets[i].hitState = 1;
                                    return;
                                }
                                enemyTargets[i].hitState = 2;
                                enemyTargets[i].objectSlot = -1;
                                enemyFlags[i] = 0;
                                enemySpeed[i] = 0;
                                enemyTimer[i] = 0;
                                return;
                            }
                            enemyFlags[i] &= ~4;
                            buttons[i].setSequence(enemyAnimState[i]);
                            enemySpeed[i] = 0;
                            enemyTimer[i] = 0;
                            enemiesDefeated++;
                            return;
                        }
                        // A result of -1 makes the player take over the object. Speed becomes -1.5
                        // times its value, truncated toward zero: 5 gives -15, then -7.
                        if (index == -1) {
                            player.bounced = 1;
                            enemyX[i] = player.posX;
                            enemySpeed[i] *= -3;
                            enemySpeed[i] /= 2;
                            buttons[i].mirrored = player.sprite.mirrored;
                            enemyTargets[i] = player;
                            return;
                        }
                    }
                } else if ((enemyFlags[i] & 0x80) != 0) {
                    index = player.checkObjectHit(buttons[i], false, false);
                    if (index > 0) {
                        enemyTargets[i].hitState = 2;
                        enemyTargets[i].objectSlot = -1;
                        enemyFlags[i] = 0;
                        enemySpeed[i] = 0;
                        enemyTimer[i] = 0;
                        return;
                    }
                }
            }
        }
    }

    /**
     * i is clamped to at most 3, so the x range is one of four 44-wide bands starting at cameraX.
     * For example, i = 2 gives cameraX+88 to cameraX+132. Negative i is not clamped.
     */
    public static final int createButtonEnemyAt(Car c, int i, int x, int y, int num) {
        if (i > 3) {
            i = 3;
        }
        int offset = 0;
        int location = cameraX + i * 44;
        return spawnObject(c, randomBetween(location, location + 44), 5, x, y, num,
                0, 3);
    }

    public static final int createButtonEnemyAtRandomPosition(Car c, int locX, int locY,
                                                             int lenWidth, int lenHeight, int num) {
        return spawnObject(c, randomBetween(locX, lenWidth), randomBetween(locY, lenHeight), 0,
                0, num, 0, 2);
    }

    public static final int createButtonEnemy(Car c, int x, int y, int markW, int markH,
                                             int k, boolean b) {
        if (b) {
            return spawnObject(c, x, y, markW, markH, k, 0, 11);
        }
        return spawnObject(c, x, y, markW, markH, k, 0, 3);
    }

    public static final int createStraightButtonEnemy(Car c, int x, int y,
                                                      int relX, int relY, int k) {
        return spawnObject(c, x, y, relX, relY, k, 0, 2);
    }

    public static final void createButtonEnemyAttackType(Car c, int x, int y, int relX,
                                                         int relY, int k, int p) {
        spawnObject(c, x, y, relX, relY, k, p, 7);
    }

    public static final void linkButtonEnemyLevel(Car c, int x, int y, int relX, int relY,
                                                  int k, int p) {
        c.objectSlot = spawnObject(c, x, y, relX, relY, k, p, 71);
    }

    public static final void linkButtonFeatherEnemy(Car c, int markX, int markY, int k) {
        Car other = c.opponent;
        // Spawns 52 units ahead of the opponent in the direction it faces.
        int x = other.posX + ((other.facingRight) ? 52 : -52);
        int y = other.posY;

        int i = spawnObject(c, x, y, markX, markY * -1, k, 0, 257);

        slotOwners[i] = other;
        c.objectSlot = i;
        other.actionTimer = 0;
        other.setAnimation(other.animations[16]);
    }

    public static final void linkButtonFeatherPlayer(Car c, int markX, int markY, int k) {
        Car other = c.opponent;
        int x = other.posX;
        int y = c.posY;

        int i = spawnObject(c, x, y, markX, markY * -1, k, 0, 513);

        slotOwners[i] = other;
        c.objectSlot = i;
        other.actionTimer = 0;
        other.setAnimation(other.animations[16]);
    }

    public static final void linkButtonBatEnemy(Car c, int k) {
        Object none = null;
        c.objectSlot = spawnObject(c, scrollX + 88, 168, 0, 0, k, 0, 1);
    }

    /**
     * c.objectSlot must be 0-11; at -1 this throws. Only the flags are cleared, which is enough
     * for every loop here to skip the slot.
     */
    public static final void deleteSequence(Car c) {
        enemyFlags[c.objectSlot] = 0;
        c.objectSlot = -1;
    }

    /**
     * Steps 15-20 must run in order. Each step loads pakData that the next one consumes: SFX into
     * 16, BGM into 17, FONT into 19, BASIC_ANIM into 20. The buttons array exists only from step
     * 15 on.
     */
    public final void create(int num) {
        switch (num) {
            case 0:
                backBuffer = Image.createImage(160, 173);
                pakName = "/SPRITE.pak";
                loadPak();
                return;
            case 1:
                loadImages("/SPRITE.pak", 1, 25, 0, 1);
                return;
            case 2:
                loadImages("/SPRITE.pak", 2, 24, 0, 1);
                return;
            case 3:
                loadImages("/SPRITE.pak", 3, 20, 0, 1);
                return;
            case 4:
                loadImages("/SPRITE.pak", 41, 4, 0, 1);
                return;
            case 5:
                loadImages("/SPRITE.pak", 42, 27, 0, 1);
                return;
            case 6:
                loadImages("/SPRITE.pak", 9, 0, 0, 1);
                return;
            case 7:
                loadImages("/SPRITE.pak", 10, 38, 0, 1);
                return;
            case 8:
                loadImages("/SPRITE.pak", 43, 26, 0, 1);
                return;
            case 9:
                loadImages("/SPRITE.pak", 4, 23, 0, 1);
                return;
            case 10:
                loadImages("/SPRITE.pak", 7, 19, 0, 1);
                return;
            case 11:
                loadImages("/SPRITE.pak", 5, 5, 0, 1);
                return;
            case 12:
                loadImages("/SPRITE.pak", 6, 1, 0, 1);
                return;
            case 13:
                players[0] = new Car();
                players[1] = new Car();
                return;
            case 14:
                tilesets[0] = new AnimationData();
                tilesets[1] = new AnimationData();
                return;
            case 15:
                buttons = new AnimationPlayer[12];
                index = 0;
                while (index < 12) {
                    buttons[index] = new AnimationPlayer();
                    index++;
                }
                pakName = "/SFX.pak";
                loadPak();
                return;
            case 16:
                sfxData = pakData;
                loadAllSounds();
                // Sounds are released after loading, while musicData stays referenced.
                sfxData = null;
                System.gc();

                pakName = "/BGM.pak";
                loadPak();
                return;
            case 17:
                musicData = pakData;
                loadAllMusic();
                System.gc();

                pakName = "/TEXT.pak";
                loadPak();
                return;
            case 18:
                pakName = "/FONT.pak";
                loadPak();
                return;
            case 19:
                loadFonts();
                pakName = "/BASIC_ANIM.pak";
                loadPak();
                return;
            case 20:
                firstBasicAnim.loadFromBank("/BASIC_ANIM.pak", 0);
                firstBasicPlayer.anim = firstBasicAnim;
                secondBasicAnim.loadFromBank("/BASIC_ANIM.pak", 1);
                secondBasicPlayer.anim = secondBasicAnim;
                thirdBasicAnim.loadFromBank("/BASIC_ANIM.pak", 2);
                thirdBasicPlayer.anim = thirdBasicAnim;
                thirdBasicPlayerAlt.anim = thirdBasicAnim;
                fourthBasicAnim.loadFromBank("/BASIC_ANIM.pak", 3);
                fourthBasicPlayer.anim = fourthBasicAnim;
                pakData = null;
                break;
            default:
                break;
        }
    }

    public final void keyPressed(int keyCode) {
        pendingPressed |= keyToMask(keyCode);
        // Cheat sequences are only tracked on these screens
        if (screenId >= 29 && screenId <= 32 || screenId >= 37 && screenId <= 39) {
            if (cheatCandidate > -1) {
                if (cheatIndex >= cheatSequences[cheatCandidate].length - 1) {
                    cheatMatched = cheatCandidate;
                    cheatIndex = -1;
                    cheatCandidate = -1;
                    return;
                }
                if (cheatSequences[cheatCandidate][++cheatIndex] != keyToMask(keyCode)) {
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

    public final void keyReleased(int keyCode) {
        pendingReleased |= keyToMask(keyCode);
    }

    // Maps a key code (game action or number key) to its input bit
    private static final int keyToMask(int keyCode) {
        // Math.abs folds negative codes onto the positive ones, so -1 and 1 set the same bit. The
        // number keys use the MIDP codes 48-57, star is 42 and pound is 35. Any other code returns
        // 0 and sets no bit.
        switch (Math.abs(keyCode)) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 8;
            case 5:
                return 16;
            case 6:
                return 2097152;
            case 7:
                return 4194304;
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
        previousKeys = keysDown;
        keysDown &= ~pendingReleased;
        keysDown &= ~keysTapped;
        keysTapped = pendingPressed & pendingReleased;
        keysDown |= pendingPressed;
        pendingPressed = 0;
        pendingReleased = 0;
    }

    public static final void resetKeys() {
        keysDown = 0;
        keysTapped = 0;
        previousKeys = 0;
    }

    /**
     * Always returns 1. When keepTileset is set in state 6, only the indices are recorded.
     * Otherwise pakData slots 0-3 other than the requested tileset are dropped before loading, to
     * lower peak memory. This assumes pakData holds at least four entries.
     */
    public final int loadTileset(int tileset, int variant) {
        tilesetIndex = tileset;
        tilesetVariant = variant;
        if (keepTileset && currentState == 6) {
            return 1;
        }
        for (int slot = 0; slot < 4; slot++) {
            if (slot != tileset) {
                pakData[slot] = null;
            }
        }
        System.gc();
        loadImages("/TILESET.pak", 0, tileset, variant, 0);
        Graphics graphics = backBuffer.getGraphics();
        // Anchor 20 is Graphics.TOP | LEFT. The image is copied into backBuffer and then released.
        graphics.drawImage(images[0], 0, 0, 20);
        images[0] = null;
        System.gc();
        return 1;
    }

    /**
     * Values are little-endian 16-bit, low byte first, so the bytes 0x41 0x00 read as 65.
     * fontCharMap[font][code] holds the glyph index. Codes not listed read 0, the same as glyph 0.
     * On any exception the remaining fonts stay null, and pakData is dropped either way.
     */
    public final void loadFonts() {
        fontCharMap = new short[3][];
        fontMetrics = new short[3][3];
        try {
            index = 0;
            while (index < 3) {
                int offset = 0;
                byte[] bs = pakData[index];
                // Header: glyph count, then highest character code
                scratch = (short) (bs[offset++] & 0xff | (bs[offset++] & 0xff) << 8);
                fontCharMap[index] = new short[(short) (bs[offset++] & 0xff | (bs[offset++] & 0xff) << 8) + 1];
                subIndex = 0;
                while (subIndex < 3) {
                    fontMetrics[index][subIndex] = (short) (bs[offset++] & 0xff | (bs[offset++] & 0xff) << 8);
                    subIndex++;
                }
                subIndex = 0;
                while (subIndex < scratch) {
                    fontCharMap[index][(short) (bs[offset++] & 0xff | (bs[offset++] & 0xff) << 8)] = (short) subIndex;
                    subIndex++;
                }
                index++;
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Error loadFonts: ").append(ex).toString());
        }
        pakData = null;
    }

    /**
     * The record is 29 bytes: 4 base, 4 bonus, 4 pairs of ranges and 13 extra. A shorter record
     * throws, since nothing here catches it.
     */
    public final void loadPlayerData(int player, int dataIndex) {
        int offset = 0;
        byte[] bs = pakData[0 + dataIndex];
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

    public static final void freePlayerData(int player) {
        players[player].baseStats = null;
        players[player].bonusStats = null;
        players[player].extraStats = null;
        // Guarded so that freeing a car with no loaded data does not throw.
        if (players[player].statRanges != null) {
            for (int k = 0; k < 4; k++) {
                players[player].statRanges[k] = null;
            }
        }
        players[player].statRanges = null;
        System.gc();
    }

    /**
     * Layout is an entry count, then four little-endian shorts per entry, then the script bytes.
     * Two entries with fields 1-3 of (10,0,5) and (3,2,0) need 20 script bytes. On an exception
     * the car keeps whatever scriptTable was built so far.
     */
    public final void loadPlayerScripts(int player, int dataIndex) {
        int offset = 0;
        byte[] bs = pakData[0 + dataIndex];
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

}
