/*
 * Builds a growable byte buffer for an outgoing packet by appending raw bytes, single bytes and
 * fixed-width text fields. size counts the bytes written and writePos is the next write index;
 * both advance together. When the writer is built with a four-byte reserve, writeHeader later
 * fills that reserve with a marker byte and a 24-bit length, and getLength leaves the reserve out.
 */
package PriviRo;

public class PacketWriter {
	
	protected byte[] buffer = Buffers.EMPTY;
	protected int size = 0;
	protected int writePos = 0;	
	protected int headerLength = 0;
	/**
	 * Stays null if creation throws, since the exception is discarded.
	 */
	protected static Codec codec = null;

	static {
		try {
			codec = CodecFactory.create();
		} catch (Exception e) { }
	}
	
	/**
	 * Masks each byte to undo sign extension; for example, top 0x01 and bottom 0xFF give 511.
	 */
	public static int toUnsignedShort(byte top, byte bottom) {
		return ((top & 0xFF) << 8) | (bottom & 0xFF);		
	}
	
	PacketWriter(boolean write4Bytes) {
		if (write4Bytes) {
			// Writes four zero bytes first so the header slots exist before any payload.
			writeBytes(new byte[4]);
			headerLength = 4;
		} else {
			buffer = Buffers.EMPTY;
		}
	}
	
	public byte[] getBuffer() {
		return buffer;
	}

	public int getLength() {
		return size - headerLength;	
	}
	
	public byte[] toByteArray() {
		// Avoids a copy when the buffer is exactly full; otherwise the unused tail is trimmed.
		if (size == buffer.length) {
			return buffer;
		}
		return ByteUtil.copyRange(buffer, 0, size);
	}
	
	public void writeHeader() throws PacketException {
		// After the leading 0x10, the length comes from buffer.length, using its low 24 bits in
		// big-endian order.
		byte[] header = {	0x10,
		        			(byte) 	    ((buffer.length & 0x00FF0000) >> 16),
		            		(byte)      ((buffer.length & 0x0000FF00) >>  8),
		            		(byte)       (buffer.length & 0x000000FF)
		            	   };
		for (int x = 0; x < header.length; x++) {			
			buffer[x] = header[x];
		}			  		
	}

	protected void ensureCapacity(int newBytesLength) {
        // Grows to exactly size plus the new bytes, so every append past capacity reallocates.
        int overflow = (size + newBytesLength) - buffer.length;
        
        if (overflow > 0) {
            byte[] expandedBuffer = new byte[size + overflow];
            System.arraycopy(buffer, 0, expandedBuffer, 0, size);
            buffer = expandedBuffer;
        }
	}
	
	public void writeBytes(byte[] newBytes) {
		writeBytesRange(newBytes, 0, newBytes.length);
	}
	
	public void writeBytesRange(byte[] newBytes, int offset, int length) {
		ensureCapacity(length);		
        System.arraycopy(newBytes, offset, buffer, writePos, length);
        writePos += length;
        size += length;
	}
	
	public void writeString(String value) {
		byte[] newBytes = ByteUtil.toBytes(value);
		ensureCapacity(newBytes.length);
		writeBytes(newBytes);
	}
	
	public void writePaddedString(String value, int length, String name) throws PacketException {
		if (value.length() > length) {
			throw new PacketException(202, name +" is too long.  Must be no larger than " + length + " characters.");
		}
		// Right-pads with spaces to exactly length characters; for example, "ab" with length 4
		// becomes "ab  ".
		while (value.length() < length) {
			value = value + " ";
		}
		writeString(value);
	}
	public void writePaddedLong(long l, int length, String name) throws PacketException {
		String value = "" + l;
		if (value.length() > length) {
			throw new PacketException(202, name +" value is too large.");
		}
		// Left-pads with zeros; for example, 42 with length 5 becomes "00042".
		while (value.length() < length) {
			value = "0" + value;
		}
		writeString(value);
	}

	public void writeUnsignedByte(int value) {
		writeByte((byte)value);
	}

	public void writeByte(byte newByte) {		
		ensureCapacity(1);
        buffer[writePos++] = newByte;
        size++;
	}
	
}
