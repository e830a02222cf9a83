/*
 * Tests playback of recorded MediaSamples through playSample. Packets are voice packets with
 * recorder values. Encrypted ones have the 0x10 header bit set and their payload XOR-scrambled by
 * flip, which the test Provider undoes when the keys include "secret". Each play sets Playing,
 * waits for the engine to change the state, then reads the output. Checks cover frame counts,
 * final state, play position, asking for a key and resuming, RTP-wrapped payloads, filler for a
 * cancelled fragment, and reserved ids.
 */
package norvivex.modules.audio;

import static norvivex.modules.TestMedia.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import norvivex.modules.multimedia.data.RtpPacket;
import norvivex.modules.multimedia.data.sample.MediaSample;
import norvivex.modules.multimedia.data.sample.MediaSampleState;
import norvivex.modules.multimedia.data.stream.PacketDataStream;
import norvivex.modules.multimedia.encryption.EncryptionProvider;

@Timeout(60)
class PlaybackTest {

    private final JavaAudioEngine engine = new JavaAudioEngine();
    private final Provider provider = new Provider();

    @BeforeEach
    void start() throws Exception {
        clearOutput();
        engine.start();
    }

    @AfterEach
    void stop() throws Exception {
        engine.prepareToStop();
        awaitOutput();
    }

    /** Opus voice packets of session 21, recorded by user 3 every 60 ms; header 0x90 marks them encrypted. */
    private static MediaSample sample(int count, int plain) {
        // The first plain packets get header 0x80; the rest get 0x90 and are flipped. sample(6, 2)
        // makes packets 0 and 1 plain and 2 to 5 encrypted.
        List<byte[]> frames = opusTone(count, 8000);
        List<byte[]> packets = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            byte[] packet = RtpPacket.recorderVarsPutToBuffer(voice(i < plain ? 0x80 : 0x90, 21, i, frames.get(i)), 3, i * 60L);
            packets.add(i < plain ? packet : flip(packet));
        }
        MediaSample sample = new MediaSample(count);
        sample.setAudio(packets);
        // The sample is marked encrypted only when at least one packet is.
        sample.setEncrypted(plain < count);
        return sample;
    }

    private byte[] play(MediaSample sample) throws Exception {
        sample.setState(MediaSampleState.Playing);
        engine.playSample(sample);
        while (sample.getState() == MediaSampleState.Playing) {
            Thread.sleep(20);
        }
        return awaitOutput();
    }

    /** The test's cipher: flips the voice payload; header and recorder postfix stay readable. */
    private static byte[] flip(byte[] packet) {
        byte[] out = packet.clone();
        PacketDataStream in = new PacketDataStream(out);
        // Skips the header byte and the session and sequence varints, then reads the length, so
        // only payload bytes are changed. Applying flip twice restores the packet.
        in.next();
        in.readLong();
        in.readLong();
        long length = in.readLong();
        for (int i = in.size(); i < in.size() + length; i++) {
            out[i] ^= 0x5A;
        }
        return out;
    }

    private static byte[] read(PacketDataStream packet) {
        // Takes every byte left from the stream's current position.
        byte[] data = new byte[packet.left()];
        packet.dataBlock(data, data.length);
        return data;
    }

    /** Opens packets marked encrypted with the key "secret"; the filler is the packet opened anyway. */
    private static class Provider implements EncryptionProvider {
        boolean filler;

        public PacketDataStream decrypt(PacketDataStream packet, boolean substituteFiller, List<String> keys) {
            byte[] data = read(packet);
            // A packet opens only when the keys hold "secret" and its first byte has the 0x10 bit;
            // otherwise the result is null.
            return keys.contains("secret") && (data[0] & 0x10) != 0 ? new PacketDataStream(flip(data)) : null;
        }

        public PacketDataStream decryptOrSubstituteFiller(PacketDataStream packet, List<String> keys) {
            // The filler ignores the keys: it is the payload unflipped whenever filler is on.
            return filler ? new PacketDataStream(flip(read(packet))) : null;
        }
    }

    @Test
    void playsRecordedVoiceAndRewinds() throws Exception {
        MediaSample sample = sample(8, 8);
        assertEquals(8 * FRAME_BYTES, play(sample).length);
        assertEquals(MediaSampleState.Downloaded, sample.getState());
        // After playing to the end, the state is Downloaded and the position is back at 0.
        assertEquals(0, sample.getPlayTimePosition());
    }

    @Test
    void playTimePositionSkipsEarlierPackets() throws Exception {
        MediaSample sample = sample(8, 8);
        // Packets are 60 ms apart, so from 300 ms only those at 300, 360 and 420 play: 3 frames.
        sample.setPlayTimePosition(300);
        assertEquals(3 * FRAME_BYTES, play(sample).length);
    }

    @Test
    void asksForKeyThenResumesWithIt() throws Exception {
        engine.setEncryptionProvider(provider);
        MediaSample sample = sample(6, 2);
        // The two plain packets play, then playback stops at the first encrypted one (index 2) and
        // asks for fragment 3.
        assertEquals(2 * FRAME_BYTES, play(sample).length);
        assertEquals(MediaSampleState.NeedToDecryption, sample.getState());
        assertEquals(3, sample.getDecryptionAskedFragment());
        assertEquals(2, sample.getDecryptionResumeIndex());
        assertFalse(sample.isDecryptionKeyRejected());

        // A second play with no key marks the key rejected.
        play(sample);
        assertTrue(sample.isDecryptionKeyRejected());

        sample.rememberDecryptionKey("secret");
        clearOutput();
        // With the key, packets 2 to 5 play, 4 frames, and the asked fragment resets.
        assertEquals(4 * FRAME_BYTES, play(sample).length);
        assertEquals(MediaSampleState.Downloaded, sample.getState());
        assertTrue(sample.isDecryptionProven());
        assertEquals(MediaSample.NO_FRAGMENT, sample.getDecryptionAskedFragment());
    }

    @Test
    void playsDecryptedRtpEnvelopes() throws Exception {
        engine.setEncryptionProvider(provider);
        List<byte[]> frames = opusTone(3, 8000);
        List<byte[]> packets = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Header 0x10 alone marks encryption. The payload is an RTP packet of type 100
            // carrying the Opus frame, and flip scrambles all of it.
            packets.add(flip(RtpPacket.recorderVarsPutToBuffer(voice(0x10, 21, i, rtp(100, false, i, 0, 1, frames.get(i))), 3, i * 60L)));
        }
        MediaSample sample = new MediaSample(3);
        sample.setAudio(packets);
        sample.setEncrypted(true);
        sample.rememberDecryptionKey("secret");
        assertEquals(3 * FRAME_BYTES, play(sample).length);
    }

    @Test
    void cancelledFragmentPlaysFillerOrIsSkipped() throws Exception {
        engine.setEncryptionProvider(provider);
        MediaSample sample = sample(4, 0);
        sample.setDecryptionAskedFragment(3);
        sample.cancelDecryptionForAskedFragment();
        provider.filler = true;
        // All four packets are encrypted and fragment 3 is cancelled. With filler on, each still
        // plays one frame; with filler off, nothing plays, yet the state still ends Downloaded.
        assertEquals(4 * FRAME_BYTES, play(sample).length);

        provider.filler = false;
        clearOutput();
        assertEquals(0, play(sample).length);
        assertEquals(MediaSampleState.Downloaded, sample.getState());
    }

    @Test
    void reservedIdsStayAboveTheReservedRange() {
        // Per these cases, 5 maps to MAX_VALUE − 5, while -1 and MAX_VALUE − 3 come back
        // unchanged.
        assertEquals(Integer.MAX_VALUE - 5, PlayTimeOrientedThread.getUniqueId(5));
        assertEquals(-1, PlayTimeOrientedThread.getUniqueId(-1));
        assertEquals(Integer.MAX_VALUE - 3, PlayTimeOrientedThread.getUniqueId(Integer.MAX_VALUE - 3));
    }
}
