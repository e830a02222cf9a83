/*
 * Covers MediaSample bookkeeping: keeping tunnel packets by the type in the top three bits of
 * their first byte, per-index audio compensation, and the decryption fragment, key and
 * resume-index state.
 */
package norvivex.modules.multimedia.data.sample;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.protobuf.ByteString;

import de.vontis.vontis.NorvivexProto;

class MediaSampleTest {

    /**
     * JUnit creates a new test instance per test method, so every test starts from an untouched
     * sample.
     */
    private final MediaSample sample = new MediaSample(10);

    @Test
    void keepsOnlyVoicePackets() {
        List<NorvivexProto.UDPTunnel> answer = new ArrayList<>();
        for (int type = 0; type < 8; type++) {
            // Shifting by 5 puts types 0 to 7 into the top three bits; only 0, 2 and 4 must
            // survive.
            answer.add(NorvivexProto.UDPTunnel.newBuilder().setPacket(ByteString.copyFrom(new byte[] {(byte) (type << 5)})).build());
        }
        sample.setAudioProto(answer);
        assertEquals(List.of(0, 2, 4), sample.getAudio().stream().map(p -> (p[0] >> 5) & 7).toList());
    }

    @Test
    void backFillsCompensationForHeldPackets() {
        sample.appendAudio(List.of(new byte[1], new byte[1]), 0);
        sample.appendAudio(List.of(new byte[1]), 40);
        sample.addAudio(new byte[1]);
        // Only index 2, the packet appended with 40, carries compensation; the batch appended with
        // 0 and the packet from addAudio report 0.
        assertEquals(List.of(0L, 0L, 40L, 0L, 0L),
            List.of(0, 1, 2, 3, 4).stream().map(sample::getAudioCompensation).toList());
    }

    @Test
    void keepsDecryptionBookkeeping() {
        sample.setDecryptionAskedFragment(7);
        sample.cancelDecryptionForAskedFragment();
        assertTrue(sample.isDecryptionCancelledForFragment(7));
        assertEquals(MediaSample.NO_FRAGMENT, sample.getDecryptionAskedFragment());
        // Empty, null and repeated keys are dropped while first-seen order is kept, and below a
        // negative resume index is clamped to 0.
        for (String key : new String[] {"a", "", null, "a", "b"}) {
            sample.rememberDecryptionKey(key);
        }
        assertEquals(List.of("a", "b"), sample.getRememberedDecryptionKeys());
        sample.setDecryptionResumeIndex(-3);
        assertEquals(0, sample.getDecryptionResumeIndex());
    }
}
