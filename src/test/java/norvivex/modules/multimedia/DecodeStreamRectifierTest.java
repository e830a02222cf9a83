/*
 * Tests DecodeStreamRectifier with voice envelopes wrapping RTP, parsed by RtpPacket.parse.
 * Payload type 96 reaches the h264 reader and 100 the opus reader, and each logs "session:seq".
 * The last constructor argument counts skips. accept holds packets until their session's numbers
 * run in order. acceptPlayback may begin mid-sequence. processPacket is fed directly to check gap
 * handling at picture boundaries.
 */
package norvivex.modules.multimedia;

import static norvivex.modules.TestMedia.rtp;
import static norvivex.modules.TestMedia.voice;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import norvivex.modules.multimedia.data.RtpPacket;
import norvivex.modules.multimedia.data.StreamTo;
import norvivex.modules.multimedia.data.payload_reader.PayloadReader;

class DecodeStreamRectifierTest {

  private static final byte[] SPS = {0x67, 0x42, 0x00, 0x1E, (byte) 0xF4, (byte) 0xF0};
  private static final byte[] STAP_A_SPS = {0x18, 0x00, 0x06, 0x67, 0x42, 0x00, 0x1E, (byte) 0xF4, (byte) 0xF0};
  private static final byte[] IDR = {0x65, (byte) 0xE0, 0x00};

  private final List<String> h264 = new CopyOnWriteArrayList<>();
  private final List<String> opus = new CopyOnWriteArrayList<>();
  private int skipped;
  /**
   * The first handler ignores its packets, and each skip callback adds one to skipped.
   */
  private final DecodeStreamRectifier rectifier =
      new DecodeStreamRectifier(packet -> { }, reader(h264), reader(opus), () -> skipped++);

  private static PayloadReader reader(List<String> log) {
    return new PayloadReader() {
      public void setConsumer(Consumer<StreamTo> consumer) {
      }

      public void consume(long sessionId, RtpPacket packet) {
        log.add(sessionId + ":" + packet.sequenceNumber());
      }
    };
  }

  private static RtpPacket packet(long session, int seq, int payloadType, boolean marker, long ts, byte... payload) {
    // The header is 0x00 and the SSRC is 1; the RTP sequence equals the envelope sequence.
    byte[] envelope = voice(0x00, session, seq, rtp(payloadType, marker, seq, ts, 1, payload));
    return RtpPacket.parse(envelope, envelope.length);
  }

  /** A P slice starting a picture with the given frame_num (log2_max_frame_num 4). */
  private static byte[] slice(int frameNum) {
    return new byte[] {0x41, (byte) (0xE0 | frameNum << 1), 0x00};
  }

  @Test
  void releasesEachSessionInOrderToItsReader() {
    rectifier.accept(packet(1, 1, 100, false, 0));
    rectifier.accept(packet(2, 1, 96, false, 0, IDR));
    // Seq 1 of both sessions waits for seq 0, so two packets are held.
    assertEquals(2, rectifier.getUnprocessedPacketCount());
    // Seq 0 releases itself and then the held seq 1.
    rectifier.accept(packet(1, 0, 100, false, 0));
    rectifier.accept(packet(2, 0, 96, false, 0, SPS));
    rectifier.accept(packet(1, 2, 100, false, 0));
    assertEquals(List.of("1:0", "1:1", "1:2"), opus);
    assertEquals(List.of("2:0", "2:1"), h264);
    assertEquals(0, rectifier.getUnprocessedPacketCount());

    rectifier.clean();
    rectifier.accept(packet(1, 3, 100, false, 0));
    // After clean, session 1's seq 3 is held again rather than released.
    assertEquals(1, rectifier.getUnprocessedPacketCount());
  }

  @Test
  void skipsLostNumberOnlyWhenTooManyWait() {
    rectifier.accept(packet(3, 0, 100, false, 0));
    for (int seq = 2; seq <= 6; seq++) {
      rectifier.accept(packet(3, seq, 100, false, 0));
    }
    // While 1 is missing, five waiting packets (2 to 6) release nothing.
    assertEquals(List.of("3:0"), opus);
    // A sixth waiting packet makes the rectifier give up on 1 and release 2 to 7 in order.
    rectifier.accept(packet(3, 7, 100, false, 0));
    assertEquals(List.of("3:0", "3:2", "3:3", "3:4", "3:5", "3:6", "3:7"), opus);
    // The lost number arriving late and a repeat are dropped; a wrap far behind waits in the buffer.
    rectifier.accept(packet(3, 1, 100, false, 0));
    rectifier.accept(packet(3, 7, 100, false, 0));
    assertEquals(0, rectifier.getUnprocessedPacketCount());
    rectifier.acceptPlayback(packet(6, 65535, 100, false, 0));
    rectifier.accept(packet(6, 0, 100, false, 0));
    assertEquals(1, rectifier.getUnprocessedPacketCount());
  }

  @Test
  void playbackStartsMidSequence() {
    // Playback releases from 40 without waiting for lower numbers.
    rectifier.acceptPlayback(packet(4, 40, 100, false, 0));
    rectifier.acceptPlayback(packet(4, 41, 100, false, 0));
    assertEquals(List.of("4:40", "4:41"), opus);
  }

  // processPacket is where accept hands each released packet; gaps reach it when numbers were lost.
  @Test
  void bridgesSmallGapsAtAPictureBoundary() {
    rectifier.processPacket(packet(9, 0, 96, false, 0, SPS));
    rectifier.processPacket(packet(9, 1, 96, true, 0, IDR));
    // Gaps of one lost number (1→3) and two (3→6) are bridged. At three lost numbers (6→10) the
    // slice is dropped, and skipped goes up once.
    rectifier.processPacket(packet(9, 3, 96, true, 3000, slice(1)));
    rectifier.processPacket(packet(9, 6, 96, true, 6000, slice(2)));
    rectifier.processPacket(packet(9, 10, 96, true, 9000, slice(3)));
    assertEquals(List.of("9:0", "9:1", "9:3", "9:6"), h264);
    assertEquals(1, skipped);
  }

  @Test
  void dropsBrokenChainUntilSps() {
    rectifier.processPacket(packet(9, 0, 96, false, 0, SPS));
    rectifier.processPacket(packet(9, 1, 96, true, 0, IDR));
    // frame_num 5 after the IDR breaks the chain, so this slice and the next are dropped until the
    // SPS at seq 5; skipped counts two.
    rectifier.processPacket(packet(9, 3, 96, true, 3000, slice(5)));
    rectifier.processPacket(packet(9, 4, 96, true, 6000, slice(1)));
    rectifier.processPacket(packet(9, 5, 96, false, 9000, SPS));
    // An SPS aggregated first in a STAP-A also restarts the chain.
    rectifier.processPacket(packet(9, 8, 96, false, 12000, STAP_A_SPS));
    assertEquals(List.of("9:0", "9:1", "9:5", "9:8"), h264);
    assertEquals(2, skipped);
  }
}
