/**
 * Five tables read from one bank: 6-byte modules, 4-byte entries, per-slice entry offsets, 5-byte
 * frame items and per-sequence item offsets.
 */
public final class AnimationData {
    public int animIndex = -1;
    public short frameCount;
    public byte[] frameData = null;
    public short boxCount;
    public byte[] boxData = null;
    public short sliceCount;
    public short[] sliceOffsets = null;
    public short itemCount;
    public byte[] itemData = null;
    public short partCount;
    public short[] partOffsets = null;

    public final void release() {
        animIndex = -1;
        frameCount = -1;
        frameData = null;
        boxCount = -1;
        boxData = null;
        sliceCount = -1;
        sliceOffsets = null;
        itemCount = -1;
        itemData = null;
        partCount = -1;
        partOffsets = null;
        System.gc();
    }

    public final boolean loadFromBank(String name, int bankIndex) {
        int pos = 0;
        byte[] data = GameCanvas.loadedPak[bankIndex];

        try {
            // Counts are 16-bit little-endian: bytes 0x2C, 0x01 give 300.
            frameCount = (short) (data[pos++] & 0xFF | (data[pos++] & 0xFF) << 8);

            frameData = new byte[(frameCount & 0xFFFF) * 6];
            // >= requires at least one byte after the block, for the next count. On false, earlier
            // fields stay filled.
            if (pos + (frameCount & 0xFFFF) * 6 >= data.length) {
                return false;
            }
            System.arraycopy(data, pos, frameData, 0, (frameCount & 0xFFFF) * 6);
            pos += (frameCount & 0xFFFF) * 6;

            boxCount = (short) (data[pos++] & 0xFF | (data[pos++] & 0xFF) << 8);
            boxData = new byte[(boxCount & 0xFFFF) * 4];
            if (pos + (boxCount & 0xFFFF) * 4 >= data.length) {
                return false;
            }
            System.arraycopy(data, pos, boxData, 0, (boxCount & 0xFFFF) * 4);
            pos += (boxCount & 0xFFFF) * 4;

            sliceCount = (short) (data[pos++] & 0xFF | (data[pos++] & 0xFF) << 8);
            // Offsets are running sums of one length byte each. The extra last slot lets [i + 1] -
            // [i] give a slice's length, at most 255.
            sliceOffsets = new short[(sliceCount & 0xFFFF) + 1];
            sliceOffsets[0] = 0;

            for (int i = 1; i < (sliceCount & 0xFFFF) + 1; i++) {
                // These reads are not bounds checked; running past the data ends in the catch and
                // returns false.
                sliceOffsets[i] = (short) ((sliceOffsets[i - 1] & 0xFFFF) + (data[pos++] & 0xFF));
            }

            itemCount = (short) (data[pos++] & 0xFF | (data[pos++] & 0xFF) << 8);
            itemData = new byte[(itemCount & 0xFFFF) * 5];
            if (pos + (itemCount & 0xFFFF) * 5 >= data.length) {
                return false;
            }
            System.arraycopy(data, pos, itemData, 0, (itemCount & 0xFFFF) * 5);
            pos += (itemCount & 0xFFFF) * 5;

            partCount = (short) (data[pos++] & 0xFF | (data[pos++] & 0xFF) << 8);
            partOffsets = new short[(partCount & 0xFFFF) + 1];
            partOffsets[0] = 0;

            for (int i = 1; i < (partCount & 0xFFFF) + 1; i++) {
                partOffsets[i] = (short) ((partOffsets[i - 1] & 0xFFFF) + (data[pos++] & 0xFF));
            }

            // animIndex changes only after a complete load.
            animIndex = bankIndex;
            return true;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("loadAnim::").append(ex).toString());
            ex.printStackTrace();
            return false;
        }
    }
}
