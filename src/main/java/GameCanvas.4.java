import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	public static boolean started = false;

	// Per font: character code to glyph frame
	public static short[][] charMap;

	// Per font: [0] letter spacing, [1] line height, [2] space width
	public static short[][] fontMetrics;

	/**
	 * Indexed by fixed positions throughout, so entries must keep their order.
	 */
	public static byte[][] texts;
	public static int stage;

	public static boolean needsRedraw = false;

	public static Graphics graphics = null;

	public static int frames = 0;
	public static int menuTicks = 0;
	public static int menuAnimStep = 0;

	public static boolean dirty = false;
	public long lastPaintMillis = 0L;

	public static boolean active = true;
	public static int counter;
	public static String lastError = null;
	public static String customTitle;

	public static int gameState = 0;
	public static Sprite uiSprite = new Sprite();
	public static Sprite fontSprite = new Sprite();
	public static Sprite panelSprite = new Sprite();
	public static int[] currentSelection = new int[2];

	public static boolean bossMode = false;
	public static int mode = 0;

	public int choice = -1;
	public static int actionCount = 0;

	public int cursor = 0;
	public int cursorOffset = 0;
	public int scrollOffset = 0;
	public static boolean optionThreeOn = false;
	public static int pendingIndex = -1;
	public static int pendingSlot = -1;
	public static int[] trainingChoice = new int[2];

	// Bit flags: 1, 2 pending unlocks; 4, 8 unlocked; 0x10, 0x20, 0x40 progress marks
	public byte musicVolume2 = 3;
	public static int tileWidth = 0;
	public static int tileHeight = 0;
	public static int panelX = 0;
	public static int panelY = 0;
	public static int panelTiles = 0;
	public static int menuIndex = 0;

	public static boolean paused2 = false;
	public static boolean pendingFlag = false;
	public static byte[][] trainingOptions = {{0, 1, 2, 3, 4}, {0, 5}, {0, 6, 7}, {8, 9}};
	public static Sprite[] bottomIcons;
	public static int cameraX = 0;
	public static int animDelay = -20;
	public static boolean optionTwoOn = false;
	public static boolean optionOneOn = false;
	public static byte[] wrappedText;
	public static byte[] lineBuffer;
	public static int wrappedLength;
	public static long blinkTicks;
	public static int lockedMask;
	public int slot;
	public int otherSlot;
	public int trainingLevel;
	public int cycleSlot;

	public static byte currentState;
	public boolean centered;

	// Breaks text into lines no wider than maxWidth, writing the result to wrappedText
	public static final void wrapText(byte[] text, int font, int maxWidth, int maxHeight) {
		short[] glyphs = charMap[font];
		short[] metrics = fontMetrics[font];
		int lineStart = 0;
		int lineWidth = 0;
		int lines = 0;
		fontSprite.setAnimation(font);
		// Example: maxHeight 60 with line height 12 allows 5 lines.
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
						fontSprite.setFrame(glyphs[text[end] & 0xff]);
						wordWidth += fontSprite.width + metrics[0];
					}
				}
			}
			// Leading spaces are charged together with the following word, so they wrap along with
			// it.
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
					// Set to end - 1 so the loop's increment continues at end.
					pos = end - 1;
				}
			}
			if (wordWidth + spaceWidth + lineWidth > maxWidth || end == text.length || text[end] == 10) {
				if (bufferPos != 0) {
					// Copies up to the first zero byte, so lineBuffer must be zeroed after each
					// line, and a zero byte inside text ends the line early.
					for (int k = 0; lineBuffer[k] != 0; k++) {
						wrappedText[wrappedLength++] = lineBuffer[k];
					}
					// Clears 256 bytes, so lineBuffer must hold at least 256, and a line must stay
					// shorter than that to keep a terminating zero.
					for (int k = 0; k < 256; k++) {
						lineBuffer[k] = 0;
					}
					// On overflow, restart at wordStart - 1 so the loop's increment lands on the
					// word that did not fit, which then opens the next line.
					pos = wordWidth + spaceWidth + lineWidth > maxWidth ? wordStart - 1 : end;
					wordWidth = 0;
					spaceWidth = 0;
					bufferPos = 0;
				} else {
					// Nothing fitted yet on this line, so skip past the current word; a word wider
					// than maxWidth on its own is dropped, not split.
					pos = end;
				}
				// No newline after the last line, so wrappedText never ends with one.
				if (pos < text.length - 1) {
					wrappedText[wrappedLength++] = 10;
				}
				lineWidth = 0;
				// If maxHeight is below one line height, maxLines is 0 and never matches, because
				// lines is already 1 here; no line cap then applies.
				if (++lines == maxLines) {
					return;
				}
			}
		}
	}

	public static final int stringWidth(String s, int font) {
		return bytesWidth(s.getBytes(), font);
	}

	public static final int bytesWidth(byte[] text, int font) {
		int width = 0;
		int count = 0;
		short[] glyphs = charMap[font];
		short[] metrics = fontMetrics[font];
		for (int pos = 0; pos < text.length; pos++) {
			int ch;
			// Codes at or beyond the font's table are skipped and add no width.
			if ((ch = text[pos] & 0xff) < glyphs.length) {
				if (ch == 32) {
					width += metrics[2];
				} else {
					fontSprite.setAnimation(font);
					fontSprite.setFrame(charMap[font][ch]);
					width += fontSprite.width + metrics[0];
				}
			}
		}
		// Drops the spacing after the last glyph. Example: glyphs 5 and 6 wide with spacing 1 give
		// 5+1+6+1-1 = 12. Spaces add no spacing, and empty text gives -metrics[0].
		return width - metrics[0];
	}

	public static final void drawString(String s, int font, int x, int y, int anchor) {
		drawText(s.getBytes(), font, x, y, anchor);
	}

	public static final void drawText(byte[] text, int font, int x, int y, int anchor) {
		drawTextRange(text, text.length, font, x, y, anchor);
	}

	// Anchor bits follow Graphics: 8 right, 1 horizontal center, 0x20 bottom, 2 vertical center
	public static final void drawTextRange(byte[] text, int length, int font, int x, int y, int anchor) {
		short[] glyphs = charMap[font];
		short[] metrics;
		// Height starts at one line and grows per newline; three lines of height 12 give 36, which
		// the bottom anchor subtracts.
		int height = (metrics = fontMetrics[font])[1];
		int firstLineWidth = 0;
		int drawX = x;
		int drawY = y;
		fontSprite.setAnimation(font);
		// First pass measures only the first line, for horizontal alignment, and the total height.
		for (int pos = 0; pos < length; pos++) {
			int ch;
			// Newlines and spaces are honoured only when the font's table reaches their codes (10
			// and 32).
			if ((ch = text[pos] & 0xff) < glyphs.length) {
				if (ch == 10) {
					height += metrics[1];
				} else if (height == metrics[1]) {
					if (ch == 32) {
						firstLineWidth += metrics[2];
					} else {
						fontSprite.setFrame(glyphs[ch]);
						firstLineWidth += fontSprite.width + metrics[0];
					}
				}
			}
		}
		if ((anchor & 8) != 0) {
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
					// Each new line is measured up to the next newline and realigned with the same
					// anchor as the first.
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
									fontSprite.setFrame(glyphs[nextCh]);
									lineWidth += fontSprite.width + metrics[0];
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
					fontSprite.setFrame(glyphs[ch]);
					fontSprite.draw(drawX, drawY, false);
					drawX += fontSprite.width + metrics[0];
				}
			}
		}
	}

	public final void paintSelectScreen() {
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 220);
		graphics.setClip(0, 8, 176, 220);
		drawText(texts[35], 0, 88, 14, 3);
		graphics.setClip(0, 24, 176, 172);
		drawBackground(cameraX, animDelay);
		graphics.setColor(6425600);
		graphics.fillRect(0, 133, 176, 35);
		uiSprite.setAnimation(9);
		// slot and otherSlot serve as scratch fields; afterwards they hold leftovers from the last
		// loop, and other paint methods overwrite them too.
		slot = 0;
		while (slot < 8) {
			if (slot == 5 && (musicVolume2 & 1) != 0 || slot == 6 && (musicVolume2 & 2) != 0) {
				uiSprite.palette = 3;
			} else {
				uiSprite.palette = 0;
			}
			// In mode 1 locked slots take palette 2, except in state 9.
			if (mode == 1 && (lockedMask & 1 << slot) != 0 && currentState != 9) {
				uiSprite.palette = 2;
			}
			uiSprite.selectFrame(slot);
			uiSprite.draw(88, 8, false);
			slot++;
		}
		uiSprite.palette = 0;
		uiSprite.setAnimation(7);
		uiSprite.draw(88, 212, false);
		if (currentState == 9) {
			slot = cursor;
		} else {
			slot = currentSelection[0];
		}
		uiSprite.setAnimation(10);
		uiSprite.selectFrame(slot);
		blinkTicks += 1L;
		// Blinks two paints on, two off, only in state 9; in other states it is always drawn.
		if (blinkTicks % 4L < 2L || currentState != 9) {
			uiSprite.draw(88, 8, false);
		}
		if (mode == 4) {
			slot = 11;
		} else {
			slot = 12;
		}
		uiSprite.setAnimation(slot);
		if (currentState == 9) {
			slot = 0;
		} else {
			slot = cursor;
		}
		uiSprite.selectFrame(slot);
		if (blinkTicks % 4L < 2L || currentState != 10 || otherSlot > 1 || mode != 5 && mode != 1) {
			uiSprite.draw(88, 8, false);
		}
		if (active) {
			if ((musicVolume2 & 4) != 0) {
				uiSprite.setAnimation(13);
				uiSprite.selectFrame(0);
				uiSprite.draw(88, 8, false);
			}
			if ((musicVolume2 & 8) != 0) {
				uiSprite.setAnimation(13);
				uiSprite.selectFrame(1);
				uiSprite.draw(88, 8, false);
			}
		}
		if (cursor != 7) {
			cycleSlot = cursor;
		} else if (active) {
			// While the cursor is on entry 7, each paint advances cycleSlot through 0..6, skipping
			// 5 and 6 while their pending flags are set.
			cycleSlot = cycleSlot == 6 ? 0 : cycleSlot + 1;
			if (cycleSlot == 5 && (musicVolume2 & 1) != 0) {
				cycleSlot++;
			}
			if (cycleSlot == 6 && (musicVolume2 & 2) != 0) {
				cycleSlot = 0;
			}
			if (mode == 1 && lockedMask != 0) {
				slot = 0;
				// Bounded to 7 steps so the search ends even when every slot is locked or pending;
				// cycleSlot then stays where it stopped.
				while (slot < 7
						&& ((lockedMask & 1 << cycleSlot) != 0 && currentState != 9 || cycleSlot == 6 && (musicVolume2 & 2) != 0 || cycleSlot == 5 && (musicVolume2 & 1) != 0)) {
					cycleSlot = (cycleSlot + 1) % 7;
					slot++;
				}
			}
		}
		uiSprite.setAnimation(8);
		if (currentState == 9) {
			slot = cycleSlot;
		} else {
			slot = currentSelection[0];
		}
		uiSprite.selectFrame(slot);
		uiSprite.draw(88, 212, false);
		if (currentState == 9) {
			otherSlot = 0;
		} else {
			otherSlot = cycleSlot;
		}
		uiSprite.facingRight = false;
		uiSprite.selectFrame(otherSlot);
		uiSprite.draw(88, 212, false);
		uiSprite.facingRight = true;
		// Anchor 36 is left and bottom, 40 is right and bottom.
		drawString(new String(texts[36 + slot]).toUpperCase(), 0, 10, 124, 36);
		drawString(new String(texts[36 + otherSlot]).toUpperCase(), 0, 166, 124, 40);
		slot = 0;
		while (slot < 9) {
			// Icons sit at x = 12 + 19 * i: 12, 31, ... 164.
			otherSlot = 12 + slot * 19;
			bottomIcons[slot].draw(otherSlot, 212, false);
			slot++;
		}
		drawPointer(19, 85);
	}

	public final void paintTitleBackground() {
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 220);
		switch (currentState) {
			case 6:
				drawText(texts[161], 0, 88, 4, 17);
				break;
			case 7:
				drawString(customTitle, 0, 88, 4, 17);
				break;
			default:
				break;
		}
		graphics.setClip(0, 24, 176, 172);
		drawBackground(cameraX, animDelay);
		graphics.setClip(0, 8, 176, 220);
		slot = 0;
		while (slot < 9) {
			otherSlot = 12 + slot * 19;
			bottomIcons[slot].draw(otherSlot, 212, false);
			slot++;
		}
		graphics.setColor(0);
		graphics.fillRect(0, 204, 176, 24);
	}

	public final void paintListMenu() {
		paintTitleBackground();
		menuTicks++;
		for (int row = 0; row < 9; row++) {
			// Shows nine entries starting at texts[cursor], so texts needs at least cursor + 9
			// entries; cursorOffset picks the highlighted row.
			int textIndex = 0 + cursor + row;
			int width = bytesWidth(texts[textIndex], 1);
			if (row == cursorOffset) {
				uiSprite.setAnimation(6);
				// Frame 0 for two of every five frames, frame 1 for the other three.
				uiSprite.selectFrame(frames % 5 < 2 ? 0 : 1);
				uiSprite.facingRight = true;
				uiSprite.draw((176 - width - 50) / 2, 33 + row * 19 - 6, false);
				uiSprite.facingRight = false;
				uiSprite.selectFrame(frames % 5 < 2 ? 0 : 1);
				uiSprite.draw((176 + width + 54) / 2, 33 + row * 19 - 6, false);
				uiSprite.facingRight = true;
			}
			drawText(texts[textIndex], 1, 88, 33 + row * 19, 3);
		}
	}

	public final void paintOptionsMenu() {
		paintPlayfield();
		// Negative steps count as 0. Panel side in tiles: step 0 gives 18, 1 gives 10, 2 gives 6,
		// 3 gives 4.
		panelTiles = (2 << 3 - (menuAnimStep < 0 ? 0 : menuAnimStep)) + 2;
		panelSprite.setAnimation(7);
		panelSprite.setFrame(0);
		tileWidth = panelSprite.width;
		tileHeight = panelSprite.height;
		panelX = (176 - panelTiles * tileWidth) / 2;
		panelY = (164 - panelTiles * tileHeight) / 2 + 29 + 8;
		graphics.setClip(0, 0, 176, 220);
		for (int row = 0; row < panelTiles; row++) {
			for (int col = 0; col < panelTiles; col++) {
				panelSprite.draw(panelX + col * tileWidth, panelY + row * tileHeight, false);
			}
		}
		// Labels appear only once the panel has reached full size.
		if (menuAnimStep <= 0) {
			drawText(texts[151], 1, 44, 61, 20);
			drawText(texts[152], 1, 44, 80, 20);
			drawText(texts[optionOneOn ? 157 : 158], 1, 121, 80, 20);
			drawText(texts[153], 1, 44, 99, 20);
			drawText(texts[optionTwoOn ? 157 : 158], 1, 121, 99, 20);
			drawText(texts[154], 1, 44, 118, 20);
			drawText(texts[optionThreeOn ? 157 : 158], 1, 121, 118, 20);
			drawText(texts[155], 1, 44, 137, 20);
			drawText(texts[156], 1, 44, 156, 20);
			graphics.setColor(16777215);
			graphics.drawRect(panelX, panelY, panelTiles * tileWidth + 1, panelTiles * tileHeight + 1);
			drawArrow(24, 69 + menuIndex * 19);
			if (menuIndex <= 3 && menuIndex >= 1) {
				graphics.setColor(16777215);
				centered = true;
				// The arrow shifts 2 pixels on alternate animation frames.
				drawArrow(118 - 2 * (frames % 5 < 2 ? 0 : 1), 69 + menuIndex * 19);
				centered = false;
				int valueWidth = 0;
				switch (menuIndex) {
					case 1:
						// valueWidth first holds a text index, then the measured width; if
						// measuring throws, it keeps the index.
						valueWidth = optionOneOn ? 157 : 158;
						break;
					case 2:
						valueWidth = optionTwoOn ? 157 : 158;
						break;
					case 3:
						valueWidth = optionThreeOn ? 157 : 158;
						break;
					default:
						break;
				}
				try {
					valueWidth = bytesWidth(texts[valueWidth], 1);
				} catch (Exception ex) {
					System.out.println(new StringBuffer()
							.append("Exception found using stringWidth when drawing ingame menu : ").append(ex)
							.toString());
				}
				graphics.setColor(16777215);
				drawArrow(124 + valueWidth + 2 * (frames % 5 < 2 ? 0 : 1), 69 + menuIndex * 19);
			}
			drawSoftKeys(true, true);
		}
	}

	public final void paintTrainingMenu() {
		paintPlayfield();
		panelTiles = (2 << 3 - (menuAnimStep < 0 ? 0 : menuAnimStep)) + 2;
		panelSprite.setAnimation(7);
		panelSprite.setFrame(0);
		tileWidth = panelSprite.width;
		tileHeight = panelSprite.height;
		panelX = (176 - panelTiles * tileWidth) / 2;
		// This panel is two tile rows shorter than it is wide.
		panelY = (172 - (panelTiles - 2) * tileHeight) / 2 + 29 + 3;
		for (int row = 0; row < panelTiles - 2; row++) {
			for (int col = 0; col < panelTiles; col++) {
				panelSprite.draw(panelX + col * tileWidth, panelY + row * tileHeight, false);
			}
		}
		if (menuAnimStep <= 0) {
			drawText(texts[194], 1, 88, (panelY - 3 + 29 + 8) / 2, 3);
			drawText(texts[151], 1, 29, 69, 20);
			slot = trainingChoice[0];
			otherSlot = trainingChoice[1];
			// trainingChoice[1] must be within the row chosen by trainingChoice[0]; rows hold 5,
			// 2, 3 and 2 levels.
			trainingLevel = trainingOptions[slot][otherSlot];
			drawText(texts[165], 1, 29, 88, 20);
			drawText(texts[167 + slot], 1, 147, 88, 24);
			drawText(texts[166], 1, 29, 107, 20);
			drawText(texts[171 + trainingLevel], 1, 147, 107, 24);
			drawText(texts[155], 1, 29, 126, 20);
			drawText(texts[156], 1, 29, 145, 20);
			graphics.setColor(16777215);
			graphics.drawRect(panelX, panelY, panelTiles * tileWidth + 1, (panelTiles - 2) * tileHeight + 1);
			drawArrow(20, 77 + menuIndex * 19);
			if (menuIndex <= 2 && menuIndex >= 1) {
				int valueWidth = 0;
				switch (menuIndex) {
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
					valueWidth = bytesWidth(texts[valueWidth], 1);
				} catch (Exception ex) {
					System.out.println(new StringBuffer()
							.append("Exception found using stringWidth when drawing training menu : ").append(ex)
							.toString());
				}
				graphics.setColor(16777215);
				centered = true;
				drawArrow(144 - valueWidth - 2 * (frames % 5 < 2 ? 0 : 1), 77 + menuIndex * 19);
				centered = false;
				graphics.setColor(16777215);
				drawArrow(152 + 2 * (frames % 5 < 2 ? 0 : 1), 77 + menuIndex * 19);
			}
			drawSoftKeys(true, true);
		}
	}

	// Turns pending unlock flags into unlocked ones for the current choice; returns the text index or -1
	public final byte resolveUnlock() {
		int unlocked = -1;
		if (choice == 0) {
			if ((musicVolume2 & 1) != 0) {
				unlocked = 55;
			}
			// choice 0 sets 0x40, which choice 1 later reads to pick between unlock 56 and 55.
			musicVolume2 |= 0x40;
		} else if (choice == 1) {
			if ((musicVolume2 & 0x40) != 0) {
				if ((musicVolume2 & 2) != 0) {
					unlocked = 56;
				}
			} else if ((musicVolume2 & 1) != 0) {
				unlocked = 55;
			}
			musicVolume2 |= 0x20;
		} else if (choice == 2) {
			if ((musicVolume2 & 1) != 0 && (musicVolume2 & 2) != 0) {
				unlocked = 57;
			} else if ((musicVolume2 & 1) != 0) {
				unlocked = 55;
			} else if ((musicVolume2 & 2) != 0) {
				unlocked = 56;
			}
			musicVolume2 &= ~0x10;
		}
		// Each unlock clears its pending bit (1 or 2) and sets the matching unlocked bit (4 or 8);
		// 57 does both.
		if (unlocked == 57) {
			musicVolume2 &= ~1;
			musicVolume2 |= 4;
			musicVolume2 &= ~2;
			musicVolume2 |= 8;
		} else if (unlocked == 55) {
			musicVolume2 &= ~1;
			musicVolume2 |= 4;
		} else if (unlocked == 56) {
			musicVolume2 &= ~2;
			musicVolume2 |= 8;
		}
		// Saved even when nothing unlocked or choice is outside 0 to 2.
		saveSettings();
		return (byte) unlocked;
	}

	public final void resetInput() {
		bossMode = false;
		paused2 = false;
		actionCount = 0;
		pendingSlot = -1;
		pendingIndex = -1;
		pendingFlag = false;
		// With choice at -1, resolveUnlock changes no flags and returns -1.
		choice = -1;
	}
}
