package norvivex.modules.multimedia.data.stream;

/**
 * A cursor over a voice packet's bytes, used both to read and to write them in place. Integers
 * take the packet format's variable-length form; running past the end marks the stream invalid
 * instead of throwing.
 */
public class PacketDataStream {

	private final byte[] data;
	private int offset;
	private boolean ok = true;

	public PacketDataStream( byte[] data ){
		this.data = data;
	}

	/** Bytes read or written from the start. */
	public int size(){
		return offset;
	}

	public int left(){
		return data.length - offset;
	}

	public boolean isValid(){
		return ok;
	}

	public void rewind(){
		offset = 0;
	}

	public void skip( int count ){
		offset += count;
	}

	/** The next byte as 0..255; 0 past the end. */
	public int next(){
		if ( offset < 0 || offset >= data.length ) {
			ok = false;
			return 0;
		}
		return data[offset++] & 0xFF;
	}

	public byte readByte(){
		return (byte) next();
	}

	/** Copies the next length bytes into dst; a cut block copies what is left. */
	public void dataBlock( byte[] dst, int length ){
		int available = Math.max( 0, Math.min( length, left() ) );
		if ( available > 0 ) {
			System.arraycopy( data, offset, dst, 0, available );
			offset += available;
		}
		if ( available < length ) {
			ok = false;
		}
	}

	/** Writes the low 8 bits as one byte; past the end nothing is written. */
	public void append( long value ){
		if ( offset < 0 || offset >= data.length ) {
			ok = false;
			return;
		}
		data[offset++] = (byte) value;
	}

	public long readLong(){
		long v = next();
		if ( ( v & 0x80 ) == 0x00 ) {
			return v & 0x7F;
		} else if ( ( v & 0xC0 ) == 0x80 ) {
			return ( v & 0x3F ) << 8 | next();
		} else if ( ( v & 0xE0 ) == 0xC0 ) {
			return ( v & 0x1F ) << 16 | readBytes( 2 );
		} else if ( ( v & 0xF0 ) == 0xE0 ) {
			return ( v & 0x0F ) << 24 | readBytes( 3 );
		} else if ( ( v & 0xFC ) == 0xF0 ) {
			return readBytes( 4 );
		} else if ( ( v & 0xFC ) == 0xF4 ) {
			return readBytes( 8 );
		} else if ( ( v & 0xFC ) == 0xF8 ) {
			return ~readLong();
		}
		return ~( v & 0x03 );
	}

	public void writeLong( long value ){
		if ( value < 0 ) {
			if ( value >= -4 ) {
				append( 0xFC | ~value );
			} else {
				append( 0xF8 );
				writeLong( ~value );
			}
		} else if ( value < 0x80 ) {
			append( value );
		} else if ( value < 0x4000 ) {
			append( ( value >> 8 ) | 0x80 );
			writeBytes( value, 1 );
		} else if ( value < 0x200000 ) {
			append( ( value >> 16 ) | 0xC0 );
			writeBytes( value, 2 );
		} else if ( value < 0x10000000 ) {
			append( ( value >> 24 ) | 0xE0 );
			writeBytes( value, 3 );
		} else if ( value < 0x100000000L ) {
			append( 0xF0 );
			writeBytes( value, 4 );
		} else {
			append( 0xF4 );
			writeBytes( value, 8 );
		}
	}

	private long readBytes( int count ){
		long v = 0;
		for ( int i = 0; i < count; ++i ) {
			v = v << 8 | next();
		}
		return v;
	}

	private void writeBytes( long value, int count ){
		for ( int i = count - 1; i >= 0; --i ) {
			append( value >> ( 8 * i ) );
		}
	}
}
