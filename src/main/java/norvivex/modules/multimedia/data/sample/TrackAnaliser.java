package norvivex.modules.multimedia.data.sample;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import norvivex.modules.multimedia.data.RtpPacket;
import norvivex.modules.multimedia.data.sample.PlayRecord.RecordType;
import norvivex.modules.multimedia.data.stream.PacketDataStream;

/**
 * Scans a track packet by packet. It draws a one-pixel-high position indicator, collects session
 * ids and PT100 SSRCs, and counts PT96 H.264 frames for video detection.
 */
public class TrackAnaliser
{

    /**
     * 20000 ms. With auto-compensation, a timestamp further than this behind the last one is
     * treated as a jump back.
     */
    private static final long MAX_FRAGMENT_DURATION = java.util.concurrent.TimeUnit.SECONDS.toMillis(20);

    /** How many of the PT96 frames must be H.264 NALs to call the track a video stream. */
    private static final double H264_STREAM_FRACTION_THRESHOLD = 0.9;

    /** Below this many PT96 frames the detection is withheld - too few frames to tell. */
    private static final int MIN_PT96_FRAMES_FOR_STREAM_DETECTION = 10;

    /** Indicator color for packets of an encrypted track. */
    private static final java.awt.Color ENCRYPTED_COLOR = java.awt.Color.GRAY.darker();

    private final Map<Long, Long> compensationTimes;
    public int indicatorWidth;
    private final Long processTime;
    // All session ids seen in the track.
    private final Set<Long> sessionIds = new HashSet<>();
    private final Set<Long> audioSsrcs = new HashSet<>();
    private long index;
    // Set once an unencrypted PT96 H.264 frame is seen in a track whose
    // record type is not a voice type.
    private volatile boolean videoDataExists;
    private java.awt.image.BufferedImage indicator;
    private Graphics indGraphics;
    private long trackLength;
    // Record type of the first call line entry; individual voice call when
    // the call line is empty.
    private final PlayRecord.RecordType recordType;
    private final List<PlayRecord> callLine;
    private long oldTime;
    private TasstVideoExport tasstVideoExport;
    private long compensationTime = 0;
    private long pt96FrameCount;
    private long h264FrameCount;
    private boolean spsSeen;

    public TrackAnaliser(long trackLength, List<PlayRecord> callLine) {
        this.trackLength = trackLength;
        this.callLine = callLine;
        this.index = 0;
        this.compensationTimes = new TreeMap<>();
        this.videoDataExists = false;
        this.pt96FrameCount = 0;
        this.h264FrameCount = 0;
        this.spsSeen = false;
        this.recordType = (callLine != null && callLine.size() > 0) ? callLine.get(0).getRecordType()
                : RecordType.INDIVIDUAL_CALL_VOICE;

        createIndicator();
        processTime = 0L;
    }

    private void createIndicator() {
        // Width is trackLength / 500 clamped to the range 10 to 2000. For example, 60000 gives
        // 120, 3000 gives 10 and 2000000 gives 2000.
        indicatorWidth = (int) Math.min(Math.max(10L, trackLength / 500L), 2000L);
        indicator = new java.awt.image.BufferedImage(indicatorWidth, 1, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        indGraphics = indicator.getGraphics();
        indGraphics.setColor(Color.WHITE);
        indGraphics.fillRect(0, 0, indicatorWidth, 1);
        indGraphics.setColor(Color.gray);
    }

    private void indicate(long time, long session, boolean encrypted) {
        // oldTime also feeds the auto-compensation check and becomes the track length in
        // doFinishAndFixLength.
        oldTime = time;
        // For example, width 120, time 30000 and length 60000 give x = 60.
        int scaledX = (int) ((double) indicatorWidth * oldTime / trackLength);
        indGraphics.setColor(encrypted ? ENCRYPTED_COLOR : Color.gray);
        indGraphics.drawLine(scaledX, 0, scaledX, 0);
    }

    public java.awt.image.BufferedImage getIndicator() {
        return indicator;
    }

    public long getIndex() {
        return index;
    }

    public void doAnaliseOneAutoCompensation(byte[] b) {
        // Reuses the shift of the last jump back as compensation for later packets.
        doAnaliseOne(b, this.compensationTime, true);
    }

    public void doAnaliseOne(byte[] b) {
        doAnaliseOne(b, 0L, false);
    }

    public void doAnaliseOne(byte[] b, long timeCompensation) {
        doAnaliseOne(b, timeCompensation, false);
    }

    public void doAnaliseOne(byte[] b, long timeCompensation, boolean autoCompensation) {
        doAnaliseOne(b, timeCompensation, autoCompensation, false);
    }

    public void doAnaliseOne(byte[] b, long timeCompensation, boolean autoCompensation, boolean encrypted) {
        // Counts every call, including packets that fail to parse.
        index++;
        RtpPacket r = null;
        int payloadType = 0;
        long sessionId = -1;
        // Read the session envelope and parse the RTP packet when the item is
        // long enough.
        if (b.length >= 6) {
            PacketDataStream packetDataStream = new PacketDataStream(b);
            packetDataStream.next();
            sessionId = packetDataStream.readLong();
            packetDataStream.readLong();
            packetDataStream.readLong();
            r = RtpPacket.parse(b, b.length, timeCompensation, true);
            payloadType = r != null ? r.payloadType() : 0;
        }

        if (r == null) {
            // Can't determine anything from this packet.
            return;
        }

        long recorderTime = r.getRecorderTimestamp();
        if (autoCompensation) {
            // A timestamp more than 20 s behind the last one is placed 60 ms after it, and the shift
            // is added to the auto-compensation. For example, last 50000 and read 10000 give 50060
            // and a compensation of 40060.
            if (recorderTime < oldTime - MAX_FRAGMENT_DURATION) {
                this.compensationTime = timeCompensation + oldTime + 60 - recorderTime;
                recorderTime = oldTime + 60;
            }
        }

        // Every parsed packet is drawn, encrypted or not, before any filtering.
        indicate(recorderTime, r.sessionId(), encrypted);
        // Encrypted packets add no SSRCs and never count toward video detection.
        if (encrypted) {
            // The encrypted payload can't be inspected; only the session id
            // is recorded.
            if (sessionId >= 0) {
                sessionIds.add(sessionId);
            }
            return;
        }

        // Collect session ids of PT96/PT100 packets and of all packets of
        // voice record types.
        if (sessionId >= 0 && (payloadType == 96 || payloadType == RtpPacket.OPUS_PAYLOAD_TYPE
                || recordType == RecordType.INDIVIDUAL_CALL_VOICE
                || recordType == RecordType.STATIC_GROUP_CALL_VOICE
                || recordType == RecordType.STREAM_AUDIO
                || recordType == RecordType.EMERGENCY_GROUP_CALL_VOICE)) {
            sessionIds.add(sessionId);
            if (payloadType == 96) {
                // Counted independently of videoDataExists.
                final int nalType = h264NalType(b);
                pt96FrameCount++;
                if (nalType >= 0) {
                    h264FrameCount++;
                    // NAL type 7 is a sequence parameter set.
                    if (nalType == 7) {
                        spsSeen = true;
                    }
                    if (!videoDataExists) {
                        // Voice record types never count as video.
                        if (!isVoiceRecordType()) videoDataExists = true;
                    }
                }
            } else if (payloadType == RtpPacket.OPUS_PAYLOAD_TYPE) {
                audioSsrcs.add(r.ssrc());
            }
        }
    }

    /** Distinct SSRCs of the PT100 packets in the track. */
    public int getAudioSourceCount() {
        return audioSsrcs.size();
    }

    private boolean isVoiceRecordType() {
        return recordType == RecordType.STATIC_GROUP_CALL_VOICE
                || recordType == RecordType.EMERGENCY_GROUP_CALL_VOICE
                || recordType == RecordType.INDIVIDUAL_CALL_VOICE
                || recordType == RecordType.STREAM_AUDIO;
    }

    /** True when enough PT96 frames were seen, an SPS was among them and most of them are H.264 NALs. */
    public boolean isVideoStreamDetected() {
        // For example, 20 PT96 frames need at least 18 H.264 frames plus an SPS. Fewer than 10
        // frames always gives false.
        return pt96FrameCount >= MIN_PT96_FRAMES_FOR_STREAM_DETECTION
                && spsSeen
                && h264FrameCount >= pt96FrameCount * H264_STREAM_FRACTION_THRESHOLD;
    }

    /**
     * True for a packet carrying an H.264 NAL unit. Accepts both a raw RTP
     * packet and a session envelope.
     */
    static boolean isH264Payload(byte[] packet) {
        return h264NalType(packet) >= 0;
    }

    /**
     * The NAL type of the packet's H.264 payload, or -1 when the packet does
     * not carry one. Payloads whose first byte has the 0x80 bit set are
     * rejected.
     */
    static int h264NalType(byte[] packet) {
        if (packet == null || packet.length == 0) return -1;
        int offset = 0;
        // An RTP version field of 2 in the top two bits marks a raw packet. Anything else is read
        // as an envelope.
        boolean raw = (packet[0] & 0xC0) >> 6 == 2;
        if (!raw) {
            // A session envelope: the raw RTP packet follows the header.
            PacketDataStream pds = new PacketDataStream(packet);
            pds.next();
            pds.readLong();
            pds.readLong();
            pds.readLong();
            if (!pds.isValid()) return -1;
            // The RTP packet starts right after the envelope header.
            offset = pds.size();
            if (packet.length <= offset || (packet[offset] & 0xC0) >> 6 != 2) return -1;
        }
        int csrc = packet[offset] & 0x0F;
        boolean extension = (packet[offset] & 0x10) != 0;
        // Skips the fixed 12-byte RTP header plus 4 bytes per CSRC. For example, a CSRC count of 2
        // skips 20 bytes.
        offset += 12 + 4 * csrc;
        if (extension) {
            if (packet.length < offset + 4) return -1;
            // The extension length is in 32-bit words, read from bytes 2 and 3 of the extension
            // header. For example, 1 skips 8 bytes in total.
            int wordLen = ((packet[offset + 2] & 0xFF) << 8) | (packet[offset + 3] & 0xFF);
            offset += 4 + 4 * wordLen;
        }
        if (packet.length <= offset || offset < 0) return -1;
        int first = packet[offset];
        // H.264 NAL headers keep the forbidden_zero_bit clear.
        if ((first & 0x80) != 0) return -1;
        int type = first & 0x1F;
        // Type 28 is FU-A. Only inner types 1 to 23 are accepted.
        if (type == 28) {
            // FU-A: the NAL type is taken from the FU header.
            if (packet.length <= offset + 1) return -1;
            int fuHeader = packet[offset + 1] & 0xFF;
            int inner = fuHeader & 0x1F;
            return inner >= 1 && inner <= 23 ? inner : -1;
        }
        if (type == 24) {
            // STAP-A: use the type of the first aggregated unit when valid.
            if (packet.length > offset + 3 && (packet[offset + 3] & 0x80) == 0) {
                int inner = packet[offset + 3] & 0x1F;
                if (inner >= 1 && inner <= 23) return inner;
            }
            return type;
        }
        // Types 1 to 27 are accepted, with 25 to 27 returned as themselves. Types 0 and 29 to 31
        // are rejected.
        return type >= 1 && type <= 27 ? type : -1;
    }

    public void doFinish() {
        // Releases the indicator graphics. No packet may be analysed after this.
        indGraphics.dispose();
    }

    public long doFinishAndFixLength() {
        doFinish();
        // The track length becomes the last drawn time. The indicator keeps the scale it was drawn
        // with.
        trackLength = oldTime;
        return trackLength;
    }

    public Set<Long> getSessionIds() {
        return sessionIds;
    }

    public Map<Long, Long> getCompensationTimes() {
        return compensationTimes;
    }

    public boolean isVideoDataExists() {
        return videoDataExists;
    }

    public long getDuration() {
        return trackLength;
    }

    public void setTasstVideoExport(TasstVideoExport tasstVideoExport) {
        this.tasstVideoExport = tasstVideoExport;
    }

    public TasstVideoExport getTasstVideoExport() {
        return tasstVideoExport;
    }

    public List<PlayRecord> getCallLine() {
        return callLine;
    }
}
