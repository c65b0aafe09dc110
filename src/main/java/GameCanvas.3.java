import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable
{
    public static int nextState = -1;
    public static int nextStateParam1;
    public static int nextStateParam2;
    public static int nextStateParam3;
    public static boolean stateFlag = false;
    /**
     * Swaps the entries of pairs 1-2, 4-5 and 6-7 and keeps 0 and 3; applying it twice gives the
     * identity.
     */
    public static int[] pairSwapOrder = { 0, 2, 1, 3, 5, 4, 7, 6 };
    public static short[][] mapData;
    public static short[][] tileData;
    public static byte[][] byteData;
    public static byte[][] extraData;
    public static int counter;

    // back buffer for double buffering
    public static Image backBuffer = null;

    // loaded images by slot
    public static Image[] images = null;

    // image slot indexed by pak entry and palette
    public static int[][] imageSlots = (int[][]) null;

    public long lastTime = 0L;
    public static int currentIndex;
    public static String message = null;

    // animation sets of the two fighters
    public static AnimationSet[] playerAnimations = new AnimationSet[2];
    public static AnimationSet sharedAnimations = new AnimationSet();
    public static AnimationSet extraAnimations = new AnimationSet();

    // the two fighters
    public static Fighter[] fighters = new Fighter[2];

    // selected character of each fighter
    public static int[] characterIds = new int[2];

    // palette used by each fighter
    public int[] palettes = new int[2];

    public static boolean sharedAssets = false;
    public static int stateMask = 0;

    // buffer in which an image file is assembled before decoding
    public static byte[] imageBuffer = new byte[10240];

    public int tick = 0;
    public static int loadStep = 0;
    public static int pendingId = -1;
    public static boolean firstRun = true;
    public static byte[] smallBuffer = new byte[10];

    // pak entry per character
    public static byte[] animationPakIndex = { 0, 1, 2, 3, 2, 4, 4, 5, 6 };
    /**
     * The script and extra-sprite tables have 7 entries, so those steps take character ids 0 to 6
     * only; the animation and sprite tables take 0 to 8.
     */
    public static byte[] scriptPakIndex = { 0, 1, 2, 3, 2, 4, 4 };
    public static byte[] spritePakIndex = { 33, 31, 30, 32, 37, 29, 36, 34, 28 };
    public static byte[] extraSpritePakIndex = { 6, 11, 7, 9, 21, 8, 10 };

    public static byte tilesetCounter = -1;
    public static Actor[] actors;
    public static int offsetX = 0;
    public static int offsetY = -20;

    // entries of the last loaded pak file
    public static byte[][] pakEntries;

    // path of the pak file to load
    public static String pakName;

    public static boolean musicEnabled = false;

    // volume in percent
    public static int volume = 80;

    public static boolean soundEnabled = false;
    public static Player[] musicPlayers;
    public static Player[] soundPlayers;
    public static byte[][] musicData;
    public static byte[][] soundData;
    public static byte[] stageData;
    public byte loopIndex;
    public int assetIndex;
    public int spriteIndex;
    public int tempValue;
    public static boolean cycleTilesets;

    // loads one kind of asset for a fighter; step selects which
    public final int loadFighterAsset(int player, int step)
    {
        // Each step returns 1 whether it loaded or skipped; only an unknown step returns -1. Every
        // loading step drops pakEntries afterwards, so no pak stays loaded between steps.
        switch (step)
        {
            case 0:
            {
                assetIndex = characterIds[player];
                // Characters 2 and 4 share animation entry 2, and 5 and 6 share entry 4, so
                // switching between them skips the reload.
                assetIndex = animationPakIndex[assetIndex];
                if (playerAnimations[player].loadedIndex == assetIndex)
                {
                    return 1;
                }
                pakName = "/ANIM.pak";
                loadPak();
                playerAnimations[player].load("/ANIM.pak", assetIndex);
                pakEntries = (byte[][]) null;
                System.gc();
                return 1;
            }
            case 1:
            {
                if (fighters[player].script != null)
                {
                    return 1;
                }
                // With sharedAssets, player 1 loads no script of its own.
                if (player == 1 && sharedAssets)
                {
                    return 1;
                }
                assetIndex = characterIds[player];
                assetIndex = scriptPakIndex[assetIndex];
                pakName = "/SCRIPT.pak";
                loadPak();
                loadScript(player, assetIndex);
                pakEntries = (byte[][]) null;
                System.gc();
                return 1;
            }
            case 2:
            {
                if (fighters[player].profile != null)
                {
                    return 1;
                }
                assetIndex = characterIds[player];
                // Character ids 6 and above all use profile 6.
                if (assetIndex >= 6)
                {
                    assetIndex = 6;
                }
                pakName = "/PROFILE.pak";
                loadPak();
                loadProfile(player, assetIndex);
                fighters[player].playerIndex = player;
                pakEntries = (byte[][]) null;
                System.gc();
                return 1;
            }
            case 3:
            {
                if (images[9 + player] != null)
                {
                    return 1;
                }
                assetIndex = characterIds[player];
                assetIndex = spritePakIndex[assetIndex];
                // Set before the load, then replaced by the player index for characters 2, 4, 5
                // and 6 below.
                fighters[player].sprite.palette = this.palettes[player];
                pakName = "/SPRITE.pak";
                loadPak();
                loadImage("/SPRITE.pak", 9 + player, assetIndex, this.palettes[player], 3);
                tempValue = characterIds[player];
                if (tempValue != 5 && tempValue != 6)
                {
                    if (tempValue == 2 || tempValue == 4)
                    {
                        fighters[player].sprite.palette = player;
                        tempValue = spritePakIndex[2];
                        // After loadImage recorded its slot, the row of character 2's sprite entry
                        // is pointed at this fighter's slot in the column of its player index.
                        // When player 1 loads, both columns are set to slots 9 and 10, replacing
                        // what player 0 wrote.
                        imageSlots[tempValue][player] = 9 + player;
                        if (player == 1)
                        {
                            tempValue = spritePakIndex[2];
                            imageSlots[tempValue][0] = 9;
                            imageSlots[tempValue][1] = 10;
                        }
                    }
                }
                else
                {
                    fighters[player].sprite.palette = player;
                    tempValue = spritePakIndex[5];
                    imageSlots[tempValue][player] = 9 + player;
                    if (player == 1)
                    {
                        tempValue = spritePakIndex[5];
                        imageSlots[tempValue][0] = 9;
                        imageSlots[tempValue][1] = 10;
                    }
                }
                pakEntries = (byte[][]) null;
                System.gc();
                return 1;
            }
            case 4:
                // && binds tighter than ||: player 1 loads slot 37 only without sharedAssets,
                // while player 0 loads slot 36 whenever it is empty.
                if (!sharedAssets && images[36 + player] == null || player == 0 && images[36] == null)
                {
                    spriteIndex = extraSpritePakIndex[characterIds[player]];
                    tempValue = this.palettes[player];
                    pakName = "/SPRITE.pak";
                    loadPak();
                    loadImage("/SPRITE.pak", 36 + player, spriteIndex, tempValue, 3);
                    pakEntries = (byte[][]) null;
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
        System.gc();
        int status = 0;
        // The old image is dropped before decoding so its memory can be reclaimed first; on any
        // failure below, the slot stays null.
        if (images[slot] != null)
        {
            images[slot] = null;
            System.gc();
        }
        byte[] data = pakEntries[entryIndex];
        // The entry starts with three little-endian 16-bit sizes: header, data and one palette.
        short headerSize = (short) (data[0] & 0xff | (data[1] & 0xff) << 8);
        short dataSize = (short) (data[2] & 0xff | (data[3] & 0xff) << 8);
        short paletteSize = (short) (data[4] & 0xff | (data[5] & 0xff) << 8);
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
        // The image is assembled as header, palette, data, so the data goes after a gap of
        // paletteSize bytes that the palette copy below fills. Example: header 33, palette 48,
        // data 900 puts the data at 81 and gives a 981-byte image. The sum must fit in the
        // 10240-byte imageBuffer; these copies sit outside the try, so an overflow throws to the
        // caller.
        System.arraycopy(data, dataStart, imageBuffer, headerSize + paletteSize, dataSize);
        int pos = dataStart + dataSize;
        // After the data come a 16-bit palette count and then the palettes, each paletteSize bytes
        // long; palette 2 starts 2 * paletteSize bytes past the end of this count.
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
            images[slot] = Image.createImage(imageBuffer, 0, headerSize + paletteSize + dataSize);
            if ((flags & 1) != 0)
            {
                imageSlots[entryIndex][palette] = slot;
            }
            if ((flags & 1) != 0 && (flags & 2) == 0)
            {
                // This reuses the assetIndex field as a counter and leaves it at 4, overwriting
                // any value a caller kept there.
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
            case 0:
            {
                pakName = "/TILESET.pak";
                loadPak();
                return 1;
            }
            case 1:
            {
                clearStage();
                prepareStage();
                // tilesetCounter starts at -1, so successive calls pick tilesets 1, 2, 3, 1 and so
                // on; the increment applies before the modulo.
                int tileset = 1 + ++tilesetCounter % 3;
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
                offsetX = -72;
                offsetY = 15;
                return 1;
            }
            case 2:
            {
                // Steps 4 to 29 read from this pak through pakEntries, so this step must run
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
                // Entries 8 and 10 are loaded only with flags 3, so each palette gets its own
                // slot: palette 3 in 24 and 26, palette 0 in 25 and 27, palette 2 in 33 and 34.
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
            // Steps 16 to 20 record palette 2 only (flags 3). They must follow the flag-1 loads of
            // the same entries in steps 6 to 10, which write all four palettes and would otherwise
            // overwrite these slots.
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
                // Actors 0 to 8 get variants 0, 1, 2, 3, 0, 1, 2, 3, 0; actors must hold at least
                // 11 entries for the two set below.
                assetIndex = 0;
                while (assetIndex < 9)
                {
                    actors[assetIndex].animations = sharedAnimations;
                    actors[assetIndex].setAnimation(0);
                    actors[assetIndex].setVariant(assetIndex % 4);
                    assetIndex++;
                }
                actors[9].animations = sharedAnimations;
                actors[9].setAnimation(3);
                actors[9].active = true;
                actors[10].animations = sharedAnimations;
                actors[10].setAnimation(4);
                actors[10].active = true;
                return 1;
            default:
                return -1;
        }
    }

    // splits a pak entry into its sub-blocks: a count, the block sizes, then the blocks
    public static final byte[][] unpackEntry(int index)
    {
        Object unused = null;
        int pos = 0;
        byte[] data = pakEntries[index];
        // The two increments skip the 16-bit block count, so the size table starts at byte 2 and
        // the blocks at 2 + 2 * count. Example: count 2 with sizes 3 and 5 puts the blocks at
        // bytes 6 and 9.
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

    public static final void freeFightResources()
    {
        // Slots 0 and 8 to 35 are cleared, 9 and 10 among them, so loadFighterAsset step 3 reloads
        // the fighter sprites; slots 1 to 7 and 36 onward are kept.
        for (int slot = 8; slot <= 35; slot++)
        {
            images[slot] = null;
        }
        images[0] = null;
        images[9] = null;
        images[10] = null;
        stageData = null;
        fighters[0].script = null;
        fighters[0].scriptOffsets = (short[][]) null;
        fighters[1].script = null;
        fighters[1].scriptOffsets = (short[][]) null;
        releaseFighter(0);
        releaseFighter(1);
        playerAnimations[0].free();
        playerAnimations[1].free();
        // Players must be stopped first because freeMusics leaves started players open.
        stopAllSounds();
        freeMusics();
        System.gc();
    }

    // reads the pak file named by pakName: entry count, entry offsets, then the entries
    public static final boolean loadPak()
    {
        try
        {
            // The previous pak is released before reading, so two paks never need to be held at
            // once.
            pakEntries = (byte[][]) null;
            System.gc();
            // Paths start with a slash, so any class can resolve them; a missing resource makes
            // the first read throw and the method returns false.
            InputStream stream = "a".getClass().getResourceAsStream(pakName);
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
            pakEntries = new byte[count][];
            // Each entry's size is the gap to the next offset, so the last offset only marks the
            // end, and the last entry stays null like any zero-size entry. The stream is read in
            // order, so entries must directly follow the offset table. Example: offsets 0, 100,
            // 250 give entries of 100 and 150 bytes and a null third one.
            for (int entry = 0; entry < count - 1; entry++)
            {
                int size;
                if ((size = offsets[entry + 1] - offsets[entry]) > 0)
                {
                    pakEntries[entry] = new byte[size];
                    stream.read(pakEntries[entry]);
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

    public final void freeAllImages()
    {
        loopIndex = 0;
        // Clears all 44 slots, then drops the array itself; images must be recreated before any
        // further load.
        while (loopIndex < 44)
        {
            images[loopIndex] = null;
            loopIndex++;
        }
        images = null;
        System.gc();
    }

    public static final void loadMusic(int id)
    {
        // Ids outside 0 to 5 are ignored. A failed load is printed and leaves the slot null.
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
                // Realized here so that playing only needs prefetch and start.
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

    public final void loadAllMusic()
    {
        for (int id = 0; id < 5; id++)
        {
            loadMusic(id);
        }
    }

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

    public final void loadAllSounds()
    {
        for (int id = 0; id < 9; id++)
        {
            loadSound(id);
        }
    }

    public static final void playMusic(int id, int loopCount, int volumePercent)
    {
        if (musicEnabled && id >= 0 && id < 5)
        {
            // Music is loaded on first use; if that load fails, the null player throws below and
            // the error is printed.
            if (musicPlayers == null || musicPlayers[id] == null)
            {
                loadMusic(id);
            }
            try
            {
                // Stopping also deallocates prefetched players, so the chosen one is prefetched
                // again. The loop count is set only after a successful stop, since a started
                // player does not accept it.
                boolean stopped = stopAllSounds();
                // The level is volume scaled by volumePercent with integer division: 80 * 50 / 100
                // gives 40.
                musicPlayers[id].prefetch();
                ((VolumeControl) musicPlayers[id].getControl("VolumeControl")).setLevel(volume * volumePercent / 100);
                if (stopped)
                {
                    musicPlayers[id].setLoopCount(loopCount);
                }
                musicPlayers[id].start();
                return;
            }
            catch (Exception exception)
            {
                new StringBuffer().append("err ").append(exception.getMessage()).toString();
                System.out.println(new StringBuffer().append("FAILED: exception for playMusic:").append(exception)
                        .toString());
                return;
            }
        }
    }

    public static final void setNextState(int state, int param1, int param2, int param3)
    {
        nextState = state;
        GameCanvas.nextStateParam1 = param1;
        GameCanvas.nextStateParam2 = param2;
        GameCanvas.nextStateParam3 = param3;
    }

    public static final void playSound(int id, int loopCount, int volumePercent, int extra)
    {
        // 400 is the started state: no sound while music 3 or 4 plays
        if (musicPlayers != null
                && (musicPlayers[3] != null && musicPlayers[3].getState() == 400
                        || musicPlayers[4] != null && musicPlayers[4].getState() == 400))
        {
            return;
        }
        if (soundEnabled && id >= 0 && id < 9)
        {
            try
            {
                // This also stops any playing music, so a sound effect interrupts the track. Sound
                // players are not loaded on demand; a missing one throws and the error is printed.
                stopAllSounds();
                soundPlayers[id].prefetch();
                ((VolumeControl) soundPlayers[id].getControl("VolumeControl")).setLevel(volume * volumePercent / 100);
                soundPlayers[id].setLoopCount(loopCount);
                soundPlayers[id].start();
                return;
            }
            catch (Exception exception)
            {
                new StringBuffer().append("err ").append(exception.getMessage()).toString();
                System.out.println(new StringBuffer().append("FAILED: exception for playSound:").append(exception)
                        .toString());
                return;
            }
        }
    }

    // stops started players (state 400) and deallocates prefetched ones (state 300)
    public static final boolean stopAllSounds()
    {
        try
        {
            if (musicPlayers != null)
            {
                // A failure on one player is printed and the loop goes on, so the method still
                // returns true.
                for (int id = 0; id < 5; id++)
                {
                    if (musicPlayers[id] != null)
                    {
                        // Stop moves a started player to prefetched (300), so the next check also
                        // deallocates it, leaving it realized.
                        if (musicPlayers[id].getState() == 400)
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
                        if (musicPlayers[id].getState() == 300)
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
                        if (soundPlayers[id].getState() == 400)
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
                        if (soundPlayers[id].getState() == 300)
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
        try
        {
            if (musicPlayers == null)
            {
                return;
            }
            for (int id = 0; id < 5; id++)
            {
                // Started players are kept open; closed ones are set to null so playMusic loads
                // them again.
                if (musicPlayers[id] != null && musicPlayers[id].getState() != 400)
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
}
