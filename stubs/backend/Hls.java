// Stand-in for the app's backend, for runs and tests on this machine: the HLS test streams the
// channels point to. Live playlists slide with the clock (6 s segments, 5 in the window); segments
// are MPEG-TS made on the fly (PAT, PMT, a 640x360 H.264 picture per second: parameter sets and an IDR
// slice header, no picture data; then padding to ~600 KB) so nothing binary is kept; streams listed as
// encrypted are AES-128 (key at /stream/NAME.key, IV = media sequence number).
package backend;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Hls {

    static final int SEGMENT_SECONDS = 6;
    static final int WINDOW = 5;
    private static final int PACKETS = 3200;
    private static final int PMT_PID = 0x1000;
    private static final int VIDEO_PID = 0x100;

    private Hls() {
    }

    static long nowSeconds() {
        return Backend.now() / 1000;
    }

    /**
     * A playlist of stream name: live (the newest complete segments) when start &lt;= 0, else the
     * VOD window [start, end] in epoch seconds (ms are accepted), cut at now.
     */
    static String playlist(String base, String name, boolean encrypted, long start, long end) {
        long now = nowSeconds();
        long first;
        long last;
        if (start <= 0) {
            last = now / SEGMENT_SECONDS - 1;
            first = last - WINDOW + 1;
        } else {
            start = start >= 1000000000000L ? start / 1000 : start;
            end = end >= 1000000000000L ? end / 1000 : end;
            end = end <= start ? start + 30 * 60 : end;
            first = start / SEGMENT_SECONDS;
            last = Math.max(first, Math.min(end, now) / SEGMENT_SECONDS - 1);
        }
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
        sb.append("#EXT-X-TARGETDURATION:").append(SEGMENT_SECONDS).append('\n');
        sb.append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
        if (start > 0) {
            sb.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
        }
        if (encrypted) {
            sb.append("#EXT-X-KEY:METHOD=AES-128,URI=\"").append(base).append("/stream/").append(name).append(".key\"\n");
        }
        for (long n = first; n <= last; n++) {
            sb.append("#EXTINF:").append(SEGMENT_SECONDS).append(".000,\n");
            sb.append(base).append("/stream/").append(name).append('/').append(n).append(".ts\n");
        }
        if (start > 0) {
            sb.append("#EXT-X-ENDLIST\n");
        }
        return sb.toString();
    }

    /** The HLS master playlist the proxy station answers: one variant, relative to the playlist. */
    static String master(String variant) {
        return "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\n" + variant + "\n";
    }

    /** A shop loop: count segments of the stream from segment first on, relative names, ended. */
    static String loop(long first, int count) {
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
        sb.append("#EXT-X-TARGETDURATION:").append(SEGMENT_SECONDS).append("\n#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
        for (long n = first; n < first + count; n++) {
            sb.append("#EXTINF:").append(SEGMENT_SECONDS).append(".000,\n").append(n).append(".ts\n");
        }
        return sb.append("#EXT-X-ENDLIST\n").toString();
    }

    static byte[] key(String name) {
        return Protocol.md5Bytes(name + "-segment-key");
    }

    static boolean isEncrypted(Set<String> encrypted, String name) {
        return encrypted.contains(name);
    }

    /** Segment n of a stream, AES-128 (CBC, PKCS7, IV = n) when encrypted. */
    static byte[] segment(String name, long n, boolean encrypted) {
        byte[] ts = transportStream(name, n);
        if (!encrypted) {
            return ts;
        }
        try {
            byte[] iv = ByteBuffer.allocate(16).putLong(8, n).array();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(name), "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(ts);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] transportStream(String name, long n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(PACKETS * 188);
        int cc = (int) (n & 0x0f);
        out.write(psiPacket(0, cc, new byte[]{0x00, (byte) 0xB0, 0x0D, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00,
                0x00, 0x01, (byte) (0xE0 | PMT_PID >> 8), (byte) PMT_PID}), 0, 188);
        out.write(psiPacket(PMT_PID, cc, new byte[]{0x02, (byte) 0xB0, 0x12, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00,
                (byte) (0xE0 | VIDEO_PID >> 8), (byte) VIDEO_PID, (byte) 0xF0, 0x00,
                0x1B, (byte) (0xE0 | VIDEO_PID >> 8), (byte) VIDEO_PID, (byte) 0xF0, 0x00}), 0, 188);
        int videoCc = 0;
        for (int i = 0; i < SEGMENT_SECONDS; i++) {
            out.write(framePacket(videoCc++, ((n * SEGMENT_SECONDS + i) * 90000L) & 0x1FFFFFFFFL), 0, 188);
        }
        byte[] pad = new byte[188];
        java.util.Arrays.fill(pad, (byte) 0xFF);
        pad[0] = 0x47;
        pad[1] = 0x1F;
        pad[2] = (byte) 0xFF;
        pad[3] = 0x10;
        byte[] label = (name + "#" + n).getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        System.arraycopy(label, 0, pad, 4, Math.min(label.length, 184));
        for (int i = 2 + SEGMENT_SECONDS; i < PACKETS; i++) {
            out.write(pad, 0, 188);
        }
        return out.toByteArray();
    }

    /**
     * One video packet: a PES with the picture's PTS holding an access unit delimiter, SPS, PPS and an
     * IDR slice header (Baseline, 640x360), the rest of the packet filled by adaptation stuffing.
     */
    private static byte[] framePacket(int cc, long pts) {
        ByteArrayOutputStream pes = new ByteArrayOutputStream();
        pes.write(new byte[]{0x00, 0x00, 0x01, (byte) 0xE0, 0x00, 0x00, (byte) 0x80, (byte) 0x80, 0x05,
                (byte) (0x21 | (pts >> 29 & 0x0E)), (byte) (pts >> 22), (byte) (pts >> 14 | 1),
                (byte) (pts >> 7), (byte) (pts << 1 | 1)}, 0, 14);
        nal(pes, 0x09, "111");
        // SPS: profile 66, level 3.0, id 0, log2_max_frame_num 4, poc type 2, 1 ref frame,
        // 40x23 macroblocks, frame only, direct 8x8, bottom crop 4 (368 -> 360 lines), no VUI.
        nal(pes, 0x67, "01000010" + "11000000" + "00011110" + "1" + "1" + "011" + "010" + "0"
                + "00000101000" + "000010111" + "1" + "1" + "1" + "1" + "1" + "1" + "00101" + "0");
        nal(pes, 0x68, "1" + "1" + "0" + "0" + "1" + "1" + "1" + "0" + "00" + "1" + "1" + "1" + "1" + "0" + "0");
        // IDR slice: first macroblock 0, type I, PPS 0, frame_num 0, idr id 0, marking, qp delta 0, no deblocking.
        nal(pes, 0x65, "1" + "0001000" + "1" + "0000" + "1" + "00" + "1" + "010");
        byte[] payload = pes.toByteArray();
        byte[] p = new byte[188];
        java.util.Arrays.fill(p, (byte) 0xFF);
        p[0] = 0x47;
        p[1] = (byte) (0x40 | VIDEO_PID >> 8);
        p[2] = (byte) VIDEO_PID;
        p[3] = (byte) (0x30 | (cc & 0x0F));
        int stuffing = 183 - payload.length;
        p[4] = (byte) stuffing;
        p[5] = 0x00;
        System.arraycopy(payload, 0, p, 188 - payload.length, payload.length);
        return p;
    }

    /** A NAL unit with a start code: header byte, then the bits given, a stop bit and alignment. */
    private static void nal(ByteArrayOutputStream out, int header, String bits) {
        bits += "1";
        while (bits.length() % 8 != 0) {
            bits += "0";
        }
        out.write(new byte[]{0x00, 0x00, 0x00, 0x01, (byte) header}, 0, 5);
        for (int i = 0; i < bits.length(); i += 8) {
            out.write(Integer.parseInt(bits.substring(i, i + 8), 2));
        }
    }

    /** One TS packet carrying a PSI section (with its CRC appended), padded with 0xFF. */
    private static byte[] psiPacket(int pid, int cc, byte[] section) {
        byte[] p = new byte[188];
        java.util.Arrays.fill(p, (byte) 0xFF);
        p[0] = 0x47;
        p[1] = (byte) (0x40 | (pid >> 8 & 0x1F));
        p[2] = (byte) pid;
        p[3] = (byte) (0x10 | cc);
        p[4] = 0x00;
        System.arraycopy(section, 0, p, 5, section.length);
        int crc = crc32(section);
        int at = 5 + section.length;
        p[at] = (byte) (crc >>> 24);
        p[at + 1] = (byte) (crc >>> 16);
        p[at + 2] = (byte) (crc >>> 8);
        p[at + 3] = (byte) crc;
        return p;
    }

    /** CRC-32/MPEG-2 of PSI sections. */
    private static int crc32(byte[] data) {
        int crc = 0xFFFFFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 24;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc;
    }
}
