// Writes the game's ten .pak data files as blank placeholders: solid blocks for art, short labels
// for text, the glyphs of a system font for the three game fonts. Run at build time by pom.xml:
//   java tools/MakePaks.java <output folder>
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class MakePaks {
    /**
     * FONT_ENTRY is the SPRITE.pak entry holding the font sheet, UI_ENTRY the sprite entry that
     * menu and object modules are cut from, and GLYPHS covers character codes 33 to 126.
     */
    static final int FONT_ENTRY = 25, UI_ENTRY = 20, GLYPHS = 94;
    /**
     * Cell width, cell height and point size for each of the three fonts; font 1 is drawn bold.
     */
    static final int[] FONT_W = {6, 7, 6}, FONT_H = {9, 11, 9}, FONT_SIZE = {9, 11, 9};
    static final String[] NAMES = {"ARGON", "BORIS", "CYRUS", "DAMON", "ELIAS", "FINNA", "GUSTO", "HALOR", "IVANO"};
    static final String[] MENU = {"Arcade", "Versus", "Training", "Tutorial", "Continue", "Scores", "Exit"};

    public static void main(String[] args) throws Exception {
        // args[0] must be given; without it the array access throws before anything is written.
        File out = new File(args[0]);
        out.mkdirs();
        write(out, "SPRITE.pak", sprites());
        write(out, "TILESET.pak", tilesets());
        write(out, "FONT.pak", fonts());
        write(out, "TEXT.pak", texts());
        write(out, "BASIC_ANIM.pak", basicAnims());
        List<byte[]> anims = new ArrayList<>();
        // ANIM.pak bank k cuts every image module from sprite entry spriteOfBank[k].
        int[] spriteOfBank = {33, 31, 30, 32, 29, 34, 28};
        for (int bank = 0; bank < 7; bank++) {
            anims.add(fighterBank(spriteOfBank[bank]));
        }
        write(out, "ANIM.pak", anims);
        List<byte[]> scripts = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // All five SCRIPT.pak entries are the same script.
            scripts.add(script());
        }
        write(out, "SCRIPT.pak", scripts);
        List<byte[]> profiles = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            byte[] p = new byte[29];
            for (int k = 0; k < 29; k++) {
                // Each profile is 29 bytes from 2 to 5, shifted by the profile number; for profile
                // 1, byte 0 is 2 + 1 = 3.
                p[k] = (byte) (2 + (k + i) % 4);
            }
            profiles.add(p);
        }
        write(out, "PROFILE.pak", profiles);
        List<byte[]> sounds = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            // Square-wave periods 40, 50 … 120 samples.
            sounds.add(wav(40 + 10 * i));
        }
        write(out, "SFX.pak", sounds);
        List<byte[]> music = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Start notes 60, 62 … 68.
            music.add(midi(60 + 2 * i));
        }
        write(out, "BGM.pak", music);
    }

    // Pak: u16 count, count u32 offsets, then the entries; count is entries + 1 so that the last
    // offset marks the end.
    static void write(File dir, String name, List<byte[]> entries) throws Exception {
        Bytes b = new Bytes();
        // Offsets are counted from the first entry, not from the file start. For entries of 10 and
        // 4 bytes, count is 3 and the offsets are 0, 10, 14.
        int n = entries.size() + 1;
        b.u16(n);
        int offset = 0;
        for (int i = 0; i < n; i++) {
            b.u32(offset);
            if (i < entries.size()) {
                offset += entries.get(i).length;
            }
        }
        for (byte[] e : entries) {
            b.raw(e);
        }
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            f.write(b.toByteArray());
        }
    }

    // ---- images: the loader joins header, one of the palettes, then the data ----

    static byte[] image(int w, int h, byte[] pixels, int[][] palettes) throws Exception {
        Bytes header = new Bytes();
        // The PNG signature. Header holds it with IHDR: 8-bit depth, colour type 3 (indexed), no
        // interlace.
        header.raw(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        Bytes ihdr = new Bytes();
        ihdr.be32(w).be32(h).u8(8).u8(3).u8(0).u8(0).u8(0);
        chunk(header, "IHDR", ihdr.toByteArray());
        Bytes data = new Bytes();
        // tRNS with one zero byte makes palette index 0 fully transparent. PNG wants PLTE before
        // tRNS and IDAT, so putting the chosen palette between header and data yields a valid
        // file.
        chunk(data, "tRNS", new byte[]{0});
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            // Each scanline starts with filter type 0 (none), as PNG requires.
            raw.write(0);
            raw.write(pixels, y * w, w);
        }
        // Raw scanlines are at most 173 × 161 = 27853 bytes, so one deflate call into the
        // 65536-byte buffer holds the whole stream.
        Deflater d = new Deflater(9);
        d.setInput(raw.toByteArray());
        d.finish();
        byte[] buf = new byte[65536];
        int len = d.deflate(buf);
        byte[] z = new byte[len];
        System.arraycopy(buf, 0, z, 0, len);
        chunk(data, "IDAT", z);
        chunk(data, "IEND", new byte[0]);
        List<byte[]> plte = new ArrayList<>();
        for (int[] colors : palettes) {
            Bytes c = new Bytes();
            for (int rgb : colors) {
                // u8 keeps the low byte of each shift, giving red, green, blue in order.
                c.u8(rgb >> 16).u8(rgb >> 8).u8(rgb);
            }
            Bytes p = new Bytes();
            chunk(p, "PLTE", c.toByteArray());
            plte.add(p.toByteArray());
        }
        Bytes e = new Bytes();
        byte[] hb = header.toByteArray(), db = data.toByteArray();
        // Layout: u16 header length, u16 data length, u16 length of the first PLTE chunk, header,
        // data, u16 palette count, then each PLTE chunk. Every u16 length caps a part at 65535
        // bytes.
        e.u16(hb.length).u16(db.length).u16(plte.get(0).length).raw(hb).raw(db).u16(plte.size());
        for (byte[] p : plte) {
            e.raw(p);
        }
        return e.toByteArray();
    }

    static void chunk(Bytes b, String type, byte[] data) {
        // A PNG chunk: big-endian length, type, data, then CRC-32 over type and data.
        b.be32(data.length);
        byte[] t = type.getBytes();
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        b.raw(t).raw(data).be32((int) crc.getValue());
    }

    // Four palettes of eight colours; index 0 is transparent.
    static int[][] palettes(int seed) {
        int[][] base = {{0xE04040, 0x40A0E0, 0x60C060, 0xE0C040}, {0x4060E0, 0xE08040, 0xA060C0, 0x40C0C0},
                {0x808080, 0xA0A0A0, 0x606060, 0xC0C0C0}, {0xC02060, 0x20C060, 0x6020C0, 0xC0C020}};
        int[][] p = new int[4][8];
        for (int i = 0; i < 4; i++) {
            // Indices 1 and 2 are white and black in every palette, and 7 is yellow.
            p[i][0] = 0;
            p[i][1] = 0xFFFFFF;
            p[i][2] = 0x000000;
            for (int k = 0; k < 4; k++) {
                // Indices 3-6 rotate the base colours by seed. Seed 1 in palette 0 gives 0x40A0E0,
                // 0x60C060, 0xE0C040, 0xE04040.
                p[i][3 + k] = base[i][(k + seed) % 4];
            }
            p[i][7] = 0xFFFF60;
        }
        return p;
    }

    // A 64x64 sheet of four 32x32 solid blocks (indices 3-6) with a black border round each.
    static List<byte[]> sprites() throws Exception {
        List<byte[]> list = new ArrayList<>();
        // 44 entries, each using palettes(e), so colours repeat every four entries.
        for (int e = 0; e < 44; e++) {
            if (e == FONT_ENTRY) {
                list.add(fontSheet());
                continue;
            }
            byte[] px = new byte[64 * 64];
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    boolean edge = x % 32 == 0 || x % 32 == 31 || y % 32 == 0 || y % 32 == 31;
                    // The border is pixel 0 and 31 of each block. Inside, x = 40, y = 10 gives 3 +
                    // 1 + 0 = 4, and x = 40, y = 40 gives 3 + 1 + 2 = 6.
                    px[y * 64 + x] = (byte) (edge ? 2 : 3 + x / 32 + 2 * (y / 32));
                }
            }
            list.add(image(64, 64, px, palettes(e)));
        }
        return list;
    }

    static byte[] fontSheet() throws Exception {
        // 16 columns of the widest cell (7) by 3 fonts × 6 rows of the tallest cell (11). 94
        // glyphs need 6 rows of 16, and the fonts actually use 54 + 66 + 54 = 174 of the 198 rows.
        int w = 16 * 7, h = 3 * 6 * 11;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int top = 0;
        for (int f = 0; f < 3; f++) {
            g.setFont(new Font(Font.MONOSPACED, f == 1 ? Font.BOLD : Font.PLAIN, FONT_SIZE[f]));
            for (int i = 0; i < GLYPHS; i++) {
                int x = (i % 16) * FONT_W[f], y = top + (i / 16) * FONT_H[f];
                // The clip keeps each glyph inside its own cell.
                g.setClip(x, y, FONT_W[f], FONT_H[f]);
                // The baseline sits 2 pixels above the cell's bottom.
                g.drawString(String.valueOf((char) (33 + i)), x, y + FONT_H[f] - 2);
            }
            // basicAnims steps its font regions by the same 6 × FONT_H, so the two must change
            // together.
            top += 6 * FONT_H[f];
        }
        byte[] px = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // A pixel whose blue channel exceeds 100 becomes index 1; all others become the
                // transparent index 0.
                px[y * w + x] = (byte) ((img.getRGB(x, y) & 0xFF) > 100 ? 1 : 0);
            }
        }
        // Four two-colour palettes, so a font's colour is picked by palette alone.
        int[][] p = {{0, 0xFFFFFF}, {0, 0xFFE040}, {0, 0xA0A0A0}, {0, 0xFF6060}};
        return image(w, h, px, p);
    }

    // 160x173 backdrop: sky, a row of blocks and the floor.
    static List<byte[]> tilesets() throws Exception {
        List<byte[]> list = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            byte[] px = new byte[160 * 173];
            for (int y = 0; y < 173; y++) {
                for (int x = 0; x < 160; x++) {
                    // Rows 0-109 use index 3 and rows 140-172 use index 6. Rows 110-139 alternate
                    // 20-pixel columns of 4 and 5, shifted by t; at t = 0, x = 25 gives 25 / 20 =
                    // 1, so 5.
                    int c = y < 110 ? 3 : y < 140 ? ((x / 20 + t) % 2 == 0 ? 4 : 5) : 6;
                    px[y * 160 + x] = (byte) c;
                }
            }
            list.add(image(160, 173, px, palettes(t)));
        }
        return list;
    }

    // ---- fonts and text ----

    static List<byte[]> fonts() {
        List<byte[]> list = new ArrayList<>();
        for (int f = 0; f < 3; f++) {
            Bytes b = new Bytes();
            // FONT_H + 1 is 10 for font 0, the line height the wrap tests use; 126 is the last
            // code drawn.
            b.u16(GLYPHS).u16(126).u16(1).u16(FONT_H[f] + 1).u16(FONT_W[f]);
            for (int i = 0; i < GLYPHS; i++) {
                // Codes 33 onward in order, so frame i of a font's sequence is character 33 + i.
                b.u16(33 + i);
            }
            list.add(b.toByteArray());
        }
        return list;
    }

    static List<byte[]> texts() {
        String[] t = new String[195];
        for (int i = 0; i < t.length; i++) {
            // Every index gets a label of its own, so entries not set below still show which text
            // is read.
            t[i] = "T" + i;
        }
        System.arraycopy(MENU, 0, t, 0, 7);
        t[7] = " ";
        t[8] = " ";
        t[9] = "High scores";
        t[19] = "Back";
        t[85] = "Select";
        t[35] = "Select fighter";
        System.arraycopy(NAMES, 0, t, 36, 9);
        t[55] = "FINNA unlocked";
        t[56] = "GUSTO unlocked";
        t[57] = "FINNA and GUSTO unlocked";
        t[83] = "Pause";
        String[] names = {"ALPHA", "BRAVO", "CHARL", "DELTA", "ECHOS", "FOXTR", "GOLFS", "HOTEL", "INDIA", "JULIE"};
        for (int i = 0; i < 10; i++) {
            t[121 + i] = names[i];
            // Rows 131-140 hold 010000 down to 001000; rows 141-150 cycle through 0, 1, 2.
            t[131 + i] = String.format("%06d", 10000 - 1000 * i);
            t[141 + i] = String.valueOf(i % 3);
        }
        String[] options = {"Options", "Sound", "Music", "Hard", "Main menu", "Exit", "On", "Off"};
        System.arraycopy(options, 0, t, 151, options.length);
        t[161] = "Fighter";
        String[] training = {"Choice", "Level", "C0", "C1", "C2", "C3", "L0", "L1", "L2", "L3", "L4",
                "L5", "L6", "L7", "L8", "L9"};
        System.arraycopy(training, 0, t, 165, training.length);
        String[] tutorial = {"Press fire to punch", "Press 1 to kick", "Press 0 then fire",
                "Press 3 for a strong move", "Press 0 then 1 for a super move", "Hold down to guard",
                "Hit your opponent", "Hit your opponent again", "Bring his life to half"};
        // Texts 181-185 are the five part one steps and 186-189 the four of part two, matching the
        // tutorialStepCount of 4 that TutorialTest sees.
        System.arraycopy(tutorial, 0, t, 181, tutorial.length);
        t[194] = "Training";
        List<byte[]> list = new ArrayList<>();
        for (String s : t) {
            list.add(s.getBytes());
        }
        return list;
    }

    // ---- animation banks ----

    static class Bank {
        /**
         * Three byte tables with their item counts; slice and sequence lengths are kept per item
         * and written as single bytes by bytes().
         */
        Bytes modules = new Bytes(), entries = new Bytes(), items = new Bytes();
        int moduleCount, entryCount, itemCount;
        List<Integer> slices = new ArrayList<>(), sequences = new ArrayList<>();

        int module(int kind, int x, int y, int w, int h) {
            // Six bytes per module: kind, x, y, w, h and 255; the index returned is the module's
            // number.
            modules.u8(kind).u8(x).u8(y).u8(w).u8(h).u8(255);
            return moduleCount++;
        }

        // A slice: pairs of (module, dx, dy).
        int slice(int... parts) {
            for (int i = 0; i < parts.length; i += 3) {
                // Negative offsets such as -12 are stored as the byte 244.
                entries.u16(parts[i]).u8(parts[i + 1]).u8(parts[i + 2]);
                entryCount++;
            }
            // Stored later as u8, so a slice holds at most 255 parts.
            slices.add(parts.length / 3);
            return slices.size() - 1;
        }

        // A sequence of (slice, duration) pairs; loopTo >= 0 adds a jump back to that frame.
        void sequence(int loopTo, int... frames) {
            for (int i = 0; i < frames.length; i += 2) {
                // Five bytes per frame: u16 slice, duration, two zeros.
                items.u16(frames[i]).u8(frames[i + 1]).u8(0).u8(0);
            }
            int n = frames.length / 2;
            if (loopTo >= 0) {
                // 0x1FFF stands in place of a slice index, with the frame to jump to in the next
                // byte; it counts as one item.
                items.u16(0x1FFF).u8(loopTo).u8(0).u8(0);
                n++;
            }
            itemCount += n;
            sequences.add(n);
        }

        byte[] bytes() {
            Bytes b = new Bytes();
            b.u16(moduleCount).raw(modules.toByteArray()).u16(entryCount).raw(entries.toByteArray());
            b.u16(slices.size());
            for (int s : slices) {
                b.u8(s);
            }
            b.u16(itemCount).raw(items.toByteArray()).u16(sequences.size());
            for (int s : sequences) {
                b.u8(s);
            }
            // A closing zero byte after the sequence lengths.
            b.u8(0);
            return b.toByteArray();
        }
    }

    /**
     * IMG is ORed with a sprite entry number to cut a module from that image; RECT and ATTACK are
     * the box kinds.
     */
    static final int IMG = 0x80, RECT = 2, ATTACK = 3;

    static List<byte[]> basicAnims() {
        List<byte[]> list = new ArrayList<>();
        // bank 0: fonts, sequence = font, frame = glyph
        Bank fonts = new Bank();
        int top = 0;
        for (int f = 0; f < 3; f++) {
            // Durations are left at 0, so only the even slots are filled.
            int[] frames = new int[GLYPHS * 2];
            for (int i = 0; i < GLYPHS; i++) {
                // Cut from the same cells fontSheet draws into, so both must keep the same sizes
                // and order.
                int m = fonts.module(IMG | FONT_ENTRY, (i % 16) * FONT_W[f], top + (i / 16) * FONT_H[f], FONT_W[f], FONT_H[f]);
                frames[2 * i] = fonts.slice(m, 0, 0);
            }
            fonts.sequence(-1, frames);
            top += 6 * FONT_H[f];
        }
        list.add(fonts.bytes());
        // bank 1: objects and the menu icons
        Bank objects = new Bank();
        int[] block = new int[4];
        for (int k = 0; k < 4; k++) {
            // 16 × 16 from the middle of each 32 × 32 block: (8,8), (40,8), (8,40), (40,40).
            block[k] = objects.module(IMG | UI_ENTRY, 32 * (k % 2) + 8, 32 * (k / 2) + 8, 16, 16);
        }
        int rect = objects.module(RECT, 0, 0, 16, 16), attack = objects.module(ATTACK, 0x8F, 0x0F, 16, 16);
        int[] s = new int[4];
        for (int k = 0; k < 4; k++) {
            // Image, hurt box and attack box share the anchor -8, -16, which puts the 16 × 16
            // square centred above the origin.
            s[k] = objects.slice(block[k], -8, -16, rect, -8, -16, attack, -8, -16);
        }
        int icon = objects.slice(block[0], -8, -22);
        objects.sequence(-1, s[0], 2, s[1], 2, s[2], 2, s[3], 2);
        objects.sequence(-1, s[2], 0);
        // loopTo 0 makes these sequences repeat from their first frame.
        objects.sequence(0, s[0], 4, s[1], 4);
        objects.sequence(0, icon, 6, s[3], 6);
        objects.sequence(-1, s[3], 2, s[2], 2, s[1], 2);
        objects.sequence(0, s[1], 3, s[3], 3);
        list.add(objects.bytes());
        // bank 2: the panel tile of the pause menus
        Bank panel = new Bank();
        // An 8 × 8 tile starting at (1,1), inside the one-pixel black border.
        int tileSlice = panel.slice(panel.module(IMG | UI_ENTRY, 1, 1, 8, 8), 0, 0);
        for (int k = 0; k < 8; k++) {
            panel.sequence(-1, tileSlice, 0);
        }
        list.add(panel.bytes());
        // bank 3: menus, select screen, soft keys
        Bank menus = new Bank();
        int arrow = menus.module(IMG | UI_ENTRY, 40, 40, 8, 8);
        int small = menus.module(IMG | UI_ENTRY, 8, 8, 16, 16);
        int big = menus.module(IMG | UI_ENTRY, 36, 4, 24, 28);
        int frameBox = menus.module(IMG | UI_ENTRY, 0, 0, 20, 2);
        int key = menus.module(IMG | UI_ENTRY, 40, 8, 12, 12);
        int[] arrows = {menus.slice(arrow, 0, 0), menus.slice(arrow, 2, 0)};
        // Sequences 0-5 are fillers, so the numbered ones start at 6.
        for (int k = 0; k < 6; k++) {
            menus.sequence(-1, arrows[0], 0);
        }
        menus.sequence(-1, arrows[0], 0, arrows[1], 0);                       // 6 list arrows
        menus.sequence(-1, menus.slice(frameBox, -88, -80), 0);               // 7 select strip
        int[] portraits = new int[18], faces = new int[16], marks = new int[16];
        for (int k = 0; k < 9; k++) {
            // Nine portrait frames, one per fighter, all the same slice.
            portraits[2 * k] = menus.slice(big, -84, -128);
        }
        menus.sequence(-1, portraits);                                        // 8 big portrait
        for (int k = 0; k < 8; k++) {
            // Faces and cursor marks sit 21 pixels apart, eight across.
            faces[2 * k] = menus.slice(small, -84 + 21 * k, 30);
            marks[2 * k] = menus.slice(frameBox, -86 + 21 * k, 48);
        }
        menus.sequence(-1, faces);                                            // 9 faces
        menus.sequence(-1, marks);                                            // 10 cursor
        menus.sequence(-1, marks);                                            // 11 second cursor
        menus.sequence(-1, marks);                                            // 12 computer cursor
        menus.sequence(-1, menus.slice(arrow, 25, 34), 0, menus.slice(arrow, 46, 34), 0);        // 13 unlocked
        // Sequences 14-17 are fillers before the soft keys at 18.
        for (int k = 14; k < 18; k++) {
            menus.sequence(-1, arrows[0], 0);
        }
        menus.sequence(-1, menus.slice(key, 0, 2), 0, menus.slice(key, 0, 2), 0);  // 18 soft keys
        list.add(menus.bytes());
        return list;
    }

    // Rows 0-18 are poses, 19-23 moves; each frame is the body, its hurt box and in the middle
    // frame of a move the arm with its attack box.
    static byte[] fighterBank(int row) {
        Bank b = new Bank();
        int body = b.module(IMG | row, 4, 4, 24, 44);
        int arm = b.module(IMG | row, 36, 40, 20, 8);
        int hurt = b.module(RECT, 0, 0, 24, 44);
        int hit = b.module(ATTACK, 0x8F, 0x0F, 20, 8);
        // The lower 24 × 24 of the block, used for the crouched guard pose.
        int crouch = b.module(IMG | row, 4, 36, 24, 24);
        int stand = b.slice(body, -12, -44, hurt, -12, -44);
        int guard = b.slice(crouch, -12, -24, hurt, -12, -44);
        for (int k = 0; k < 19; k++) {
            // Pose 5 is the only one drawn crouched; it keeps the full standing hurt box.
            b.sequence(-1, k == 5 ? guard : stand, 0);
        }
        for (int k = 0; k < 5; k++) {
            // Arm and attack box drop 4 pixels per move: move 0 at -36, move 4 at -20.
            int strike = b.slice(body, -12, -44, hurt, -12, -44, arm, 12, -36 + 4 * k, hit, 12, -36 + 4 * k);
            // The strike sits only in the middle frame, held 4 ticks between two 2-tick stands.
            b.sequence(-1, stand, 2, strike, 4, stand, 2);
        }
        return b.bytes();
    }

    // {sequence, command length, property length, 0}; then each row's command (keyToMask bit
    // numbers) and properties {action, damage, energy cost, object kind, object sequence}.
    static byte[] script() {
        // Each move's command bytes and its five property bytes, in the order of rows 19-23.
        int[][] commands = {{4}, {8}, {17, 4}, {10}, {17, 8}};
        int[][] props = {{1, 6, 0, 0, 0}, {2, 8, 0, 0, 0}, {3, 10, 25, 2, 5}, {4, 14, 50, 1, 2}, {4, 24, 100, 0, 0}};
        Bytes b = new Bytes();
        b.u16(24);
        // The 19 poses are rows with no command or properties, pointing at sequences 0-18.
        for (int k = 0; k < 19; k++) {
            b.u16(k).u16(0).u16(0).u16(0);
        }
        for (int k = 0; k < 5; k++) {
            // Rows 19-23 point at the move sequences; their data follows the table in the same
            // order.
            b.u16(19 + k).u16(commands[k].length).u16(5).u16(0);
        }
        for (int k = 0; k < 5; k++) {
            for (int c : commands[k]) {
                b.u8(c);
            }
            for (int p : props[k]) {
                b.u8(p);
            }
        }
        return b.toByteArray();
    }

    // ---- sound ----

    static byte[] wav(int period) {
        int n = 800;
        Bytes b = new Bytes();
        b.raw("RIFF".getBytes()).u32(36 + n).raw("WAVE".getBytes()).raw("fmt ".getBytes()).u32(16).u16(1).u16(1)
                .u32(8000).u32(8000).u16(1).u16(8).raw("data".getBytes()).u32(n);
        for (int i = 0; i < n; i++) {
            // Flips between 160 and 96 every period / 2 samples; period 40 gives 8000 / 40 = 200
            // Hz over the 0.1 s clip.
            b.u8((i / (period / 2)) % 2 == 0 ? 160 : 96);
        }
        return b.toByteArray();
    }

    static byte[] midi(int note) {
        Bytes track = new Bytes();
        for (int k = 0; k < 4; k++) {
            // Each note starts at delta 0 with velocity 80 and ends 0x60 = 96 ticks later, one
            // quarter note at 96 ticks per quarter.
            track.u8(0).u8(0x90).u8(note + 2 * k).u8(80).u8(0x60).u8(0x80).u8(note + 2 * k).u8(0);
        }
        // End-of-track meta event.
        track.u8(0).u8(0xFF).u8(0x2F).u8(0);
        byte[] t = track.toByteArray();
        Bytes b = new Bytes();
        // Format 0, one track, division 96.
        b.raw("MThd".getBytes()).be32(6).u8(0).u8(0).u8(0).u8(1).u8(0).u8(96);
        b.raw("MTrk".getBytes()).be32(t.length).raw(t);
        return b.toByteArray();
    }

    static class Bytes extends ByteArrayOutputStream {
        /**
         * Every write keeps only the low byte, so negative or too-large values wrap silently.
         */
        Bytes u8(int v) {
            write(v & 0xFF);
            return this;
        }

        /**
         * u16 and u32 are little-endian; be32 is the big-endian order PNG and MIDI need.
         */
        Bytes u16(int v) {
            return u8(v).u8(v >> 8);
        }

        Bytes u32(int v) {
            return u16(v).u16(v >> 16);
        }

        Bytes be32(int v) {
            return u8(v >> 24).u8(v >> 16).u8(v >> 8).u8(v);
        }

        Bytes raw(byte[] b) {
            write(b, 0, b.length);
            return this;
        }
    }
}
