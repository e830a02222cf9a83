/*
 * Checks the packet helpers: the variable-length integer codec of PacketDataStream, parsing of raw
 * RTP and of enveloped voice packets with or without the recorder postfix that
 * recorderVarsPutToBuffer appends, rejection of RTCP and truncated input, and the video
 * payload-type probe. Packets are built with the shared rtp and voice helpers, so each expected
 * value traces back to an argument passed there.
 */
package norvivex.modules.multimedia.data;

import static norvivex.modules.TestMedia.rtp;
import static norvivex.modules.TestMedia.voice;
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import norvivex.modules.multimedia.data.stream.PacketDataStream;

/**
 * Each test must finish within ten seconds, so a read loop that never ends fails instead of
 * hanging the build.
 */
@Timeout(10)
class RtpPacketTest {

    @Test
    void integersRoundTripInTheShortestForm() {
        // Each entry of sizes is the encoded byte count for the value at the same index: 0x7F fits
        // one byte but 0x80 needs two, 0xFFFFFFFFL needs five and anything above that nine, -1 to
        // -4 take one byte, -5 and -0x80 take two, and Long.MIN_VALUE takes the full ten.
        long[] values = {0, 0x7F, 0x80, 0x3FFF, 0x4000, 0x1FFFFF, 0x200000, 0xFFFFFFF, 0x10000000,
            0xFFFFFFFFL, 0x100000000L, Long.MAX_VALUE, -1, -4, -5, -0x80, Long.MIN_VALUE};
        int[] sizes = {1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 9, 9, 1, 1, 2, 2, 10};
        for (int i = 0; i < values.length; i++) {
            // Ten bytes hold the longest form, and a fresh buffer per value keeps bytes of an
            // earlier value out of the next read.
            byte[] buffer = new byte[10];
            PacketDataStream out = new PacketDataStream(buffer);
            out.writeLong(values[i]);
            assertEquals(sizes[i], out.size(), "size of " + values[i]);
            PacketDataStream in = new PacketDataStream(buffer);
            assertEquals(values[i], in.readLong());
            // Reader and writer must agree on the consumed length as well as on the value.
            assertEquals(sizes[i], in.size());
            assertTrue(in.isValid() && out.isValid());
        }
    }

    @Test
    void cutStreamIsInvalidAndEndsThePostfixLoop() {
        PacketDataStream full = new PacketDataStream(new byte[1]);
        // 0x4000 needs three bytes, so writing it into a one-byte buffer must mark the stream
        // invalid without throwing.
        full.writeLong(0x4000);
        assertFalse(full.isValid());

        // The three bytes end in the middle of a value, so the reader must set time from -1 to 0,
        // turn invalid and report nothing left, which is what stops the postfix loop.
        PacketDataStream cut = new PacketDataStream(new byte[] {1, 1, (byte) 0x82});
        AtomicLong time = new AtomicLong(-1);
        RtpPacket.getRecorderTimestamp(cut, time, new AtomicLong(), new AtomicInteger());
        assertEquals(0, time.get());
        assertFalse(cut.isValid());
        assertTrue(cut.left() <= 0);
    }

    @Test
    void parsesRecordedEnvelopeWithPostfix() {
        byte[] packet = RtpPacket.recorderVarsPutToBuffer(
            voice(0x00, 300, 9, rtp(100, true, 5, 7000, 0xABCD, (byte) 1, (byte) 2, (byte) 3)), 77, 1200);
        RtpPacket parsed = RtpPacket.parse(packet, packet.length, 500, false);
        assertEquals(300, parsed.sessionId());
        assertEquals(5, parsed.sequenceNumber());
        assertEquals(100, parsed.payloadType());
        assertEquals(7000, parsed.timestamp());
        assertEquals(0xABCD, parsed.ssrc());
        assertTrue(parsed.marker());
        assertArrayEquals(new byte[] {1, 2, 3}, parsed.payload());
        // The 1200 written into the postfix plus the 500 passed to parse gives 1700.
        assertEquals(1700, parsed.getRecorderTimestamp());
        assertEquals(77, parsed.getPacketFromUserId());
    }

    @Test
    void parsesRawRtp() {
        // A 12-byte RTP header plus 20 payload bytes gives the length 32; with no envelope the
        // session id falls back to -1.
        RtpPacket parsed = RtpPacket.parse(rtp(8, false, 513, 160, 42, new byte[20]), 32);
        assertEquals(2, parsed.version());
        assertEquals(8, parsed.payloadType());
        assertEquals(513, parsed.sequenceNumber());
        assertEquals(160, parsed.timestamp());
        assertEquals(42, parsed.ssrc());
        assertFalse(parsed.marker());
        assertEquals(-1, parsed.sessionId());
        assertEquals(20, parsed.payload().length);
    }

    @Test
    void parsesOpusVoiceFrameAndItsUserId() {
        // Header byte 0x80 marks an Opus frame with no inner RTP header, so sequence 3 comes from
        // the envelope, and the two-argument parse adds no offset to 180.
        byte[] packet = RtpPacket.recorderVarsPutToBuffer(voice(0x80, 12, 3, (byte) 9, (byte) 8, (byte) 7), 55, 180);
        RtpPacket parsed = RtpPacket.parse(packet, packet.length);
        assertEquals(RtpPacket.OPUS_PAYLOAD_TYPE, parsed.payloadType());
        assertEquals(12, parsed.sessionId());
        assertEquals(3, parsed.sequenceNumber());
        assertArrayEquals(new byte[] {9, 8, 7}, parsed.payload());
        assertEquals(180, parsed.getRecorderTimestamp());
        assertEquals(55, parsed.getPacketFromUserId());
        assertEquals(55, RtpPacket.getRecorderUserId(packet));
        // Without the postfix there is no user id, which is reported as -1.
        assertEquals(-1, RtpPacket.getRecorderUserId(voice(0x80, 12, 3, (byte) 9)));
    }

    @Test
    void refusesRtcpAndTooShortPackets() {
        byte[] rtcp = rtp(0, false, 1, 0, 1, new byte[8]);
        // Second byte 200 is an RTCP packet type, and parse must refuse it both raw and inside an
        // envelope.
        rtcp[1] = (byte) 200;
        byte[] rtcpEnvelope = voice(0x00, 1, 1, rtcp);
        assertNull(RtpPacket.parse(rtcpEnvelope, rtcpEnvelope.length));
        assertNull(RtpPacket.parse(rtcp, rtcp.length));
        // Second byte 64 must also be refused inside an envelope.
        rtcp[1] = (byte) 64;
        rtcpEnvelope = voice(0x00, 1, 1, rtcp);
        assertNull(RtpPacket.parse(rtcpEnvelope, rtcpEnvelope.length));
        // Five and eight bytes are both shorter than the 12-byte fixed RTP header.
        byte[] shortPacket = voice(0x00, 1, 1, new byte[] {(byte) 0x80, 0, 0, 1, 0});
        assertNull(RtpPacket.parse(shortPacket, shortPacket.length));
        assertNull(RtpPacket.parse(new byte[] {(byte) 0x80, 0, 0, 1, 0, 0, 0, 0}, 8));
    }

    @Test
    void readsVideoPayloadTypeAndSequence() {
        AtomicInteger seq = new AtomicInteger();
        byte[] envelope = voice(0x00, 4, 4, rtp(96, false, 321, 0, 1, (byte) 0x65));
        assertEquals(96, RtpPacket.getVideoPacketPayloadType(envelope, envelope.length, seq));
        assertEquals(321, seq.get());
        // Twelve bytes is a bare RTP header; the probe also accepts raw RTP and overwrites seq in
        // place.
        assertEquals(97, RtpPacket.getVideoPacketPayloadType(rtp(97, true, 7, 0, 1), 12, seq));
        assertEquals(7, seq.get());
    }
}
