/*
 * Turns received datagrams into packet objects holding RTP header fields, a payload and recorder
 * data. Three layouts are accepted: plain RTP version 2, an envelope of session id, sequence and
 * length read through PacketDataStream ahead of an RTP packet, and Opus voice frames marked by the
 * first byte's top three bits. Enveloped packets and Opus frames may end in a recorder postfix
 * carrying a timestamp, user id and call id. recorderVarsPutToBuffer writes that postfix, and the
 * getRecorderTimestamp and getRecorderUserId methods read it. parse routes each input to the Opus
 * or RTP path, and many malformed inputs yield null.
 */
package norvivex.modules.multimedia.data;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import norvivex.modules.multimedia.data.stream.PacketDataStream;

public class RtpPacket {

	/**
	 * Length of the scratch buffer recorderVarsPutToBuffer allocates for its postfix; only the
	 * bytes actually written are copied out.
	 */
	public static final int NORVIVEX_HEADER_LENGTH = 33;
	public static final int MAX_PACKET_SIZE = 65507;

	public static final int RTCP_PAYLOAD_MIN = 192;
	public static final int RTCP_PAYLOAD_MAX = 210;

	/**
	 * Payload type given to every packet built from an Opus voice frame.
	 */
	public static final int OPUS_PAYLOAD_TYPE = 100;
	/**
	 * Value of the first byte's top three bits that marks an Opus voice frame.
	 */
	private static final int TYPE_OPUS_VOICE = 4;

	protected static final Logger LOGGER = Logger.getLogger( RtpPacket.class.getName() );

	private static final boolean VERBOSE = false;

	public static final int RTP_VERSION = 2;

	private static final int RTP_MIN_SIZE = 4; // minimal size - one 32-bit word
	private static final int RTP_HDR_SIZE = 12; // standard header size - three 32-bit words
	private static final int RTP_MAX_HDR_SIZE = 76; // header size params: version, padding, extension, and CSRC items
	private static final int RTP_XTHDR_SIZE = 4; // extension header size - one 32-bit word
	private static final int CSRC_SIZE = 4; // CSRC item size - one 32-bit word

	private static final int RTP_MPA_TYPE = 14; // payload type constant for A/V MPEG audio format
	private static final int RTP_MPV_TYPE = 32; // payload type constant for A/V MPEG video format
	private static final int RTP_PAYLOAD_MAX = 127; // maximum payload type numeric value

	/**
	 * Envelope sequence number of the most recent enveloped packet parsed; being static, it is
	 * shared by every parse call.
	 */
	static int seqPrev = 0;

	private final int version;
	private final boolean extension;
	private final boolean marker;
	private final int sequenceNumber;
	private final int payloadType;
	private final long timestamp;
	private final long ssrc;
	private final long[] csrc;

	private final byte[] hdrExtension;
	private final byte[] payload;

	/**
	 * Taken from the envelope for enveloped packets and Opus frames; stays -1 for plain RTP
	 * packets.
	 */
	private long sessionId;
	private int packetFromUserId;
	/**
	 * Holds -1 when no recorder postfix supplied a timestamp.
	 */
	private long recorderTimestamp;
	private long recorderCallId;

	/**
	 * Stores the values the parse methods extract; the extension flag is derived from whether
	 * hdrExtension is non-empty, and recorderUserId becomes packetFromUserId.
	 */
	private RtpPacket(
		int version,
		byte[] hdrExtension,
		boolean marker,
		int payloadType,
		int sequenceNumber,
		long timestamp,
		long ssrc,
		long[] csrc,
		byte[] payload,
		long sessionId,
		long recorderTimestamp,
		int recorderUserId
	){

		this.version = version;
		extension = hdrExtension != null && hdrExtension.length > 0;
		this.hdrExtension = hdrExtension;
		this.marker = marker;
		this.payloadType = payloadType;
		this.sequenceNumber = sequenceNumber;
		this.timestamp = timestamp;
		this.ssrc = ssrc;
		this.csrc = csrc;
		this.payload = payload;

		this.recorderTimestamp = recorderTimestamp;
		this.sessionId = sessionId;
		this.packetFromUserId = recorderUserId;
	}

	/**
	 * Parses like the three-argument form, then shifts a found recorder timestamp by
	 * compensationTime: 1000 with compensation 50 gives 1050, while -1 (none found) stays -1 so
	 * absence is preserved.
	 */
	public static RtpPacket parse(
		byte[] packetIn,
		int lengthIn,
		long compensationTime,
		boolean passPayload
	){
		RtpPacket packet = parse( packetIn, lengthIn, passPayload );

		if ( packet != null && packet.recorderTimestamp >= 0 ) {
			packet.recorderTimestamp += compensationTime;
		}

		return packet;
	}

	/**
	 * Parses with passPayload false, so the payload is copied out as its own array.
	 */
	public static RtpPacket parse(
		byte[] packetIn,
		int lengthIn
	){
		return parse( packetIn, lengthIn, false );
	}

	/** Parsing: byte array to RTP packet object. */
	public static RtpPacket parse(
		byte[] packetIn,
		int lengthIn,
		boolean passPayload
	){
		// Rejects null input and any lengthIn outside 1 to packetIn.length before any byte is
		// read.
		if ( packetIn == null || lengthIn <= 0 || lengthIn > packetIn.length ) {
			return null;
		}

		// Opus is tested first because an RTP version-2 first byte (0x80 to 0x9F) also has top
		// three bits 100, i.e. 4; isOpusVoiceFrame tells the two apart by checking the declared
		// Opus length.
		if ( isOpusVoiceFrame( packetIn, lengthIn ) ) {
			return parseOpusVoiceFrame( packetIn, lengthIn, passPayload );
		}

		// Both stay -1 unless a recorder postfix supplies them; the atomic holders serve as
		// out-parameters for getRecorderTimestamp.
		AtomicLong recorderTimestamp = new AtomicLong( -1 );
		AtomicInteger recorderUserId = new AtomicInteger(-1);

		int padLen = 0;
		int headLen = 0;
		int csrcLen = 0;
		int extLen = 0;

		int frontSkip = 0;
		int backSkip = 0;
		byte[] packet;
		long sessionId = -1;

		// The top two bits equal 2 for RTP version 2: first byte 0x80 masked with 0xC0 and shifted
		// right 6 gives 2. Any other value is read as an envelope ahead of an RTP packet.
		boolean isRTP = ( ( packetIn[0] & 0xC0 ) >> 6 ) == 2;

		int recorderPostfix;
		int basePrefix;
		int length;
		if ( !isRTP ) {
			PacketDataStream packetDataStream = new PacketDataStream( packetIn );
			packetDataStream.rewind();

			// The envelope holds session id, sequence and a length. size() is evaluated after the
			// third read, so the sum is the index in packetIn where the postfix starts: a header
			// ending at 5 with length 40 puts the postfix at 45.
			packetDataStream.next();
			sessionId = packetDataStream.readLong();
			int seq = (int) packetDataStream.readLong();
			recorderPostfix = (int) packetDataStream.readLong() + packetDataStream.size();

			basePrefix = packetDataStream.size();

			// Only the bytes after the envelope are parsed as RTP, so the copy starts at the
			// header end and must still hold a 12-byte header.
			length = lengthIn - packetDataStream.size();
			if ( length < RTP_HDR_SIZE ) return null;
			packet = Arrays.copyOfRange( packetIn, packetDataStream.size(), packetDataStream.size() + length);

			seqPrev = seq;
		} else {
			// A plain RTP packet has no envelope: no session id, and the payload runs to its end.
			basePrefix = 0;
			recorderPostfix = lengthIn;

			packet = packetIn;
			length = lengthIn;
		}

		// Min header length check
		if( length < RTP_MIN_SIZE || length < RTP_HDR_SIZE ) return null;

		// Offsets from here on index the RTP part, while basePrefix maps them back to packetIn for
		// the payload copy.
		int version = ( packet[0] & 0xC0 ) >> 6;
		if( RTP_VERSION != version ) return null;

		boolean padding = ( ( ( packet[0]&0x20 )>>5 ) == 1 );
		boolean extension = ( ( ( packet[0]&0x10 )>>4 ) == 1 );
		// The low four bits count CSRC entries of four bytes each after the fixed 12-byte header;
		// a count of 2 makes headLen 20.
		int csrcCount  = ( packet[0] & 0x0F );

		csrcLen = CSRC_SIZE * csrcCount;
		headLen += RTP_HDR_SIZE + csrcLen;

		boolean marker = ((packet[1]&0x80)>>7 == 1);
		int payloadType = ( packet[1] & 0x7F );

		// RTCP packet types 192 to 210 fill the whole second byte, marker bit included.
		if ( ( packet[1] & 0xFF ) >= RTCP_PAYLOAD_MIN && ( packet[1] & 0xFF ) <= RTCP_PAYLOAD_MAX ) {
			return null;
		}
		// For enveloped packets, a seven-bit payload type is also rejected when adding 128 lands
		// in the RTCP range, i.e. types 64 to 82 (72 + 128 = 200). Such packets are dropped
		// whether or not the marker bit is set.
		if ( !isRTP ) {
			if ( payloadType + RTP_PAYLOAD_MAX + 1 >= RTCP_PAYLOAD_MIN && payloadType + RTP_PAYLOAD_MAX + 1 <= RTCP_PAYLOAD_MAX ) {
				return null;
			}
		}

		// Payload types 14 and 32 carry four more header bytes, which are counted into headLen so
		// the payload starts after them.
		if( RTP_MPA_TYPE == payloadType || RTP_MPV_TYPE == payloadType ) headLen += 4;

		frontSkip += headLen;

		// The last byte of a padded packet gives the pad count; a value of 3 adds 3 to backSkip
		// for the size check below.
		if ( padding ) {
			padLen = packet[length - 1] & 0xFF;
			backSkip += padLen;
		}

		// Total header size check
		if ( length < frontSkip+backSkip ) return null;

		// The extension length is the 16-bit word count at bytes 2 and 3 of the extension header,
		// times four, plus the four-byte extension header itself; a count of 2 gives extLen 12.
		if ( extension ) {
			// xt header size check
			if( length < RTP_HDR_SIZE + csrcLen + RTP_XTHDR_SIZE ) return null;
			extLen = RTP_XTHDR_SIZE + RTP_XTHDR_SIZE *((packet[RTP_HDR_SIZE + csrcLen + 2] & 0xFF)<<8 | packet[RTP_HDR_SIZE + csrcLen + 3] & 0xFF );
			frontSkip += extLen;
		}

		// Masking with 0xFF stops bytes above 0x7F from sign-extending into the big-endian 16-bit
		// sequence number.
		int sequenceNumber = ( packet[2] & 0xFF ) <<8 | packet[3] & 0xFF;

		// Timestamp and SSRC are unsigned 32-bit values, so they are built in a long with 0xFFL
		// masks; bytes FF FF FF FF give 4294967295 rather than -1.
		long timestamp = ( packet[4] & 0xFFL ) <<24 | (packet[5] & 0xFFL ) <<16 | ( packet[6] & 0xFFL ) <<8 | packet[7] & 0xFFL;

		long ssrc = ( packet[8] & 0xFFL ) <<24 | ( packet[9] & 0xFFL ) <<16 | ( packet[10] & 0xFFL ) <<8 | packet[11] & 0xFFL;

		long[] csrc;
		if ( csrcCount > 0 ) {
			csrc = new long[csrcCount];
			// Each CSRC is a big-endian 32-bit word, at offset 12, then 16, 20 and so on.
			for ( int ndx = 0, offset = RTP_HDR_SIZE; ndx < csrcCount; ++ndx, offset += CSRC_SIZE ) {
				csrc[ndx] = ( ( packet[offset] & 0xFFL ) <<24 | ( packet[offset+1] & 0xFFL ) <<16 | ( packet[offset+2] & 0xFFL ) <<8 | packet[offset+3] & 0xFFL );
			}
		} else {
			csrc = new long[0];
		}

		// Payload size check
		if ( length < frontSkip + backSkip ) {
			return null;
		}

		// The copied extension starts at headLen and includes its four-byte extension header.
		byte[] hdrExtension;
		if ( extension ) {
			hdrExtension = Arrays.copyOfRange( packet, headLen, headLen + extLen );
		} else {
			// extension data is empty if there is no xt header
			hdrExtension = new byte[0];
		}

		// For plain RTP, recorderPostfix equals lengthIn, so the postfix range handed over is
		// empty.
		getRecorderTimestamp( packetIn, recorderPostfix, lengthIn, recorderTimestamp, recorderUserId );

		byte[] payload;
		// The payload is copied in packetIn coordinates, from the end of the RTP header to the
		// postfix start: basePrefix 5, frontSkip 12 and postfix 45 give bytes 17 to 44. With
		// passPayload set, or with out-of-range bounds, the whole input array is kept instead.
		if ( !passPayload && basePrefix + frontSkip <= recorderPostfix && recorderPostfix <= lengthIn ) {
			payload = Arrays.copyOfRange( packetIn, basePrefix + frontSkip, recorderPostfix );
		} else {
			payload = packetIn;
		}

		return new RtpPacket(
			version,
			hdrExtension,
			marker,
			payloadType,
			sequenceNumber,
			timestamp,
			ssrc,
			csrc,
			payload,
			sessionId,
			recorderTimestamp.get(),
			recorderUserId.get()
		);
	}

	private static boolean isOpusVoiceFrame( byte[] frame, int length ){
		if ( length < 4 ) {
			return false;
		}

		// Shifting the signed byte sign-extends it, but the 0x07 mask keeps just the top three
		// bits; 0x80 gives 4.
		if ( ( ( frame[0]>>5 ) & 0x07 ) != TYPE_OPUS_VOICE ) {
			return false;
		}

		PacketDataStream header = new PacketDataStream( frame );
		header.next();

		header.readLong();
		header.readLong();
		long opusLength = header.readLong();
		int opusStart = header.size();

		// The session id and sequence are skipped; the frame is rejected if the stream read failed
		// or the declared Opus length runs past length.
		if ( !header.isValid() || opusLength < 0 || opusStart + opusLength > length ) {
			return false;
		}

		// The Opus data must end exactly at length or be followed by the postfix flag byte 1.
		int postfixStart = opusStart + (int) opusLength;
		return postfixStart == length || frame[postfixStart] == 1;
	}

	/**
	 * Builds a packet without real RTP header fields: version 0, timestamp 0, payload type
	 * OPUS_PAYLOAD_TYPE, and the session id stored as both ssrc and sessionId.
	 */
	private static RtpPacket parseOpusVoiceFrame( byte[] frame, int length, boolean passPayload ){
		PacketDataStream header = new PacketDataStream( frame );
		header.next();

		long sessionId = header.readLong();
		int sequenceId = (int) header.readLong();
		int opusLength = (int) header.readLong();
		int opusStart = header.size();
		int postfixStart = opusStart + opusLength;

		AtomicLong recorderTimestamp = new AtomicLong( -1L );
		AtomicInteger recorderUserId = new AtomicInteger( -1 );

		getRecorderTimestamp( frame, postfixStart, length, recorderTimestamp, recorderUserId );

		byte[] payload;
		// passPayload keeps the whole frame; otherwise only the Opus bytes between the header and
		// the postfix are copied.
		if ( passPayload ) {
			payload = frame;
		} else {
			payload = Arrays.copyOfRange( frame, opusStart, postfixStart );
		}

		return new RtpPacket(
			0,
			new byte[0],
			false,
			OPUS_PAYLOAD_TYPE,
			sequenceId,
			0L,
			sessionId,
			new long[0],
			payload,
			sessionId,
			recorderTimestamp.get(),
			recorderUserId.get()
		);
	}

	/**
	 * Parses the postfix from startRange up to lengthIn, leaving the out-parameters untouched when
	 * the range is invalid; the call id is read into a throwaway holder.
	 */
	public static void getRecorderTimestamp(
		byte[] packetIn,
		int startRange,
		int lengthIn,
		AtomicLong recordTimestamp,
		AtomicInteger recorderUserId
	){
		if ( packetIn == null || lengthIn > packetIn.length || startRange < 0 || startRange > lengthIn ) {
			return;
		}

		byte[] postfixPacket = Arrays.copyOfRange( packetIn, startRange, lengthIn );
		getRecorderTimestamp( new PacketDataStream( postfixPacket ), recordTimestamp, new AtomicLong(), recorderUserId );
	}

	/**
	 * The postfix is a flag byte that must be 1, then entries of type, size and value. Types 1, 3
	 * and 4 set the timestamp, call id and user id, reading the size but taking the value as one
	 * long. A later entry of the same type overwrites an earlier one.
	 */
	public static void getRecorderTimestamp(
		PacketDataStream postfixStream,
		AtomicLong recordTimestamp,
		AtomicLong recorderCallId,
		AtomicInteger recorderUserId
	){
		byte flag = postfixStream.readByte();
		if ( flag != 1 ) {
			return;
		}

		while( postfixStream.left() > 0 ) {
			int type = (int) postfixStream.readLong();
			switch ( type ) {
				case 1: {
					postfixStream.readLong();
					recordTimestamp.set( postfixStream.readLong() );
					break;
				}

				case 3: {
					postfixStream.readLong();
					recorderCallId.set( postfixStream.readLong() );
					break;
				}

				case 4: {
					postfixStream.readLong();
					recorderUserId.set( (int) postfixStream.readLong() );
					break;
				}

				// Unknown types skip size bytes, stopping early if the stream runs out.
				default: {
					long size = postfixStream.readLong();
					for ( int i = 0; i < size && postfixStream.left() > 0; ++i ) {
						postfixStream.readByte();
					}

					break;
				}
			}
		}
	}

	/**
	 * Returns -1 if the top three bits of the first byte are 0, the declared payload length is not
	 * between 1 and the bytes left, nothing follows the payload, or no type-4 entry appears.
	 */
	public static int getRecorderUserId( byte[] rawPacket ){
		if ( rawPacket == null || rawPacket.length == 0 ) {
			return -1;
		}

		if ( ( ( rawPacket[0] >> 5 ) & 0x07 ) == 0 ) {
			return -1;
		}

		PacketDataStream packetDataStream = new PacketDataStream( rawPacket );
		packetDataStream.next();
		packetDataStream.readLong();
		packetDataStream.readLong();
		int length = (int) packetDataStream.readLong();

		if ( length <= 0 || length > packetDataStream.left() ) {
			return -1;
		}

		// Skipping the payload leaves the stream at the postfix flag byte.
		packetDataStream.skip( length );

		if ( packetDataStream.left() <= 0 ) {
			return -1;
		}

		AtomicInteger recorderUserId = new AtomicInteger( -1 );
		getRecorderTimestamp( packetDataStream, new AtomicLong(), new AtomicLong(), recorderUserId );
		return recorderUserId.get();
	}

	/**
	 * Rebuilds an enveloped buffer as header plus payload plus a new recorder postfix; any bytes
	 * after the declared payload, including an old postfix, are dropped.
	 */
	public static byte[] recorderVarsPutToBuffer( byte[] bufferIn, long userId, long time ){
		boolean isRTP = ( ( bufferIn[0] & 0xC0 ) >> 6 ) == 2;

		int payloadSize;
		int payloadStart;

		PacketDataStream packetDataStream = new PacketDataStream( bufferIn );

		if( isRTP ){
			packetDataStream.next();
			packetDataStream.readLong();
			packetDataStream.readLong();

			payloadSize = (int) packetDataStream.readLong();
			payloadStart = packetDataStream.size();
		} else {
			packetDataStream.next();
			packetDataStream.readLong();
			packetDataStream.readLong();
			payloadSize = (int) packetDataStream.readLong();
			payloadStart = packetDataStream.size();
		}

		// The layout matches what getRecorderTimestamp reads: flag 1, then type 4 with the user
		// id, then type 1 with the time, each value preceded by its size.
		byte[] bufferPost = new byte[NORVIVEX_HEADER_LENGTH];
		PacketDataStream postStream = new PacketDataStream( bufferPost );
		postStream.append( 1L );
		postStream.append( 4L );

		writeLongVarWithSize( postStream, userId );
		postStream.append( 1L );
		writeLongVarWithSize( postStream, time );

		// A header ending at 5 with a payload of 40 copies the first 45 bytes and writes the
		// postfix from index 45.
		byte[] bufferOut = new byte[ payloadStart + payloadSize + postStream.size()];
		System.arraycopy( bufferIn, 0, bufferOut, 0, payloadStart + payloadSize );
		System.arraycopy( bufferPost, 0, bufferOut, payloadStart + payloadSize, postStream.size() );
		return bufferOut;
	}

	/**
	 * Measures the value's encoded size by writing it once, steps back over it, then writes the
	 * size followed by the value; a value taking 3 bytes becomes size 3 followed by the value.
	 */
	private static void writeLongVarWithSize( PacketDataStream stream, long value ){
		int offset = stream.size();
		stream.writeLong( value );
		int size = stream.size() - offset;
		stream.skip( -size );
		stream.writeLong( size );
		stream.writeLong( value );
	}

	public int version() {
		return version;
	}

	public boolean marker() {
		return marker;
	}

	public boolean hasExtension() {
		return extension;
	}

	public int payloadType() {
		return payloadType;
	}

	public int sequenceNumber() {
		return sequenceNumber;
	}

	public long timestamp() {
		return timestamp;
	}

	public long ssrc() {
		return ssrc;
	}

	public long[] csrc() {
		return csrc;
	}

	public byte[] payload() {
		return payload;
	}

	public byte[] extension() {
		return hdrExtension;
	}

	public long sessionId() {
		return sessionId;
	}

	public long getRecorderTimestamp(){
		return recorderTimestamp;
	}

	public int getPacketFromUserId(){
		return packetFromUserId;
	}
	
	/**
	 * Reads the payload type and sequence number from a plain or enveloped RTP packet without full
	 * parsing; on too-short input it returns -1 and leaves the out-parameter unset.
	 */
	public static int getVideoPacketPayloadType(byte[] buffer, int length, AtomicInteger sequenceNumber) {
		
		// Too short for a payload type and sequence number: -1.
		if ( length < RTP_MIN_SIZE ) return -1;

		boolean isRTP = ( ( buffer[0] & 0xC0 ) >> 6 ) == 2;
		
		byte[] packet = null;

		// Skips the three envelope values so that packet starts at the RTP header.
		if ( !isRTP ) {
			PacketDataStream packetDataStream = new PacketDataStream( buffer );
			packetDataStream.rewind();
			
			packetDataStream.next();
			packetDataStream.readLong();
			packetDataStream.readLong();
			packetDataStream.readLong();
			packet = Arrays.copyOfRange( buffer, packetDataStream.size(), length);

		
		} else {
			packet = buffer;
		}

		if ( packet.length < RTP_MIN_SIZE ) return -1;
		
		// Bytes 2 and 3 hold the big-endian sequence number, and the low seven bits of byte 1 hold
		// the payload type with the marker bit dropped.
		sequenceNumber.set(( packet[2] & 0xFF ) <<8 | packet[3] & 0xFF);
		return ( packet[1] & 0x7F );
	}

}
