import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    private byte payloadVersion = 2;

    private final byte[] rc4State = new byte[256];

    private int rc4I;

    private int cleanupStep;

    private int digestA;

    private int digestB;

    private int digestC;

    private int digestD;

    private int digestE;

    private long byteCount;

    private int bufferLength;

    private byte buffer[];

    private int block[];

    private static long dataStamp;

    private static String[] labels; // 存储label

    private static byte data[];

    private static MIDlet midlet;

    private Image image;

    public static int animTick2;

    private static int shownCount;

    private int dataOffset;

    int cursor;

    private long sizeLimit;

    private static int expectedHash12 = -426909822;
    private static int expectedHash14 = 19526;
    private static int expectedHash16 = 3172580;

    // SHA-1 compression of one 64-byte block
    private void unscramble(byte[] buffer, int offset) {
        int[] block = this.block;
        for (int i = 0; i < 16; i++) {
            block[i] = (buffer[offset++] << 24) | ((buffer[offset++] & 0xff) << 16) |
                    ((buffer[offset++] & 0xff) << 8) | (buffer[offset++] & 0xff);
        }

        for (int i = 16; i < 80; i++) {
            int n = block[i - 3] ^ block[i - 8] ^ block[i - 14] ^ block[i - 16];
            block[i] = (n << 1) | (n >>> 31);
        }

        int m = digestA;
        int n = digestB;
        int i1 = digestC;
        int j = digestD;
        int k = digestE;

        int i = 0;
        for (; i < 20; i++) {
            int temp = ((m << 5) | (m >>> 27)) + (n & i1 | ~n & j) + 0x5a827999 + block[i] + k;
            k = j;
            j = i1;
            i1 = (n << 30) | (n >>> 2);
            n = m;
            m = temp;
        }

        for (; i < 40; i++) {
            int temp = ((m << 5) | (m >>> 27)) + (n ^ i1 ^ j) + 0x6ed9eba1 + block[i] + k;
            k = j;
            j = i1;
            i1 = (n << 30) | (n >>> 2);
            n = m;
            m = temp;
        }

        for (; i < 60; i++) {
            int temp = ((m << 5) | (m >>> 27)) + (n & i1 | n & j | i1 & j) + 0x8f1bbcdc + block[i] + k;
            k = j;
            j = i1;
            i1 = (n << 30) | (n >>> 2);
            n = m;
            m = temp;
        }

        for (; i < 80; i++) {
            int temp = ((m << 5) | (m >>> 27)) + (n ^ i1 ^ j) + 0xca62c1d6 + block[i] + k;
            k = j;
            j = i1;
            i1 = (n << 30) | (n >>> 2);
            n = m;
            m = temp;
        }

        digestA += m;
        digestB += n;
        digestC += i1;
        digestD += j;
        digestE += k;

        // This counts bits, not bytes: 64 bytes is 512 bits, which matches the bit length that
        // finish writes.
        byteCount += 512;
    }

    /**
     * Pads the message as SHA-1 requires and writes the five state words big-endian at
     * output[offset..offset+20). With 3 bytes buffered: 0x80 goes at index 3, zeros fill up to 56,
     * and the bit length 24 fills 56..63.
     */
    private final void finish(byte[] output, int offset) {
        if (this.buffer != null) {
            int length = this.bufferLength;
            long bitCount = this.byteCount + ((long)length << 3);
            this.buffer[length++] = -128;
            // The 0x80 byte leaves no room for the 8-byte length, so an extra block is compressed
            // first.
            if (length > 56) {
                while(length < 64) {
                    this.buffer[length++] = 0;
                }

                this.unscramble(this.buffer, 0);
                length = 0;
            }

            while(length < 56) {
                this.buffer[length++] = 0;
            }

            GameCanvas.writeIntBigEndian(this.buffer, 56, (int)(bitCount >> 32));
            GameCanvas.writeIntBigEndian(this.buffer, 60, (int)bitCount);
            this.unscramble(this.buffer, 0);
            this.buffer = null;
            this.block = null;
        }

        GameCanvas.writeIntBigEndian(output, offset, this.digestA);
        GameCanvas.writeIntBigEndian(output, offset + 4, this.digestB);
        GameCanvas.writeIntBigEndian(output, offset + 8, this.digestC);
        GameCanvas.writeIntBigEndian(output, offset + 12, this.digestD);
        GameCanvas.writeIntBigEndian(output, offset + 16, this.digestE);
    }

    /**
     * Returns a 20-byte SHA-1 digest. It can only be called once per hashing run, because finish
     * drops the buffers and a later update would fail.
     */
    private final byte[] digest() {
        byte[] result = new byte[20];
        this.finish(result, 0);
        return result;
    }

    /**
     * Stores partial input in buffer and compresses every full 64-byte block. The bytes left over
     * afterwards are always fewer than 64.
     */
    private final void update(byte[] input, int offset, int length) {
        if (this.bufferLength > 0) {
            int remaining = 64 - this.bufferLength;
            if (length >= remaining) {
                System.arraycopy(input, offset, this.buffer, this.bufferLength, remaining);
                this.unscramble(this.buffer, 0);
                this.bufferLength = 0;
                offset += remaining;
                length -= remaining;
            }
        }

        while(length >= 64) {
            this.unscramble(input, offset);
            offset += 64;
            length -= 64;
        }

        System.arraycopy(input, offset, this.buffer, this.bufferLength, length);
        this.bufferLength += length;
    }

    /**
     * Returns null until markShown has run at least once.
     */
    public static Displayable getCurrentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : shownCount < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void markShown() {
        ++shownCount;
    }

    private static int readInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 255) << 24) | ((bytes[offset + 1] & 255) << 16) | ((bytes[offset + 2] & 255) << 8) | (bytes[offset + 3] & 255);
    }

    /**
     * Layout is: byte 0 is the version, bytes 1..7 are mixed into the RC4 key, then comes the
     * ciphertext. Plaintext is a 4-byte size, a -1 marker, the body, and a 20-byte SHA-1. Minimum
     * length is 36 = 8 + 8 + 20.
     */
    private byte[] unpackPayload(byte[] key, byte[] payload) {
        int length = payload.length;

        if (length < 36) {
            throw new IllegalArgumentException();
        }
        if (payload[0] != this.payloadVersion) {
            throw new IllegalArgumentException();
        }
        this.start();
        this.update(payload, 1, 7);
        this.update(key, 0, key.length);
        this.rc4Init(this.digest());

        byte[] decrypted = new byte[length - 8];
        this.rc4Crypt(payload, 8, decrypted, 0, length - 8);

        // The check hash covers the 8 header bytes plus the plaintext minus its final 20 bytes.
        // For a 100-byte payload it hashes 72 plaintext bytes and compares them with
        // plaintext[72..92).
        this.start();
        this.update(payload, 0, 8);
        this.update(decrypted, 0, length - 28);
        byte[] digest = this.digest();

        for (int i = 0; i < 20; i++) {
            if (digest[i] != decrypted[length - 28 + i]) {
                throw new IllegalArgumentException();
            }
        }

        int size = readInt(decrypted, 0);
        int marker = readInt(decrypted, 4);

        byte[] result = new byte[size];
        if (marker != -1) {
            throw new IllegalArgumentException();
        }
        // Copies length-36 body bytes. If the declared size is smaller than that, arraycopy
        // throws.
        System.arraycopy(decrypted, 8, result, 0, length - 36);
        return result;
    }

    private byte[] decodeData() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("d5b<2df7").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("g:72c85f").getBytes(), 0, key, 8, 8);
            return unpackPayload(key, GameCanvas.data);
        } catch (Exception e) {
            return null;
        }
    }

    private void loadResources() {
        try {
            data = this.decodeData();
            int offset = 0;

            // Each label is the decimal string of one big-endian int, taken from the first
            // labels.length*4 bytes. labels must already be allocated.
            for(int i = 0; i < GameCanvas.labels.length; labels[i++] = String.valueOf((data[offset++] & 255) << 24 | (data[offset++] & 255) << 16 | (data[offset++] & 255) << 8 | data[offset++] & 255)) {
            }

            // The image bytes start at a fixed offset of 80, no matter how many labels were read.
            this.image = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (this.image == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }

    }

    /**
     * Draws black at four one-pixel offsets, then white on top, giving an outlined string. Anchor
     * 20 is TOP|LEFT.
     */
    private static final void DrawEffect(Graphics g, String s, int x, int y) {
        g.setColor(0);
        g.drawString(s, x, y - 1, 20);
        g.drawString(s, x - 1, y, 20);
        g.drawString(s, x + 1, y, 20);
        g.drawString(s, x, y + 1, 20);
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, 20);
    }

    public void initGame() throws Exception {
        ((MainJlet)GameCanvas.midlet).prepareGame();
        ((MainJlet)GameCanvas.midlet).startGame();
    }

    private void onIdle() {}

    public GameCanvas(MIDlet game, int mode) {
        this.dataOffset = 64;
        this.sizeLimit = 2048L;
        // midlet must be set before loadResources, which calls notifyDestroyed on failure.
        dataStamp = 0L;
        midlet = game;
        this.loadResources();
        this.setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void startThread() {
        new Thread(this).start();
    }

    /**
     * labels must hold at least 17 entries for indices 12, 14 and 16.
     */
    public static boolean isKey14Invalid() {
        return expectedHash14 != hashString(labels[14]) - dataStamp;
    }

    public static boolean isKey12Invalid() {
        return expectedHash12 != hashString(labels[12]) - dataStamp;
    }

    public static boolean isKey16Invalid() {
        return expectedHash16 != hashString(labels[16]) - dataStamp;
    }
}
