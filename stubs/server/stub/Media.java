/*
 * Stand-in for the store's servers (see MoraStub): the media it serves, made in memory. Tracks are
 * tones of the track's length: PCM WAV, verbatim FLAC, AAC-LC (silent frames) in MP4, H.264 video
 * (I_PCM macroblocks, a colour that changes each frame) in MP4; the theme is silent MP3 frames;
 * jackets and artist photos are PNGs drawn with ImageIO.
 */
package stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;

final class Media {

    /** A sine tone, 16-bit (or 24-bit) little-endian PCM samples, interleaved. */
    private static byte[] pcm(int seconds, int rate, int bits, int channels, double freq) {
        int n = seconds * rate, bytes = bits / 8;
        byte[] out = new byte[n * channels * bytes];
        double amp = (1 << (bits - 1)) * 0.3;
        int k = 0;
        for (int i = 0; i < n; i++) {
            int v = (int) Math.round(amp * Math.sin(2 * Math.PI * freq * i / rate));
            for (int c = 0; c < channels; c++)
                for (int b = 0; b < bytes; b++) out[k++] = (byte) (v >> (8 * b));
        }
        return out;
    }

    static byte[] wav(int seconds, int rate, int channels, double freq) {
        byte[] data = pcm(seconds, rate, 16, channels, freq);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes("RIFF".getBytes()); le(o, 36 + data.length, 4); o.writeBytes("WAVEfmt ".getBytes());
        le(o, 16, 4); le(o, 1, 2); le(o, channels, 2); le(o, rate, 4); le(o, rate * channels * 2, 4); le(o, channels * 2, 2); le(o, 16, 2);
        o.writeBytes("data".getBytes()); le(o, data.length, 4); o.writeBytes(data);
        return o.toByteArray();
    }

    /** FLAC, 24-bit stereo, fixed 4096-sample blocks, each channel a VERBATIM subframe. */
    static byte[] flac(int seconds, int rate, double freq) {
        int channels = 2, bits = 24, block = 4096, n = seconds * rate;
        byte[] pcm = pcm(seconds, rate, bits, channels, freq);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes("fLaC".getBytes());
        o.write(0x80); be(o, 34, 3); // last metadata block: STREAMINFO
        be(o, block, 2); be(o, block, 2); be(o, 0, 3); be(o, 0, 3);
        long info = ((long) rate << 44) | ((long) (channels - 1) << 41) | ((long) (bits - 1) << 36) | n;
        be(o, info >>> 32, 4); be(o, info, 4);
        o.writeBytes(new byte[16]); // MD5 unknown
        for (int f = 0, start = 0; start < n; f++, start += block) {
            int len = Math.min(block, n - start);
            ByteArrayOutputStream fr = new ByteArrayOutputStream();
            fr.write(0xFF); fr.write(0xF8); fr.write(0x70); fr.write(0x10); // 16-bit block size at end, rates from STREAMINFO, L/R
            utf8(fr, f);
            be(fr, len - 1, 2);
            fr.write(crc8(fr.toByteArray()));
            for (int c = 0; c < channels; c++) {
                fr.write(0x02); // VERBATIM
                for (int i = 0; i < len; i++) {
                    int p = ((start + i) * channels + c) * 3;
                    fr.write(pcm[p + 2]); fr.write(pcm[p + 1]); fr.write(pcm[p]);
                }
            }
            byte[] b = fr.toByteArray();
            o.writeBytes(b);
            be(o, crc16(b), 2);
        }
        return o.toByteArray();
    }

    /** AAC-LC in MP4 (.m4a), 44.1 kHz stereo: one silent channel-pair frame per 1024 samples. */
    static byte[] m4a(int seconds) {
        int rate = 44100, frames = (seconds * rate + 1023) / 1024;
        Bits b = new Bits();
        b.put(1, 3); b.put(0, 4); b.put(0, 1); // CPE, tag 0, no common window
        for (int c = 0; c < 2; c++) { b.put(100, 8); b.put(0, 1 + 2 + 1 + 6 + 1); b.put(0, 3); } // gain, ics_info (max_sfb 0), no pulse/tns/gain
        b.put(7, 3); // END
        byte[] frame = b.bytes();
        byte[][] samples = new byte[frames][];
        for (int i = 0; i < frames; i++) samples[i] = frame;
        byte[] esds = cat(u32(0), desc(3, cat(new byte[] {0, 1, 0},
            desc(4, cat(new byte[] {0x40, 0x15, 0, 0x18, 0}, u32(128000), u32(128000), desc(5, new byte[] {0x12, 0x10}))),
            desc(6, new byte[] {2}))));
        byte[] entry = box("mp4a", cat(new byte[6], u16(1), new byte[8], u16(2), u16(16), u32(0), u32(rate << 16), box("esds", esds)));
        return mp4("M4A ", "soun", entry, rate, 1024, samples, 0, 0);
    }

    /** H.264 baseline video in MP4, 128x96 at 2 frames a second, every frame an IDR of I_PCM macroblocks. */
    static byte[] mp4Video(int seconds) {
        int w = 128, h = 96, mbw = w / 16, mbh = h / 16, frames = seconds * 2;
        Bits s = new Bits();
        s.put(66, 8); s.put(0xC0, 8); s.put(30, 8); // baseline, constraint set 0 and 1, level 3.0
        s.ue(0); s.ue(0); s.ue(2); s.ue(1); s.put(0, 1); s.ue(mbw - 1); s.ue(mbh - 1); s.put(1, 1); s.put(1, 1); s.put(0, 1); s.put(0, 1);
        byte[] sps = nal(0x67, s.trailing());
        Bits p = new Bits();
        p.ue(0); p.ue(0); p.put(0, 1); p.put(0, 1); p.ue(0); p.ue(0); p.ue(0); p.put(0, 1); p.put(0, 2); p.se(0); p.se(0); p.se(0);
        p.put(1, 1); p.put(0, 1); p.put(0, 1);
        byte[] pps = nal(0x68, p.trailing());
        byte[][] samples = new byte[frames][];
        for (int f = 0; f < frames; f++) {
            Bits b = new Bits();
            b.ue(0); b.ue(7); b.ue(0); b.put(0, 4); b.ue(f % 2); b.put(0, 1); b.put(0, 1); b.se(0); b.ue(1);
            Color c = Color.getHSBColor(f / (float) frames, 0.7f, 0.9f);
            int y = (int) (16 + 0.257 * c.getRed() + 0.504 * c.getGreen() + 0.098 * c.getBlue());
            int cb = (int) (128 - 0.148 * c.getRed() - 0.291 * c.getGreen() + 0.439 * c.getBlue());
            int cr = (int) (128 + 0.439 * c.getRed() - 0.368 * c.getGreen() - 0.071 * c.getBlue());
            for (int mb = 0; mb < mbw * mbh; mb++) {
                b.ue(25); // I_PCM
                b.align();
                int bar = (mb % mbw) == (f % mbw) ? 200 : y; // a bar that moves along
                for (int i = 0; i < 256; i++) b.put(bar, 8);
                for (int i = 0; i < 64; i++) b.put(cb, 8);
                for (int i = 0; i < 64; i++) b.put(cr, 8);
            }
            byte[] n = nal(0x65, b.trailing());
            samples[f] = cat(u32(n.length), n);
        }
        byte[] avcc = cat(new byte[] {1, sps[1], sps[2], sps[3], (byte) 0xFF, (byte) 0xE1}, u16(sps.length), sps, new byte[] {1}, u16(pps.length), pps);
        byte[] entry = box("avc1", cat(new byte[6], u16(1), new byte[16], u16(w), u16(h), u32(0x00480000), u32(0x00480000), u32(0), u16(1),
            new byte[32], u16(0x18), u16(0xFFFF), box("avcC", avcc)));
        return mp4("mp42", "vide", entry, 1000, 500, samples, w, h);
    }

    /** Silent MPEG-1 Layer III frames, 128 kbps, 44.1 kHz mono. */
    static byte[] mp3(int seconds) {
        int frames = seconds * 44100 / 1152;
        byte[] out = new byte[frames * 417];
        for (int f = 0; f < frames; f++) {
            out[f * 417] = (byte) 0xFF; out[f * 417 + 1] = (byte) 0xFB; out[f * 417 + 2] = (byte) 0x90; out[f * 417 + 3] = (byte) 0xC0;
        }
        return out;
    }

    /** A square picture: one solid colour from the seed with a lighter disc, so each jacket tells apart. */
    static byte[] png(int size, int seed) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        float hue = (seed * 0.618034f) % 1f;
        g.setColor(Color.getHSBColor(hue, 0.55f, 0.55f));
        g.fillRect(0, 0, size, size);
        g.setColor(Color.getHSBColor(hue, 0.25f, 0.95f));
        g.fillOval(size / 4, size / 4, size / 2, size / 2);
        g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", o);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return o.toByteArray();
    }

    // --- MP4 boxes

    private static byte[] mp4(String brand, String handler, byte[] entry, int timescale, int delta, byte[][] samples, int w, int h) {
        int total = 0;
        for (byte[] s : samples) total += s.length;
        byte[] ftyp = box("ftyp", cat(brand.getBytes(), u32(0), brand.getBytes(), "isom".getBytes()));
        int ms = (int) ((long) samples.length * delta * 1000 / timescale);
        byte[] moov = moov(handler, entry, timescale, delta, samples, w, h, ms, 0);
        moov = moov(handler, entry, timescale, delta, samples, w, h, ms, ftyp.length + moov.length + 8);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(ftyp); o.writeBytes(moov); o.writeBytes(u32(total + 8)); o.writeBytes("mdat".getBytes());
        for (byte[] s : samples) o.writeBytes(s);
        return o.toByteArray();
    }

    private static byte[] moov(String handler, byte[] entry, int timescale, int delta, byte[][] samples, int w, int h, int ms, int offset) {
        boolean video = "vide".equals(handler);
        byte[] matrix = cat(u32(0x10000), u32(0), u32(0), u32(0), u32(0x10000), u32(0), u32(0), u32(0), u32(0x40000000));
        byte[] mvhd = full("mvhd", 0, cat(u32(0), u32(0), u32(1000), u32(ms), u32(0x10000), u16(0x100), new byte[10], matrix, new byte[24], u32(2)));
        byte[] tkhd = full("tkhd", 7, cat(u32(0), u32(0), u32(1), u32(0), u32(ms), new byte[8], u16(0), u16(0), u16(video ? 0 : 0x100), u16(0),
            matrix, u32(w << 16), u32(h << 16)));
        byte[] mdhd = full("mdhd", 0, cat(u32(0), u32(0), u32(timescale), u32(samples.length * delta), u16(0x55C4), u16(0)));
        byte[] hdlr = full("hdlr", 0, cat(u32(0), handler.getBytes(), new byte[12], (video ? "VideoHandler" : "SoundHandler").getBytes(), new byte[1]));
        byte[] head = video ? full("vmhd", 1, new byte[8]) : full("smhd", 0, new byte[4]);
        byte[] dinf = box("dinf", full("dref", 0, cat(u32(1), full("url ", 1, new byte[0]))));
        ByteArrayOutputStream sizes = new ByteArrayOutputStream();
        for (byte[] s : samples) sizes.writeBytes(u32(s.length));
        byte[] stbl = box("stbl", cat(
            full("stsd", 0, cat(u32(1), entry)),
            full("stts", 0, cat(u32(1), u32(samples.length), u32(delta))),
            full("stsc", 0, cat(u32(1), u32(1), u32(samples.length), u32(1))),
            full("stsz", 0, cat(u32(0), u32(samples.length), sizes.toByteArray())),
            full("stco", 0, cat(u32(1), u32(offset)))));
        byte[] mdia = box("mdia", cat(mdhd, hdlr, box("minf", cat(head, dinf, stbl))));
        return box("moov", cat(mvhd, box("trak", cat(tkhd, mdia))));
    }

    private static byte[] box(String type, byte[] body) { return cat(u32(body.length + 8), type.getBytes(), body); }

    private static byte[] full(String type, int flags, byte[] body) { return box(type, cat(u32(flags), body)); }

    private static byte[] desc(int tag, byte[] body) { return cat(new byte[] {(byte) tag, (byte) body.length}, body); }

    // --- H.264 NAL units

    /** A NAL unit from its header byte and RBSP, with emulation prevention bytes. */
    private static byte[] nal(int header, byte[] rbsp) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(header);
        int zeros = 0;
        for (byte x : rbsp) {
            if (zeros >= 2 && (x & 0xFF) <= 3) { o.write(3); zeros = 0; }
            o.write(x);
            zeros = x == 0 ? zeros + 1 : 0;
        }
        return o.toByteArray();
    }

    /** A big-endian bit writer with Exp-Golomb codes. */
    private static final class Bits {
        private final ByteArrayOutputStream o = new ByteArrayOutputStream();
        private int cur, n;
        void put(long v, int bits) {
            for (int i = bits - 1; i >= 0; i--) {
                cur = (cur << 1) | (int) ((v >> i) & 1);
                if (++n == 8) { o.write(cur); cur = 0; n = 0; }
            }
        }
        void ue(int v) {
            int len = 32 - Integer.numberOfLeadingZeros(v + 1);
            put(0, len - 1);
            put(v + 1, len);
        }
        void se(int v) { ue(v <= 0 ? -2 * v : 2 * v - 1); }
        void align() { while (n != 0) put(0, 1); }
        byte[] trailing() { put(1, 1); align(); return o.toByteArray(); }
        byte[] bytes() { align(); return o.toByteArray(); }
    }

    // --- bytes

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.writeBytes(p);
        return o.toByteArray();
    }

    private static byte[] u32(long v) { return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}; }

    private static byte[] u16(int v) { return new byte[] {(byte) (v >> 8), (byte) v}; }

    private static void le(ByteArrayOutputStream o, long v, int bytes) { for (int i = 0; i < bytes; i++) o.write((int) (v >> (8 * i))); }

    private static void be(ByteArrayOutputStream o, long v, int bytes) { for (int i = bytes - 1; i >= 0; i--) o.write((int) (v >> (8 * i))); }

    /** The UTF-8 style coding of a FLAC frame number. */
    private static void utf8(ByteArrayOutputStream o, int v) {
        if (v < 0x80) { o.write(v); return; }
        int len = v < 0x800 ? 2 : v < 0x10000 ? 3 : 4;
        o.write((0xFF00 >> len) & 0xFF | (v >> (6 * (len - 1))));
        for (int i = len - 2; i >= 0; i--) o.write(0x80 | ((v >> (6 * i)) & 0x3F));
    }

    private static int crc8(byte[] b) {
        int c = 0;
        for (byte x : b) {
            c ^= x & 0xFF;
            for (int i = 0; i < 8; i++) c = (c & 0x80) != 0 ? ((c << 1) ^ 0x07) & 0xFF : (c << 1) & 0xFF;
        }
        return c;
    }

    private static int crc16(byte[] b) {
        int c = 0;
        for (byte x : b) {
            c ^= (x & 0xFF) << 8;
            for (int i = 0; i < 8; i++) c = (c & 0x8000) != 0 ? ((c << 1) ^ 0x8005) & 0xFFFF : (c << 1) & 0xFFFF;
        }
        return c;
    }
}
