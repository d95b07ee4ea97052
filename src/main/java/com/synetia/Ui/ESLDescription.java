package com.synetia.Ui;

/**
 * What a KESL label advertises in its manufacturer data: the picture id it shows (bytes 0-3,
 * big-endian), its battery in percent (byte 4) and its TX power at 1 m (byte 5, signed).
 */
public class ESLDescription {
    public static final int MANUFACTURER_ID = 0x4D4B;

    public long pictureIDasInt;
    public int battery;
    public int txPower;

    public ESLDescription(int mnfId, byte[] paramBytes) {
        if (mnfId != MANUFACTURER_ID) {
            throw new IllegalArgumentException("Not a KESL manufacturer id: " + mnfId);
        }
        // Fewer than six bytes throws. Bytes after the sixth are ignored.
        if (paramBytes == null || paramBytes.length < 6) {
            throw new IllegalArgumentException("KESL payload too short");
        }
        // Built in a long with 0xFFL masks so an id with its top bit set stays positive. FF 00 00
        // 00 gives 4278190080.
        pictureIDasInt = ((paramBytes[0] & 0xFFL) << 24) | ((paramBytes[1] & 0xFFL) << 16)
                | ((paramBytes[2] & 0xFFL) << 8) | (paramBytes[3] & 0xFFL);
        battery = paramBytes[4] & 0xFF;
        // Not masked, so it stays signed: 0xC5 gives -59.
        txPower = paramBytes[5];
    }
}
