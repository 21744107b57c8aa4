package quarivia;

/**
 * One packet of audio between the stages of the audio queues: PCM (codec -1), G.711 (codec 0
 * PCMU, 8 PCMA) or an RTP payload. Also holds the G.711 codecs, RTP framing and the level meter.
 */
public class AudioPacket {
    public static final int PCM = -1;
    public static final int PCMU = 0;
    public static final int PCMA = 8;

    public int channel;
    public int codec;
    public byte[] data;
    public int length;
    public int sequence;
    public boolean silence;
    public long timestamp;
    public boolean valid;
    /** RTP marker bit, payload type and source of a received packet */
    boolean marker;
    long ssrc;

    public AudioPacket() {
    }

    public AudioPacket(byte[] data, int length, int codec, int channel) {
        this.data = data;
        this.length = length;
        this.codec = codec;
        this.channel = channel;
        this.valid = true;
    }

    public String describe() {
        return "codec " + codec + " len " + length + " seq " + sequence + " ts " + timestamp + " ch " + channel
                + (silence ? " silence" : "") + (valid ? "" : " invalid");
    }

    /** Parses an RTP packet (RFC 3550); null when it is not RTP version 2. */
    static AudioPacket parseRtp(byte[] b, int len, int channel) {
        if (len < 12 || ((b[0] & 0xC0) != 0x80)) {
            return null;
        }
        int head = 12 + 4 * (b[0] & 0x0F);
        if ((b[0] & 0x10) != 0 && len >= head + 4) { // header extension
            head += 4 + 4 * (((b[head + 2] & 0xFF) << 8) | (b[head + 3] & 0xFF));
        }
        int end = len;
        if ((b[0] & 0x20) != 0 && len > head) { // padding
            end -= b[len - 1] & 0xFF;
        }
        if (end < head) {
            return null;
        }
        AudioPacket p = new AudioPacket(java.util.Arrays.copyOfRange(b, head, end), end - head, b[1] & 0x7F, channel);
        p.marker = (b[1] & 0x80) != 0;
        p.sequence = ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
        p.timestamp = readInt(b, 4);
        p.ssrc = readInt(b, 8);
        return p;
    }

    static long readInt(byte[] b, int off) {
        return ((long) (b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    /** Builds an RTP packet with a 12-byte header. */
    static byte[] buildRtp(int payloadType, boolean marker, int seq, long ts, long ssrc, byte[] payload, int len) {
        byte[] b = new byte[12 + len];
        b[0] = (byte) 0x80;
        b[1] = (byte) ((marker ? 0x80 : 0) | (payloadType & 0x7F));
        b[2] = (byte) (seq >> 8);
        b[3] = (byte) seq;
        for (int i = 0; i < 4; i++) {
            b[4 + i] = (byte) (ts >> (24 - 8 * i));
            b[8 + i] = (byte) (ssrc >> (24 - 8 * i));
        }
        System.arraycopy(payload, 0, b, 12, len);
        return b;
    }

    /** G.711 µ-law byte of a 16-bit sample (the ITU reference rounding). */
    static byte linearToUlaw(int s) {
        s >>= 2;
        int mask = 0xFF;
        if (s < 0) {
            s = -s;
            mask = 0x7F;
        }
        s = Math.min(s, 8159) + 0x21;
        int seg = 0;
        while (seg < 8 && s > (0x40 << seg) - 1) {
            seg++;
        }
        return (byte) (seg >= 8 ? 0x7F ^ mask : ((seg << 4) | ((s >> (seg + 1)) & 0x0F)) ^ mask);
    }

    static int ulawToLinear(byte u) {
        int v = ~u & 0xFF;
        int t = (((v & 0x0F) << 3) + 0x84) << ((v & 0x70) >> 4);
        return (v & 0x80) != 0 ? 0x84 - t : t - 0x84;
    }

    /** G.711 A-law byte of a 16-bit sample (the ITU reference rounding). */
    static byte linearToAlaw(int s) {
        s >>= 3;
        int mask = 0xD5;
        if (s < 0) {
            mask = 0x55;
            s = -s - 1;
        }
        int seg = 0;
        while (seg < 8 && s > (0x20 << seg) - 1) {
            seg++;
        }
        return (byte) (seg >= 8 ? 0x7F ^ mask : ((seg << 4) | ((seg < 2 ? s >> 1 : s >> seg) & 0x0F)) ^ mask);
    }

    static int alawToLinear(byte a) {
        int v = (a ^ 0x55) & 0xFF;
        int t = (v & 0x0F) << 4;
        int seg = (v & 0x70) >> 4;
        if (seg == 0) {
            t += 8;
        } else if (seg == 1) {
            t += 0x108;
        } else {
            t = (t + 0x108) << (seg - 1);
        }
        return (v & 0x80) != 0 ? t : -t;
    }

    /** 16-bit little-endian PCM into G.711 of the given payload type; null for other codecs. */
    static byte[] encodeG711(byte[] pcm, int len, int codec) {
        if (codec != PCMU && codec != PCMA) {
            return null;
        }
        byte[] out = new byte[len / 2];
        for (int i = 0; i < out.length; i++) {
            int s = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
            out[i] = codec == PCMU ? linearToUlaw(s) : linearToAlaw(s);
        }
        return out;
    }

    /** G.711 of the given payload type into 16-bit little-endian PCM; null for other codecs. */
    static byte[] decodeG711(byte[] g, int len, int codec) {
        if (codec != PCMU && codec != PCMA) {
            return null;
        }
        byte[] out = new byte[len * 2];
        for (int i = 0; i < len; i++) {
            int s = codec == PCMU ? ulawToLinear(g[i]) : alawToLinear(g[i]);
            out[2 * i] = (byte) s;
            out[2 * i + 1] = (byte) (s >> 8);
        }
        return out;
    }

    /** Level of 16-bit PCM, 0 (-60 dBFS or quieter) to 100 (full scale), from its RMS. */
    static int level(byte[] pcm, int len) {
        double sum = 0;
        int n = len / 2;
        for (int i = 0; i < n; i++) {
            int s = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
            sum += (double) s * s;
        }
        if (n == 0 || sum == 0) {
            return 0;
        }
        double db = 10 * Math.log10(sum / n) - 20 * Math.log10(32768);
        return (int) Math.max(0, Math.min(100, Math.round(100 + db * 100 / 60)));
    }

    /** Multiplies 16-bit PCM by gain in place, or adds other PCM when add is given. */
    static void mix(byte[] pcm, int len, double gain, byte[] add) {
        for (int i = 0; i + 1 < len; i += 2) {
            int s = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
            s = add != null ? s + (i + 1 < add.length ? (short) ((add[i] & 0xFF) | (add[i + 1] << 8)) : 0) : (int) Math.round(s * gain);
            s = Math.max(-32768, Math.min(32767, s));
            pcm[i] = (byte) s;
            pcm[i + 1] = (byte) (s >> 8);
        }
    }

    /** PCM waiting to be mixed into a stream (conference parties, sounds, recordings). */
    static class Fifo {
        private final java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        private final int max;

        Fifo(int maxBytes) {
            max = maxBytes;
        }

        synchronized void write(byte[] pcm, int off, int len) {
            buf.write(pcm, off, len);
            if (buf.size() > max) { // keep the newest audio
                byte[] all = buf.toByteArray();
                buf.reset();
                int keep = (max / 2) & ~1;
                buf.write(all, all.length - keep, keep);
            }
        }

        synchronized int size() {
            return buf.size();
        }

        /** Takes up to len bytes, the rest of the array left zero. */
        synchronized byte[] read(int len) {
            byte[] all = buf.toByteArray();
            byte[] out = new byte[len];
            int n = Math.min(len, all.length);
            System.arraycopy(all, 0, out, 0, n);
            buf.reset();
            buf.write(all, n, all.length - n);
            return out;
        }
    }
}
