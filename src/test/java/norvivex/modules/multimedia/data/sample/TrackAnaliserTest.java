/*
 * Feeds synthetic packets one at a time into TrackAnaliser over a 60000 ms track and checks what
 * it gathers: session ids, audio source count, the drawn indicator, H.264 video detection gated by
 * the play record type, and the final length with and without compensation for timestamps that
 * jump back.
 */
package norvivex.modules.multimedia.data.sample;

import static norvivex.modules.TestMedia.rtp;
import static norvivex.modules.TestMedia.voice;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import norvivex.modules.multimedia.data.RtpPacket;

class TrackAnaliserTest {

    private static byte[] recorded(byte[] packet, long time) {
        // Appends a postfix carrying user id 3 and the given recorder time.
        return RtpPacket.recorderVarsPutToBuffer(packet, 3, time);
    }

    private static byte[] video(int seq, byte... payload) {
        // Wraps an RTP packet of payload type 96 in a session 5 envelope, using seq for both the
        // envelope and the RTP sequence.
        return voice(0x00, 5, seq, rtp(96, false, seq, 0, 1, payload));
    }

    private static TrackAnaliser analise(PlayRecord.RecordType type, int frames, boolean sps, int foreign) {
        // A null type passes an empty record list instead of a single record of that type.
        TrackAnaliser analiser = new TrackAnaliser(60000,
            type == null ? List.of() : List.of(new PlayRecord(1, "call", 0, 60000, "call.rec", type)));
        for (int i = 0; i < frames; i++) {
            // Frame 0 is 0x67 when sps is set, other frames below foreign are 0x80 and the rest
            // 0x41; with sps and foreign 3, frames 1 and 2 get 0x80.
            byte nal = (byte) (i == 0 && sps ? 0x67 : i < foreign ? 0x80 : 0x41);
            analiser.doAnaliseOne(video(i, nal, (byte) 0));
        }
        return analiser;
    }

    @Test
    void drawsIndicatorAndCollectsSessionsAndSources() {
        TrackAnaliser analiser = new TrackAnaliser(60000, List.of());
        analiser.doAnaliseOne(recorded(voice(0x00, 22, 0, rtp(100, false, 0, 0, 0xAB)), 0));
        // The three-byte packet still advances the index but adds no session or source.
        analiser.doAnaliseOne(new byte[3]);
        analiser.doAnaliseOne(recorded(voice(0x80, 21, 0, (byte) 1, (byte) 2), 30000));
        assertEquals(3, analiser.getIndex());
        assertEquals(Set.of(21L, 22L), analiser.getSessionIds());
        assertEquals(2, analiser.getAudioSourceCount());
        // After packets at 0 and 30000 ms, column 60 is grey and column 61 stays white.
        assertEquals(0xFF808080, analiser.getIndicator().getRGB(60, 0));
        assertEquals(0xFFFFFFFF, analiser.getIndicator().getRGB(61, 0));
        // The finished length is the last recorded time, 30000, not the 60000 passed to the
        // constructor.
        assertEquals(30000, analiser.doFinishAndFixLength());
    }

    @Test
    void detectsVideoOnlyWithEnoughH264FramesAndAnSps() {
        // Nine frames are one too few; ten frames count as video only with an SPS and no 0x80
        // frames.
        assertFalse(analise(PlayRecord.RecordType.GROUP_CALL_VIDEO, 9, true, 0).isVideoStreamDetected());
        TrackAnaliser video = analise(PlayRecord.RecordType.GROUP_CALL_VIDEO, 10, true, 0);
        assertTrue(video.isVideoStreamDetected());
        assertTrue(video.isVideoDataExists());
        assertFalse(analise(PlayRecord.RecordType.GROUP_CALL_VIDEO, 10, false, 0).isVideoStreamDetected());
        assertFalse(analise(PlayRecord.RecordType.GROUP_CALL_VIDEO, 10, true, 3).isVideoStreamDetected());
        // Without a video record type the same frames do not count as video data.
        assertFalse(analise(null, 10, true, 0).isVideoDataExists());
        assertFalse(analise(PlayRecord.RecordType.STREAM_AUDIO, 10, true, 0).isVideoDataExists());
    }

    @Test
    void compensatesOnlyJumpsBackOfMoreThanTwentySeconds() {
        TrackAnaliser analiser = new TrackAnaliser(60000, List.of());
        // 50000 to 45000 drops 5000 and is left alone; 45000 to 10000 drops 35000 and is shifted,
        // and 45120 means an offset of 35060, putting 10000 at 45060 and 10060 at 45120.
        for (long time : new long[] {50000, 45000, 10000, 10060}) {
            analiser.doAnaliseOneAutoCompensation(recorded(voice(0x80, 21, 0, (byte) 1), time));
        }
        assertEquals(45120, analiser.doFinishAndFixLength());
    }
}
