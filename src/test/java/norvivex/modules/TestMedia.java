/*
 * Shared test helpers. They build voice packets (header, varint session, sequence and length, then
 * payload) and raw RTP packets. They also make 440 Hz 48 kHz PCM tones, Opus frames of them, and
 * RMS levels. Played audio is read from target/audio-out.raw: tests call clearOutput first, then
 * awaitOutput waits until the file stops growing.
 */
package norvivex.modules;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jitsi.impl.neomedia.codec.audio.opus.Opus;

import norvivex.modules.multimedia.data.stream.PacketDataStream;

/** Builds the tests' packets and sound, and reads what the sound-card stand-in played. */
public final class TestMedia {

    public static final Path OUT = Path.of("target/audio-out.raw");
    /** Bytes of one decoded 60 ms frame. */
    public static final int FRAME_BYTES = 5760;

    /** Header byte, session, sequence and payload length, then the payload. */
    public static byte[] voice(int header, long session, long seq, byte... payload) {
        // The headroom covers one header byte plus three varints of up to 9 bytes each.
        byte[] buffer = new byte[28 + payload.length];
        PacketDataStream out = new PacketDataStream(buffer);
        out.append(header);
        out.writeLong(session);
        out.writeLong(seq);
        out.writeLong(payload.length);
        System.arraycopy(payload, 0, buffer, out.size(), payload.length);
        // This trims the buffer to the bytes actually written.
        return Arrays.copyOf(buffer, out.size() + payload.length);
    }

    /**
     * Builds a 12-byte RTP header: version 2, the marker bit above the payload type, a big-endian
     * 16-bit sequence, then 32-bit timestamp and SSRC.
     */
    public static byte[] rtp(int payloadType, boolean marker, int seq, long timestamp, long ssrc, byte... payload) {
        byte[] p = new byte[12 + payload.length];
        p[0] = (byte) 0x80;
        p[1] = (byte) ((marker ? 0x80 : 0) | payloadType);
        p[2] = (byte) (seq >> 8);
        p[3] = (byte) seq;
        for (int i = 0; i < 4; i++) {
            // The shifts 24, 16, 8 and 0 write the values big-endian.
            p[4 + i] = (byte) (timestamp >> (24 - 8 * i));
            p[8 + i] = (byte) (ssrc >> (24 - 8 * i));
        }
        System.arraycopy(payload, 0, p, 12, payload.length);
        return p;
    }

    /**
     * Produces 16-bit little-endian mono samples. An amplitude of 8000 gives an RMS near 8000/√2 ≈
     * 5657.
     */
    public static byte[] tone(int samples, int amplitude) {
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            int s = (int) (amplitude * Math.sin(2 * Math.PI * 440 * i / 48000));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** 60 ms Opus frames of a 440 Hz tone. */
    public static List<byte[]> opusTone(int count, int amplitude) {
        return opusTone(count, amplitude, 2880);
    }

    /** Opus frames of frameSamples samples each, of a 440 Hz tone. */
    public static List<byte[]> opusTone(int count, int amplitude, int frameSamples) {
        // A single encoder carries its state across all the frames.
        long encoder = Opus.encoder_create(48000, 1);
        // One continuous tone is cut into frames, so frame borders have no phase jumps; frame i
        // covers bytes i·2·frameSamples to (i+1)·2·frameSamples.
        byte[] pcm = tone(frameSamples * count, amplitude);
        List<byte[]> frames = new ArrayList<>();
        byte[] out = new byte[4000];
        for (int i = 0; i < count; i++) {
            frames.add(Arrays.copyOf(out, Opus.encode(encoder, Arrays.copyOfRange(pcm, i * frameSamples * 2, (i + 1) * frameSamples * 2), 0, frameSamples, out, 0, out.length)));
        }
        Opus.encoder_destroy(encoder);
        return frames;
    }

    public static double rms(byte[] pcm, int from, int to) {
        double sum = 0;
        for (int i = from; i + 1 < to; i += 2) {
            // The low byte is masked to unsigned and the high byte keeps its sign, giving a signed
            // 16-bit sample.
            int s = (pcm[i] & 0xFF) | (pcm[i + 1] << 8);
            sum += (double) s * s;
        }
        // The divisor is the sample count, e.g. 5760 bytes give 2880 samples.
        return Math.sqrt(sum / ((to - from) / 2));
    }

    /** What the stand-in has played once its file stops growing for a second. */
    public static byte[] awaitOutput() throws Exception {
        // Starting at -1 means the first reading never counts as settled, even when the file is
        // missing (size 0).
        long size = -1;
        for (int i = 0; i < 100; i++) {
            Thread.sleep(1000);
            long now = Files.exists(OUT) ? Files.size(OUT) : 0;
            // The loop stops once two readings a second apart match, or after 100 seconds.
            if (now == size) {
                break;
            }
            size = now;
        }
        return Files.exists(OUT) ? Files.readAllBytes(OUT) : new byte[0];
    }

    public static void clearOutput() throws IOException {
        Files.deleteIfExists(OUT);
    }
}
