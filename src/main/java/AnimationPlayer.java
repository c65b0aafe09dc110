/**
 * Plays one sequence of an AnimationData. setSequence picks the sequence's item range, and
 * loadFrame resolves the current item into a slice's entry range and a duration. Each drawFrame
 * call walks those entries, drawing image modules through GameCanvas.graphics and collecting
 * kind-2 and kind-3 modules as centre/half-size boxes, the latter with a type code. drawFrame also
 * advances time: once frameTicks passes half of frameDuration it steps to the next item, and past
 * the sequence end it stays on the last item and sets finished. anim must be set and setSequence
 * called before any drawing.
 */
public final class AnimationPlayer {
    public AnimationData anim = null;

    /**
     * Set by drawFrame when frames run past frameEnd; only setSequence clears it.
     */
    public boolean finished = false;
    /**
     * Lets frames advance even while GameCanvas.currentScreen is non-null.
     */
    public boolean autoRepeat = false;
    /**
     * When false, the item's horizontal flip bit is inverted, the last drawRegion argument is 24
     * instead of 20, and box centres go left of drawX instead of right.
     */
    public boolean mirrored = true;

    public int paletteIndex = 0;
    public int imageId;
    public int frameWidth;
    public int frameHeight;
    public int drawX;
    public int drawY;
    public int halfWidth;
    public int halfHeight;
    public int drawLayer;

    public int prevFrame = 0;
    /**
     * Number of valid slots in the rect and attack arrays, refilled from index 0 on every
     * drawFrame.
     */
    public short rectCount = 0;
    public short attackCount = 0;
    public short[] rectX = new short[3];
    public short[] rectY = new short[3];
    public short[] rectW = new short[3];
    public short[] rectH = new short[3];
    public short[] attackX = new short[3];
    public short[] attackY = new short[3];
    public short[] attackW = new short[3];
    public short[] attackH = new short[3];
    public short[] attackType = new short[3];

    /**
     * Module ids (byte 5 of a module record) left out of drawing and box collection; -1 matches
     * nothing, since the compared byte is 0 to 255.
     */
    public int[] skipIds = new int[2];

    public int sequenceIndex;
    public int loopCount;
    public int frameIndex;
    /**
     * Exclusive end of the sequence's item range, which is the next sequence's first item.
     */
    public int frameEnd;
    public int entryStart;
    public int entryEnd;
    public int moduleIndex;
    public int sliceIndex;
    public int entryIndex;
    /**
     * Counts drawFrame calls that reached the timing step since the last loadFrame.
     */
    public int frameTicks;
    public int frameDuration;
    public int flags;
    public int transform;

    /**
     * skipIds start at -1 so that no module is skipped.
     */
    public AnimationPlayer() {
        skipIds[0] = -1;
        skipIds[1] = -1;
    }

    /**
     * x and y are the anchor position. applyOffset subtracts the scroll only from image modules,
     * so the stored boxes stay in unscrolled coordinates.
     */
    public final void drawFrame(int x, int y, boolean applyOffset) {
        prevFrame = frameIndex;
        rectCount = 0;
        attackCount = 0;

        entryIndex = entryStart;
        while (entryIndex < entryEnd) {
            // Entry record bytes 0 and 1 are little-endian: the low 13 bits are the module index
            // and the top 3 bits of byte 1 are transform bits. Bytes 2 and 3 are signed x/y
            // offsets.
            moduleIndex = (anim.entryData[entryIndex * 4] & 0xFF |
                       (anim.entryData[entryIndex * 4 + 1] & 0xFF) << 8) & 0x1FFF;
            drawX = 0;

            if ((anim.moduleData[moduleIndex * 6 + 5] & 0xFF) == skipIds[0] ||
                (anim.moduleData[moduleIndex * 6 + 5] & 0xFF) == skipIds[1]) {
                entryIndex++;
                continue;
            }

            // The top 3 bits of item byte 1 sit above the 13-bit slice index and hold the frame's
            // flip flags.
            flags = (anim.itemData[frameIndex * 5 + 1] & 0xFF) >> 5;
            transform = (anim.entryData[entryIndex * 4 + 1] & 0xFF) >> 5;
            // Both offsets are signed bytes: an item x of 10 plus an entry x of -4 gives drawX 6
            // before flips.
            drawX = anim.itemData[frameIndex * 5 + 3] + anim.entryData[entryIndex * 4 + 2];
            drawY = anim.itemData[frameIndex * 5 + 4] + anim.entryData[entryIndex * 4 + 3];

            if (!mirrored) {
                if ((flags & 1) == 0) {
                    flags |= 1;
                } else {
                    flags &= ~1;
                }
            }

            // A vertical flip mirrors the offset around the anchor and toggles the entry's
            // vertical transform bit, so two flips cancel.
            if ((flags & 2) != 0) {
                drawY *= -1;
                if ((transform & 2) != 0) {
                    transform &= ~2;
                } else {
                    transform |= 2;
                }
            }

            // The horizontal flip works the same way: drawX is negated and transform bit 1 is
            // toggled.
            if ((flags & 1) != 0) {
                drawX *= -1;
                if ((transform & 1) != 0) {
                    transform &= ~1;
                } else {
                    transform |= 1;
                }
            }

            drawX += x;
            drawY += y;

            // High bit set: image module; otherwise a collision/attack box
            if ((anim.moduleData[moduleIndex * 6] & 0xFF & 0x80) != 0) {
                // The low 7 bits select a row of imageSlots, and paletteIndex selects the column.
                drawLayer = anim.moduleData[moduleIndex * 6] & 0xFF & 127;
                // Id 0 is only logged; the draw still happens if images[0] exists.
                imageId = GameCanvas.imageSlots[drawLayer][paletteIndex];
                if (imageId == 0) {
                    System.out.println(new StringBuffer().append("module image : ").append(drawLayer).append(" palette : ").append(paletteIndex).toString());
                }

                if (mirrored) {
                    drawLayer = 20;
                } else {
                    drawLayer = 24;
                }

                // Subtracting the scroll turns world coordinates into screen coordinates.
                if (applyOffset) {
                    drawX -= GameCanvas.scrollX;
                    drawY -= GameCanvas.scrollY;
                }

                if (GameCanvas.images[imageId] != null) {
                    // With transform bit 4 set and mirrored false, drawX shifts by width minus
                    // height: a module 16 wide and 8 high moves 8 to the right.
                    if (!mirrored && (transform & 4) != 0) {
                        drawX += (anim.moduleData[moduleIndex * 6 + 3] & 0xFF) -
                                (anim.moduleData[moduleIndex * 6 + 4] & 0xFF);
                    }
                    // Module bytes 1 to 4 are the source x, y, width and height within the image.
                    GameCanvas.graphics.drawRegion(GameCanvas.images[imageId],
                            anim.moduleData[moduleIndex * 6 + 1] & 0xFF,
                            anim.moduleData[moduleIndex * 6 + 2] & 0xFF,
                            anim.moduleData[moduleIndex * 6 + 3] & 0xFF,
                            anim.moduleData[moduleIndex * 6 + 4] & 0xFF,
                            GameCanvas.spriteTransforms[transform], drawX, drawY, drawLayer);
                }
            } else {
                // Kind 2 fills the rect arrays and kind 3 the attack arrays; any other kind adds
                // nothing.
                imageId = anim.moduleData[moduleIndex * 6] & 0xFF & 127;
                if (imageId == 2) {
                    // Boxes are stored as a centre plus half-sizes: a 20x10 module at drawX 100
                    // with mirrored true gives rectX 110, rectY drawY+5, rectW 10, rectH 5.
                    halfWidth = (anim.moduleData[moduleIndex * 6 + 3] & 0xFF) / 2;
                    halfHeight = (anim.moduleData[moduleIndex * 6 + 4] & 0xFF) / 2;
                    if (mirrored) {
                        rectX[rectCount] = (short) (drawX + halfWidth);
                    } else {
                        rectX[rectCount] = (short) (drawX - halfWidth);
                    }
                    rectY[rectCount] = (short) (drawY + halfHeight);
                    rectW[rectCount] = (short) halfWidth;
                    rectH[rectCount] = (short) halfHeight;
                    rectCount++;
                } else if (imageId == 3) {
                    halfWidth = (anim.moduleData[moduleIndex * 6 + 3] & 0xFF) / 2;
                    halfHeight = (anim.moduleData[moduleIndex * 6 + 4] & 0xFF) / 2;
                    if (mirrored) {
                        attackX[attackCount] = (short) (drawX + halfWidth);
                    } else {
                        attackX[attackCount] = (short) (drawX - halfWidth);
                    }
                    attackY[attackCount] = (short) (drawY + halfHeight);
                    attackW[attackCount] = (short) halfWidth;
                    attackH[attackCount] = (short) halfHeight;

                    // Map the 12-bit code stored in the module to a box type
                    drawLayer = (anim.moduleData[moduleIndex * 6 + 1] & 0xFF) |
                               ((anim.moduleData[moduleIndex * 6 + 2] & 15) & 0xFF) << 8;
                    // Codes not in this list are stored in attackType unchanged.
                    if (drawLayer == 3983) {
                        drawLayer = 1;
                    } else if (drawLayer == 3855) {
                        drawLayer = 2;
                    } else if (drawLayer == 2056) {
                        drawLayer = 3;
                    } else if (drawLayer == 1028) {
                        drawLayer = 4;
                    } else if (drawLayer == 4095) {
                        drawLayer = 33;
                    } else if (drawLayer == 3276) {
                        drawLayer = 34;
                    } else if (drawLayer == 2184) {
                        drawLayer = 35;
                    } else if (drawLayer == 1092) {
                        drawLayer = 36;
                    }

                    attackType[attackCount] = (short) drawLayer;
                    attackCount++;
                }
            }

            entryIndex++;
        }

        // Time advances only when no screen is shown or autoRepeat is set, and currentState is
        // none of the four listed values; otherwise the same frame is redrawn.
        if ((GameCanvas.currentScreen == null || autoRepeat) &&
            GameCanvas.currentState != 50 && GameCanvas.currentState != 2 &&
            GameCanvas.currentState != 3 && GameCanvas.currentState != 64) {

            frameTicks++;
            // A duration of -1, stored as 0 in the data, holds the frame indefinitely, while
            // frameTicks keeps counting.
            if (frameDuration == -1) {
                return;
            }

            // With a duration of 6 the frame changes on the 4th counted call, because 4 > 6 / 2.
            if (frameTicks > frameDuration / 2) {
                frameIndex++;
                loopCount++;
                if (frameIndex < frameEnd) {
                    loadFrame();
                    return;
                }
                // Stepping back keeps the last frame on screen for later draws; loopCount still
                // counts every step attempted.
                frameIndex--;
                finished = true;
            }
        }
    }

    /**
     * seq must be below sequenceCount, since seq + 1 bounds the sequence.
     */
    public final void setSequence(int seq) {
        finished = false;
        sequenceIndex = seq;
        frameIndex = anim.sequenceOffsets[sequenceIndex] & 0xFFFF;
        loopCount = 0;
        frameEnd = anim.sequenceOffsets[sequenceIndex + 1] & 0xFFFF;
        loadFrame();
    }

    /**
     * Item record: bytes 0 and 1 hold the 13-bit slice index and the flags, byte 2 holds the
     * duration or a jump target, and bytes 3 and 4 hold x/y offsets.
     */
    public final void loadFrame() {
        sliceIndex = (anim.itemData[frameIndex * 5] & 0xFF |
                      (anim.itemData[frameIndex * 5 + 1] & 0xFF) << 8) & 0x1FFF;

        // 0x1FFF marks a jump back to another frame of the sequence
        if (sliceIndex == 0x1FFF) {
            // For a jump item, byte 2 is a frame offset from the start of the sequence, not a
            // duration.
            frameIndex = (anim.sequenceOffsets[sequenceIndex] & 0xFFFF) +
                        (anim.itemData[frameIndex * 5 + 2] & 0xFF);
            sliceIndex = (anim.itemData[frameIndex * 5] & 0xFF |
                          (anim.itemData[frameIndex * 5 + 1] & 0xFF) << 8) & 0x1FFF;
        }

        // Resetting the tick count gives the new frame its full duration.
        frameTicks = 0;
        entryStart = anim.sliceOffsets[sliceIndex] & 0xFFFF;
        entryEnd = anim.sliceOffsets[sliceIndex + 1] & 0xFFFF;

        frameDuration = anim.itemData[frameIndex * 5 + 2] & 0xFF;
        if (frameDuration == 0) {
            frameDuration = -1;
        }
    }

    /**
     * offset is relative to the sequence start; frameEnd and finished are left unchanged.
     */
    public final void seekFrame(int offset) {
        frameIndex = (anim.sequenceOffsets[sequenceIndex] & 0xFFFF) + offset;
        loadFrame();
    }

    /**
     * Also records the width and height of the first module in the frame, which requires the slice
     * to have at least one entry.
     */
    public final void jumpToFrame(int offset) {
        frameIndex = (anim.sequenceOffsets[sequenceIndex] & 0xFFFF) + offset;
        loadFrame();
        entryIndex = entryStart;
        moduleIndex = (anim.entryData[entryIndex * 4] & 0xFF |
                   (anim.entryData[entryIndex * 4 + 1] & 0xFF) << 8) & 0x1FFF;
        frameWidth = anim.moduleData[moduleIndex * 6 + 3] & 0xFF;
        frameHeight = anim.moduleData[moduleIndex * 6 + 4] & 0xFF;
    }

    /**
     * Clears only the skip list; playback state is unchanged.
     */
    public final void reset() {
        skipIds[0] = -1;
        skipIds[1] = -1;
    }
}
