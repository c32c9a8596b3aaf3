// Stand-in helper written for this project (no Minecraft class of this name): the blank placeholder that the
// stand-in resources give for a game sound file (the game's sound files are not served), made at run time.
package net.minecraft.server.packs.resources;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A silent Ogg Vorbis file: mono, 44100 Hz, {@link #SECONDS} long. The setup header holds the least a decoder
 * accepts (one codebook, floor, residue, mapping and mode, all unused); every audio packet marks its channel as
 * unused, which decodes as silence. Blocks are 2048 samples, so each packet after the first adds 1024 samples.
 */
public final class BlankSound {
    public static final int SECONDS = 3;
    private static final int RATE = 44100;
    private static final int SERIAL = 0x43414445;

    private BlankSound() {
    }

    public static byte[] ogg() {
        var out = new ByteArrayOutputStream();
        var bits = new Bits();
        bits.header(1).put(0, 32).put(1, 8).put(RATE, 32).put(0, 32).put(0, 32).put(0, 32).put(11, 4).put(11, 4).put(1, 1);
        page(out, 0x02, 0, 0, bits.bytes());
        byte[] vendor = "cadeditor stand-in".getBytes(StandardCharsets.US_ASCII);
        var comment = new Bits().header(3).put(vendor.length, 32);
        for (byte b : vendor) comment.put(b & 0xFF, 8);
        comment.put(0, 32).put(1, 1);
        var setup = new Bits().header(5)
                // one codebook: 1 dimension, 2 entries of length 1, no lookup
                .put(0, 8).put(0x564342, 24).put(1, 16).put(2, 24).put(0, 1).put(0, 1).put(0, 5).put(0, 5).put(0, 4)
                // time domain: one placeholder
                .put(0, 6).put(0, 16)
                // one floor of type 1: one partition of class 0 (1 dimension, no subclasses, no book), X list 0, 256, 128
                .put(0, 6).put(1, 16).put(1, 5).put(0, 4).put(0, 3).put(0, 2).put(0, 8).put(1, 2).put(8, 4).put(128, 8)
                // one residue of type 0 covering nothing, one classification, class book 0, no cascade
                .put(0, 6).put(0, 16).put(0, 24).put(0, 24).put(0, 24).put(0, 6).put(0, 8).put(0, 3).put(0, 1)
                // one mapping: one submap (floor 0, residue 0), no coupling
                .put(0, 6).put(0, 16).put(0, 1).put(0, 1).put(0, 2).put(0, 8).put(0, 8).put(0, 8)
                // one mode: short blocks, mapping 0; framing bit
                .put(0, 6).put(0, 1).put(0, 16).put(0, 16).put(0, 8).put(1, 1);
        page(out, 0, 0, 1, comment.bytes(), setup.bytes());
        int samples = SECONDS * RATE;
        int packets = (samples + 1023) / 1024 + 1;
        for (int sequence = 2, done = 0; done < packets; sequence++) {
            int count = Math.min(255, packets - done);
            done += count;
            byte[][] audio = new byte[count][];
            for (int i = 0; i < count; i++) audio[i] = new byte[1];
            boolean last = done == packets;
            page(out, last ? 0x04 : 0, last ? samples : (done - 1) * 1024L, sequence, audio);
        }
        return out.toByteArray();
    }

    /** One Ogg page holding whole packets. */
    private static void page(ByteArrayOutputStream out, int flags, long granule, int sequence, byte[]... packets) {
        var lacing = new ByteArrayOutputStream();
        var body = new ByteArrayOutputStream();
        for (byte[] packet : packets) {
            for (int left = packet.length; ; left -= 255) {
                lacing.write(Math.min(left, 255));
                if (left < 255) break;
            }
            body.writeBytes(packet);
        }
        var page = new ByteArrayOutputStream();
        page.writeBytes("OggS".getBytes(StandardCharsets.US_ASCII));
        page.write(0);
        page.write(flags);
        for (int i = 0; i < 8; i++) page.write((int) (granule >>> (8 * i)));
        for (long value : new long[] {SERIAL, sequence, 0}) for (int i = 0; i < 4; i++) page.write((int) (value >>> (8 * i)));
        page.write(lacing.size());
        page.writeBytes(lacing.toByteArray());
        page.writeBytes(body.toByteArray());
        byte[] bytes = page.toByteArray();
        int crc = 0;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 24;
            for (int i = 0; i < 8; i++) crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        for (int i = 0; i < 4; i++) bytes[22 + i] = (byte) (crc >>> (8 * i));
        out.writeBytes(bytes);
    }

    /** A packet's bits, packed from the lowest bit of each byte up, as Vorbis packs them. */
    private static final class Bits {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private int current;
        private int used;

        Bits header(int type) {
            put(type, 8);
            for (byte b : "vorbis".getBytes(StandardCharsets.US_ASCII)) put(b, 8);
            return this;
        }

        Bits put(long value, int count) {
            for (int i = 0; i < count; i++) {
                current |= (int) ((value >>> i) & 1) << used;
                if (++used == 8) {
                    bytes.write(current);
                    current = 0;
                    used = 0;
                }
            }
            return this;
        }

        byte[] bytes() {
            if (used > 0) put(0, 8 - used);
            return bytes.toByteArray();
        }
    }
}
