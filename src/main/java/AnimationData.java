/**
 * Holds one animation bank parsed from the raw byte array GameCanvas.loadedPak[bankIndex].
 * loadFromBank reads five sections in fixed order: modules (6 bytes each), entries (4 bytes),
 * slice lengths, items (5 bytes) and sequence lengths. Each section is headed by a little-endian
 * unsigned 16-bit count. Slice and sequence lengths are one byte per group and are turned into
 * running offsets, so group k spans [offsets[k], offsets[k+1]). release sets every count and
 * animIndex to -1 and drops the arrays. AnimationPlayer indexes these arrays directly, so the bank
 * must be loaded before a player reads it.
 */
public final class AnimationData {
    public int animIndex = -1;
    public short moduleCount;
    public byte[] moduleData = null;
    public short entryCount;
    public byte[] entryData = null;
    public short sliceCount;
    public short[] sliceOffsets = null;
    public short itemCount;
    public byte[] itemData = null;
    public short sequenceCount;
    public short[] sequenceOffsets = null;

    /**
     * Counts of -1 and animIndex -1 mark the bank as unloaded; System.gc only requests a
     * collection.
     */
    public final void release() {
        animIndex = -1;
        moduleCount = -1;
        moduleData = null;
        entryCount = -1;
        entryData = null;
        sliceCount = -1;
        sliceOffsets = null;
        itemCount = -1;
        itemData = null;
        sequenceCount = -1;
        sequenceOffsets = null;
        System.gc();
    }

    /**
     * On any early return or exception the sections read so far stay in the fields, and animIndex
     * is set only after every section parsed; name is not read.
     */
    public final boolean loadFromBank(String name, int bankIndex) {
        int pos = 0;
        byte[] data = GameCanvas.loadedPak[bankIndex];

        try {
            // Two bytes, low byte first: 0x03 then 0x01 give 3 | 1 << 8 = 259. Counts above 32767
            // become negative in a short, so every later use masks with 0xFFFF.
            moduleCount = (short) (data[pos++] & 0xFF | (data[pos++] & 0xFF) << 8);

            moduleData = new byte[(moduleCount & 0xFFFF) * 6];
            // The section must end strictly before the end of data, because another count follows
            // it.
            if (pos + (moduleCount & 0xFFFF) * 6 >= data.length) {
                return false;
            }
            System.arraycopy(data, pos, moduleData, 0, (moduleCount & 0xFFFF) * 6);
            pos += (moduleCount & 0xFFFF) * 6;

            entryCount = (short) (data[pos++] & 0xFF | (data[pos++] & 0xFF) << 8);
            entryData = new byte[(entryCount & 0xFFFF) * 4];
            if (pos + (entryCount & 0xFFFF) * 4 >= data.length) {
                return false;
            }
            System.arraycopy(data, pos, entryData, 0, (entryCount & 0xFFFF) * 4);
            pos += (entryCount & 0xFFFF) * 4;

            sliceCount = (short) (data[pos++] & 0xFF | (data[pos++] & 0xFF) << 8);
            // One extra slot holds the end of the last slice: lengths 2 and 3 give offsets {0, 2,
            // 5}.
            sliceOffsets = new short[(sliceCount & 0xFFFF) + 1];
            sliceOffsets[0] = 0;

            for (int i = 1; i < (sliceCount & 0xFFFF) + 1; i++) {
                sliceOffsets[i] = (short) ((sliceOffsets[i - 1] & 0xFFFF) + (data[pos++] & 0xFF));
            }

            itemCount = (short) (data[pos++] & 0xFF | (data[pos++] & 0xFF) << 8);
            itemData = new byte[(itemCount & 0xFFFF) * 5];
            if (pos + (itemCount & 0xFFFF) * 5 >= data.length) {
                return false;
            }
            System.arraycopy(data, pos, itemData, 0, (itemCount & 0xFFFF) * 5);
            pos += (itemCount & 0xFFFF) * 5;

            sequenceCount = (short) (data[pos++] & 0xFF | (data[pos++] & 0xFF) << 8);
            sequenceOffsets = new short[(sequenceCount & 0xFFFF) + 1];
            sequenceOffsets[0] = 0;

            for (int i = 1; i < (sequenceCount & 0xFFFF) + 1; i++) {
                sequenceOffsets[i] = (short) ((sequenceOffsets[i - 1] & 0xFFFF) + (data[pos++] & 0xFF));
            }

            // Set last, so animIndex only names a bank whose every section was read.
            animIndex = bankIndex;
            return true;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("loadAnim::").append(ex).toString());
            ex.printStackTrace();
            return false;
        }
    }
}
