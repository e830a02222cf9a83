/*
 * Reorders RTP packets per session and filters H.264 packets before handing each one to a payload
 * reader. accept holds packets that arrive ahead of the next expected number and releases them
 * through processPacket once the gap fills, or skips the gap when more than MAX_RTP_BUFFER_SIZE
 * packets wait. processPacket records the released number and, for payload type 96, asks the
 * session's H264PictureTracker whether a packet after a gap may pass. Other payloads go straight
 * to the Opus reader. All per-session state lives in four maps keyed by session id, which clean
 * empties.
 */
package norvivex.modules.multimedia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

import norvivex.modules.multimedia.data.RtpPacket;
import norvivex.modules.multimedia.data.StreamTo;
import norvivex.modules.multimedia.data.payload_reader.PayloadReader;

public class DecodeStreamRectifier implements Consumer<RtpPacket> {

  public final static int MAX_RTP_BUFFER_SIZE = 5;

  /**
   * A packet this many numbers or fewer behind the last released one is a duplicate or arrived
   * too late; one further behind is taken as a wrap or restart of the numbering.
   */
  public final static int MAX_MISORDER = 100;

  private static final Logger LOGGER = Logger.getLogger(DecodeStreamRectifier.class.getName());

  /**
   * Last sequence number released to processPacket per session; when absent it counts as -1, so a
   * new session's first packet is in order only if numbered 0.
   */
  private final Map<Long, Integer> seqNumberBySessionOrder = new HashMap<>();
  /**
   * Last sequence number passed to a reader; for H.264 it moves only when a packet is let through,
   * so a refused packet leaves the gap open for the packets after it.
   */
  private final Map<Long, Integer> seqNumberBySessionFilter = new HashMap<>();
  private final Map<Long, H264PictureTracker> pictureBySession = new HashMap<>();
  private final Map<Long, List<RtpPacket>> rtpBufferBySid = new ConcurrentHashMap<>();

  private final PayloadReader h264PayloadReader;
  private final PayloadReader opusPayloadReader;

  private Runnable onPacketSkipCallback;

  public DecodeStreamRectifier(Consumer<StreamTo> addPacket,
                               PayloadReader h264PayloadReader,
                               PayloadReader opusPayloadReader) {

    this.h264PayloadReader = h264PayloadReader;
    this.opusPayloadReader = opusPayloadReader;
    // Both readers deliver their output to the same addPacket consumer.
    this.h264PayloadReader.setConsumer(addPacket);
    this.opusPayloadReader.setConsumer(addPacket);
  }

  public DecodeStreamRectifier(Consumer<StreamTo> addPacket,
                               PayloadReader h264PayloadReader,
                               PayloadReader opusPayloadReader,
                               Runnable onPacketSkipCallback) {

    this(addPacket, h264PayloadReader, opusPayloadReader);
    this.onPacketSkipCallback = onPacketSkipCallback;
  }

  @Override
  public void accept(RtpPacket rtpPacket) {

    if (rtpPacket == null) {
      return;
    }

    List<RtpPacket> rtpBuffer = rtpBufferBySid.get(rtpPacket.sessionId());
    if (rtpBuffer == null) {
      rtpBuffer = new CopyOnWriteArrayList<>();
      rtpBufferBySid.put(rtpPacket.sessionId(), rtpBuffer);
    }

    Integer lastSequenceNumber = lastSequenceNumbetBySession(seqNumberBySessionOrder, rtpPacket);

    // Example with last 20: packet 15 gives behind 5 and is dropped silently, while packet 25
    // gives -5 and waits in the buffer. After last 65535, packet 3 gives 65532, beyond
    // MAX_MISORDER, and is buffered too.
    int behind = lastSequenceNumber - rtpPacket.sequenceNumber();
    if (rtpPacket.sequenceNumber() == (lastSequenceNumber + 1)) {
      processPacket(rtpPacket);
    } else if (behind < 0 || behind > MAX_MISORDER) {
      rtpBuffer.add(rtpPacket);
    }

    List<RtpPacket> toRemove = new ArrayList<>();

    do {
      int snMin = Integer.MAX_VALUE;
      long snMinSessionId = -1;

      toRemove.clear();

      // Find in rtpBuffer packet with next sequence number.
      for (RtpPacket r : rtpBuffer) {
        // processPacket updates the order map, so each packet released here raises the expected
        // number for the rest of this scan.
        lastSequenceNumber = lastSequenceNumbetBySession(seqNumberBySessionOrder, r);
        if (lastSequenceNumber + 1 == r.sequenceNumber()) {
          processPacket(r);
          toRemove.add(r);
        } else if (snMin > r.sequenceNumber()) {
          snMin = r.sequenceNumber();
          snMinSessionId = r.sessionId();
        }
      }

      // Example: last released 10, and the buffer holds 12 to 17 with no 11. With six packets
      // waiting, 11 is given up and the run from 12 is released. Any packets the list holds out of
      // order are picked up by the next pass of the loop.
      if (toRemove.size() == 0 && rtpBuffer.size() > MAX_RTP_BUFFER_SIZE) {
        // Packet was lost, rather skip one than drop whole buffer
        lastSequenceNumber = snMin - 1;
        for (RtpPacket r : rtpBuffer) {
          if (snMinSessionId == r.sessionId() && lastSequenceNumber + 1 == r.sequenceNumber()) {
            processPacket(r);
            lastSequenceNumber++;
            toRemove.add(r);
          }
        }
      }

      rtpBuffer.removeAll(toRemove);

    } while (toRemove.size() > 0);

  }

  @NotNull
  public Integer lastSequenceNumbetBySession(Map<Long, Integer> lastFrameMap, RtpPacket rtpPacket) {
    Integer lastSequenceNumber = lastFrameMap.get(rtpPacket.sessionId());
    if (lastSequenceNumber == null) {
      lastSequenceNumber = -1;
    }
    return lastSequenceNumber;
  }

  public void processPacket(RtpPacket rtpPacket) {

    seqNumberBySessionOrder.put(rtpPacket.sessionId(), rtpPacket.sequenceNumber());
    int lastSequenceNumber = lastSequenceNumbetBySession(seqNumberBySessionFilter, rtpPacket);

    PayloadReader payloadReader;

    // Payload type 96 is handled as H.264.
    if (rtpPacket.payloadType() == 96) {

      byte nalu = (rtpPacket.payload() != null && rtpPacket.payload().length > 0)
          ? (byte) (rtpPacket.payload()[0] & 0x1f) : (byte) 0;
      // For a fragmentation unit, the real NAL type sits in the low five bits of the second byte.
      if (nalu == H264PictureTracker.NAL_FU_A) {
        nalu = (rtpPacket.payload() != null && rtpPacket.payload().length > 1)
            ? (byte) (rtpPacket.payload()[1] & 0x1f) : (byte) 0;
      } else if (nalu == 24) {
        // A STAP-A aggregation: the first unit's NAL header follows its two-byte size.
        nalu = rtpPacket.payload().length > 3 ? (byte) (rtpPacket.payload()[3] & 0x1f) : (byte) 0;
      }

      // After a gap, pass only SPS or a slice that continues the reference chain.
      H264PictureTracker picture = pictureBySession.computeIfAbsent(
          rtpPacket.sessionId(), id -> new H264PictureTracker());
      // The gap is measured against the filter map, so a gap skipped in the buffer is checked
      // here. Example: last passed 40 and packet 43 means two missing numbers. After a refusal,
      // the tracker rejects every continuation, so later gaps are crossed only by an SPS.
      if (lastSequenceNumber + 1 < rtpPacket.sequenceNumber() && nalu != H264PictureTracker.NAL_SPS
          && !picture.continuesAfterGap(rtpPacket, rtpPacket.sequenceNumber() - lastSequenceNumber - 1)) {
        picture.dropped();
        if (onPacketSkipCallback != null) {
          onPacketSkipCallback.run();
        }
        return;
      }

      picture.letThrough(rtpPacket, nalu);

      seqNumberBySessionFilter.put(rtpPacket.sessionId(), rtpPacket.sequenceNumber());

      payloadReader = h264PayloadReader;

    } else {

      // Other payloads: the filter position only advances when in order
      if (lastSequenceNumber + 1 == rtpPacket.sequenceNumber()) {
        seqNumberBySessionFilter.put(rtpPacket.sessionId(), rtpPacket.sequenceNumber());
      }

      payloadReader = opusPayloadReader;
    }

    payloadReader.consume(rtpPacket.sessionId(), rtpPacket);
  }

  /**
   * Afterwards every session starts over from -1, as if never seen.
   */
  public void clean() {
    rtpBufferBySid.clear();
    seqNumberBySessionOrder.clear();
    seqNumberBySessionFilter.clear();
    pictureBySession.clear();
  }

  /**
   * Counts packets still waiting in the buffers for a missing number.
   */
  public int getUnprocessedPacketCount() {
    int res = 0;
    for (Long key : rtpBufferBySid.keySet()) {
      res += rtpBufferBySid.get(key).size();
    }
    return res;
  }

  public void acceptPlayback(RtpPacket rtpPacket) {
    if (rtpPacket != null && !seqNumberBySessionOrder.containsKey(rtpPacket.sessionId())) {
      // Seeding one below the first packet's number lets playback start at any number without
      // waiting for the buffer to overflow.
      seqNumberBySessionOrder.put(rtpPacket.sessionId(), rtpPacket.sequenceNumber() - 1);
    }
    accept(rtpPacket);
  }
}
