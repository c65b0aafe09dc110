/*
 * Calls GameCanvas and AnimationData directly while Paused keeps the loop stopped. It checks how
 * pak entries, image palettes, animation tables, text widths and anchors, and key masks come out.
 * Tests that load a pak set pakName and call loadPak first, then put loadedPak and the other
 * statics they change back, so later tests see the loop's own state.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// Pak loading, images with their palettes, animation banks, text layout and key masks, called
// directly with the game loop stopped.
public class DataTest extends Paused {
	@Test
	public void pakEntriesAreSplitByTheirOffsetsAndTheLastStaysNull() {
		GameCanvas.pakName = "/TEXT.pak";
		assertTrue(GameCanvas.loadPak());
		// TEXT.pak holds 196 entries; entry 161 is a word and the last one is null.
		assertEquals(196, GameCanvas.loadedPak.length);
		assertEquals("Fighter", new String(GameCanvas.loadedPak[161]));
		assertNull(GameCanvas.loadedPak[195]);
		GameCanvas.pakName = "/MISSING.pak";
		// A failed load returns false and leaves loadedPak null rather than the previous pak.
		assertFalse(GameCanvas.loadPak());
		assertNull(GameCanvas.loadedPak);
	}

	@Test
	public void loadImageTakesThePaletteAskedForAndRecordsItsSlot() {
		// A copy of row 8 so that the finally block can put the slots back.
		int[] row = GameCanvas.imageSlots[8].clone();
		GameCanvas.pakName = "/SPRITE.pak";
		GameCanvas.loadPak();
		try {
			// After the pak come the entry, the imageSlots row, the palette and the flags. With
			// flags 3 only the asked palette's column is set, and column 1 keeps its value.
			assertEquals(1, canvas.loadImage("/SPRITE.pak", 39, 8, 0, 3));
			assertEquals(1, canvas.loadImage("/SPRITE.pak", 40, 8, 2, 3));
			assertEquals(39, GameCanvas.imageSlots[8][0]);
			assertEquals(40, GameCanvas.imageSlots[8][2]);
			assertEquals(row[1], GameCanvas.imageSlots[8][1]);
			// The two palettes give different colours at pixel (16, 16).
			assertNotEquals(pixel(GameCanvas.images[39]), pixel(GameCanvas.images[40]));
			// flags 1 alone points every palette of the entry at the slot
			assertEquals(1, canvas.loadImage("/SPRITE.pak", 40, 8, 1, 1));
			for (int p = 0; p < 4; p++) {
				assertEquals(40, GameCanvas.imageSlots[8][p]);
			}
			// four palettes: asking for a fifth fails and leaves the slot empty
			assertEquals(-1, canvas.loadImage("/SPRITE.pak", 40, 8, 5, 1));
			assertNull(GameCanvas.images[40]);
		} finally {
			GameCanvas.imageSlots[8] = row;
			GameCanvas.images[39] = null;
			GameCanvas.loadedPak = null;
		}
	}

	/**
	 * One pixel of the image at (16, 16), as ARGB.
	 */
	static int pixel(Image image) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, 16, 16, 1, 1);
		return rgb[0];
	}

	@Test
	public void animationBankLoadsItsTablesAndRejectsATruncatedOne() {
		GameCanvas.pakName = "/BASIC_ANIM.pak";
		GameCanvas.loadPak();
		AnimationData data = new AnimationData();
		assertTrue(data.loadFromBank("/BASIC_ANIM.pak", 3));
		assertEquals(3, data.animIndex);
		// Each offset table has one entry more than its count, and the last entry equals the total
		// item or entry count.
		assertEquals(19, data.sequenceCount);
		assertEquals(data.itemCount, data.sequenceOffsets[19]);
		assertEquals(data.entryCount, data.sliceOffsets[data.sliceCount]);
		AnimationPlayer player = new AnimationPlayer();
		player.anim = data;
		player.setSequence(18);
		player.jumpToFrame(1);
		assertEquals(12, player.frameWidth);
		byte[] whole = GameCanvas.loadedPak[3];
		// Cutting entry 3 to 20 bytes makes the load fail and leaves animIndex at -1.
		GameCanvas.loadedPak[3] = java.util.Arrays.copyOf(whole, 20);
		AnimationData cut = new AnimationData();
		assertFalse(cut.loadFromBank("/BASIC_ANIM.pak", 3));
		assertEquals(-1, cut.animIndex);
		GameCanvas.loadedPak = null;
	}

	@Test
	public void textWidthCountsGlyphsSpacesAndSkipsCodesPastTheTable() {
		// font 0: glyphs 6 wide, spacing 1, space 6
		assertEquals(13, GameCanvas.bytesWidth("AB".getBytes(), 0));
		// The widths fit 7 per glyph (6 plus spacing) and 6 per space, less one trailing spacing:
		// AB gives 7 + 7 - 1 = 13, A B gives 7 + 6 + 7 - 1 = 19, A with code 200 gives 7 - 1 = 6,
		// and empty gives 0 - 1 = -1.
		assertEquals(19, GameCanvas.bytesWidth("A B".getBytes(), 0));
		assertEquals(6, GameCanvas.bytesWidth(new byte[]{65, (byte) 200}, 0));
		assertEquals(-1, GameCanvas.bytesWidth(new byte[0], 0));
	}

	@Test
	public void anchorsPlaceEachLineByItsOwnWidth() {
		Image image = blank();
		// Anchor 8 is Graphics.RIGHT, and 1 | 0x20 is HCENTER | BOTTOM.
		Graphics saved = GameCanvas.graphics;
		GameCanvas.graphics = image.getGraphics();
		try {
			// right anchor: a line's width with its trailing spacing (14 for "AA") ends at x 50;
			// the second line "A" (7) is realigned
			GameCanvas.drawTextRange("AA\nA".getBytes(), 4, 0, 50, 20, 8);
			// The first line should start at 50 - 14 = 36 and the second at 50 - 7 = 43. The
			// bounds leave room for blank glyph columns, and the lines are looked for in rows 20
			// to 29 and 30 to 39.
			int[] first = litColumns(image, 20, 29), second = litColumns(image, 30, 39);
			assertTrue(first[0] >= 37 && first[0] < 40 && first[1] <= 49);
			assertTrue(second[0] >= 44 && second[0] < 47 && second[1] <= 49);
			// centre and bottom: "AA" centred on x 50, ending above y 20
			image = blank();
			GameCanvas.graphics = image.getGraphics();
			GameCanvas.drawTextRange("AA".getBytes(), 2, 0, 50, 20, 1 | 0x20);
			// Centred, AA starts at 50 - 14 / 2 = 43.
			int[] centred = litColumns(image, 10, 19);
			assertTrue(centred[0] >= 43 && centred[0] < 46 && centred[1] > 50 && centred[1] <= 55);
			assertEquals(-1, litColumns(image, 20, 40)[0]);
		} finally {
			GameCanvas.graphics = saved;
		}
	}

	static Image blank() {
		Image image = Image.createImage(100, 60);
		// The image is black, so any pixel with colour counts as lit.
		image.getGraphics().setColor(0);
		image.getGraphics().fillRect(0, 0, 100, 60);
		return image;
	}

	// The first and last column with a lit pixel between rows top and bottom, or -1.
	static int[] litColumns(Image image, int top, int bottom) {
		int[] rgb = new int[image.getWidth()];
		int first = -1, last = -1;
		for (int y = top; y <= bottom; y++) {
			image.getRGB(rgb, 0, rgb.length, 0, y, rgb.length, 1);
			for (int x = 0; x < rgb.length; x++) {
				// Alpha is masked off, so only the colour decides.
				if ((rgb[x] & 0xFFFFFF) != 0) {
					first = first == -1 ? x : Math.min(first, x);
					last = Math.max(last, x);
				}
			}
		}
		return new int[]{first, last};
	}

	@Test
	public void keysBecomeMasksHeldUntilReleasedAndTapsLastOneFrame() throws Exception {
		// updateKeys is private and static, so it is called by reflection with a null target, once
		// per simulated frame.
		Method updateKeys = GameCanvas.class.getDeclaredMethod("updateKeys");
		updateKeys.setAccessible(true);
		GameCanvas.resetKeys();
		// LEFT gives mask 4 and code 48 gives mask 131072; in the frame after, both show as held
		// and as pressed.
		canvas.keyPressed(-3);
		canvas.keyPressed(48);
		updateKeys.invoke(null);
		assertEquals(4 | 131072, GameCanvas.keysDown);
		assertEquals(4 | 131072, GameCanvas.pressedKeys());
		updateKeys.invoke(null);
		assertEquals(0, GameCanvas.pressedKeys());
		// Releasing code 3 clears the mask that code -3 set.
		canvas.keyReleased(3);
		updateKeys.invoke(null);
		assertEquals(131072, GameCanvas.keysDown);
		// pressed and released between two frames: seen once, then gone
		canvas.keyPressed(-5);
		canvas.keyReleased(-5);
		updateKeys.invoke(null);
		assertEquals(16, GameCanvas.keysTapped);
		assertTrue((GameCanvas.pressedKeys() & 16) != 0);
		updateKeys.invoke(null);
		assertEquals(131072, GameCanvas.keysDown);
		assertEquals(0, GameCanvas.keysTapped);
		// An unmapped code changes nothing.
		canvas.keyPressed(99);
		updateKeys.invoke(null);
		assertEquals(131072, GameCanvas.keysDown);
		GameCanvas.resetKeys();
	}
}
