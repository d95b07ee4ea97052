/*
 * Runs the app's side of a picture upload as a small state machine. setMac must come first,
 * because both authentication steps use the MAC bytes. parseAuthStep1 must succeed before
 * getAuthStep2Data, which answers the stored challenge. makePictureData then frames the picture
 * and resets the upload state. The caller then sends chunks with sendPicture and passes each
 * answer to parseUpload, repeating while isWaitForNext holds. Every parse keeps the raw answer so
 * errorMessage can show it.
 */
package com.synetia.Ui;

import java.util.Arrays;

/**
 * The label's side of a picture upload: builds the commands the app writes (auth step 1 and 2,
 * picture chunks) and reads the label's answers. Numbers are big-endian.
 */
public class ESL {
    /**
     * The offset the label last acknowledged. parseUpload compares it with dataLength to decide
     * whether more chunks are due.
     */
    public int ackDataSeq = 0;

    private byte[] mac = new byte[6];
    private byte[] challenge = new byte[4];
    private byte[] lastAnswer = new byte[0];
    private int dataLength = 0;
    private int uploadStatus = 0;
    private boolean waitForNext = false;

    /**
     * Needs six colon-separated hex parts. Fewer parts throw ArrayIndexOutOfBoundsException, and
     * non-hex text throws NumberFormatException.
     */
    public void setMac(String address) {
        String[] parts = address.split(":");
        for (int i = 0; i < 6; i++) {
            mac[i] = (byte) Integer.parseInt(parts[i], 16);
        }
    }

    public byte[] getAuthStep1Data() {
        byte[] res = new byte[7];
        res[0] = 0x01;
        System.arraycopy(mac, 0, res, 1, 6);
        return res;
    }

    public boolean parseAuthStep1(byte[] data) {
        lastAnswer = data;
        // A refused answer leaves the previous challenge in place.
        if (data.length != 5 || data[0] != (byte) 0x81) {
            return false;
        }
        System.arraycopy(data, 1, challenge, 0, 4);
        return true;
    }

    public byte[] getAuthStep2Data() {
        byte[] res = new byte[5];
        res[0] = 0x02;
        for (int i = 0; i < 4; i++) {
            // Each of the four challenge bytes is XORed with the matching MAC byte, for example
            // 0x12 ^ 0xAA = 0xB8.
            res[i + 1] = (byte) (challenge[i] ^ mac[i]);
        }
        return res;
    }

    public boolean parseAuthStep2(byte[] data) {
        lastAnswer = data;
        return data.length == 2 && data[0] == (byte) 0x82 && data[1] == 0;
    }

    public byte[] makePictureData(byte[] id4, byte[] picture) {
        // The frame is a 4-byte id, a 4-byte length and the picture. A 100-byte picture gives 108
        // bytes, and 108 becomes the dataLength that acknowledgements are measured against.
        byte[] res = new byte[8 + picture.length];
        System.arraycopy(id4, 0, res, 0, 4);
        putInt(res, 4, picture.length);
        System.arraycopy(picture, 0, res, 8, picture.length);
        dataLength = res.length;
        uploadStatus = 0;
        waitForNext = true;
        return res;
    }

    public int detectChunkSize(byte[] data, int offset, int max) {
        // For example, 108 bytes at offset 100 with max 20 gives a last chunk of 8.
        return Math.min(max, data.length - offset);
    }

    public byte[] sendPicture(byte[] data, int offset, int size) {
        byte[] res = new byte[5 + size];
        res[0] = 0x03;
        putInt(res, 1, offset);
        System.arraycopy(data, offset, res, 5, size);
        return res;
    }

    public boolean parseUpload(byte[] data) {
        lastAnswer = data;
        if (data.length != 6 || data[0] != (byte) 0x83) {
            return false;
        }
        uploadStatus = data[1] & 0xFF;
        if (uploadStatus == 0x00) {
            // The offset is big-endian. An acknowledgement of 100 out of 108 keeps waitForNext
            // true, and 108 ends it.
            ackDataSeq = ((data[2] & 0xFF) << 24) | ((data[3] & 0xFF) << 16) | ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
            waitForNext = ackDataSeq < dataLength;
        } else {
            waitForNext = false;
        }
        return true;
    }

    public boolean isWaitForNext() {
        return waitForNext;
    }

    public boolean isComplete() {
        // Status 0 means keep sending, 1 means finished, and errorMessage treats anything higher
        // as a refusal.
        return uploadStatus == 0x01;
    }

    public String errorMessage() {
        if (uploadStatus > 0x01) {
            return String.format("Upload refused by the label, status 0x%02X", uploadStatus);
        }
        return "Unexpected answer from the label: " + Arrays.toString(lastAnswer);
    }

    private static void putInt(byte[] dest, int pos, int value) {
        dest[pos] = (byte) (value >>> 24);
        dest[pos + 1] = (byte) (value >>> 16);
        dest[pos + 2] = (byte) (value >>> 8);
        dest[pos + 3] = (byte) value;
    }
}
