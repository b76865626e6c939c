package com.pelverix.android.tabler.udp;

import com.pelverix.android.tabler.protocol.ByteUtil;

import java.nio.ByteBuffer;

/**
 * A wrapper class that can read and write UDP message according to Tabler protocol.
 * 
 * <pre>
 * Header (10 bytes):
 * ---------------------------------------------------------------------
 * | Magic (4) | Protocol version (1) | Message type (1) | Sequence (4) |
 * ---------------------------------------------------------------------
 * </pre> 
 * 
 */
final public class TablerUdpMessage {

	/**
	 * Byte offsets of the header fields. The header ends at offset 10, where every payload starts.
	 */
	private static enum HeaderField {
		Magic(0), 
		ProtocolVersion(4),
		MessageType(5),
		Sequence(6);
		
		private final int value;
		
		private HeaderField(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
	}
	/**
	 * Holds header and payload. Header accessors use absolute indices, so they neither use nor
	 * move the position.
	 */
	private final ByteBuffer mBuffer;
	
	/**
	 * 1500 bytes matches the largest size prepare accepts, so any message that passes its check
	 * fits.
	 */
	public TablerUdpMessage() {
		mBuffer = ByteBuffer.allocate(1500);
	}
	
	/**
	 * Wraps a received datagram. Reads stop at the buffer's current limit.
	 */
	public TablerUdpMessage(ByteBuffer buffer) {
		mBuffer = buffer;
	}
	
	/**
	 * Get the sequence of this message.
	 */
	public int getSequence() {
		return mBuffer.getInt(HeaderField.Sequence.getValue());
	}
	
	/**
	 * Get the "magic" of this message. This is not the Tabler protocol version!
	 */
	public int getMagic() {
		return mBuffer.getInt(HeaderField.Magic.getValue());
	}
	
	/**
	 * Get the protocol version of this message.
	 */
	public int getProtocolVersion() {
		// The byte is sign-extended, so a stored value above 127 comes back negative.
		return mBuffer.get(HeaderField.ProtocolVersion.getValue());
	}
	
	/**
	 * Get the message type as byte.
	 */
	private int getMessageType() {
		return mBuffer.get(HeaderField.MessageType.getValue());
	}
	
	/**
	 * Get the message type of this message. 
	 */
	public MessageType getType() {
		return MessageType.fromValue(getMessageType());
	}
	
	/**
	 * Get the broadcast message included in this message.
	 * @return BroadcastMessage
	 * @throws EncodeException
	 */
	public BroadcastMessage readBroadcast() throws EncodeException {
		// Only CustomMessage carries a broadcast payload. Other types are rejected before anything
		// is read.
		if (MessageType.fromValue(getMessageType()) != MessageType.CustomMessage) {
			throw new EncodeException("getting broadcast from message of wrong type", this);
		}
		
		// The payload starts right after the 10-byte header. Resetting the position lets a second
		// call read from the start again.
		mBuffer.position(10);
		String channelKey = readString();
		String peerId = readString();
		byte[] message = readBytes();
		return new BroadcastMessage(channelKey, peerId, message);
	}
	
	/**
	 * Get the internal buffer of this message.
	 */
	public ByteBuffer getBuffer() {
		return mBuffer;
	}
	
	/**
	 * Write the sequence to this message.
	 */
	public void setSequence(int sequence) {
		mBuffer.putInt(HeaderField.Sequence.getValue(), sequence);
	}
	
	/**
	 * Write the current protocol version to this message.
	 */
	public void setProtocolVersion() {
		mBuffer.put(HeaderField.ProtocolVersion.getValue(), (byte)2);
	}
	
	/**
	 * Write the magic to this message.
	 */
	public void setMagic(int magic) {
		mBuffer.putInt(HeaderField.Magic.getValue(), magic);
	}
	
	/**
	 * Writes the type byte and sets the limit to the exact message size, so the payload writes
	 * that follow cannot go past it.
	 */
	private void prepare(MessageType type, int size) throws EncodeException {
		mBuffer.put(HeaderField.MessageType.getValue(), type.getValue());
		// Trying to send message bigger than maximum of 1500 bytes
		if (size > 1500) {
			throw new EncodeException("Requesting to create too big buffer of size " + size, this);
		}
		// Because the size is computed exactly, the position equals this limit once the payload is
		// written.
		mBuffer.limit(size);
	}
	
	/**
	 * Writes a hole punching message to this message.
	 */
	public TablerUdpMessage writeHolePunch(String peerId, short port) throws EncodeException {
		// Example: a 3-byte peerId gives 10 + 2 + 3 + 2 = 17 bytes. The port has no length prefix.
		int sizeRequired = 10 // Header
				   + 2 + peerId.getBytes().length
				   + 2;

		prepare(MessageType.HolePunch, sizeRequired);
		mBuffer.position(10);
		writeString(peerId);
		mBuffer.putShort(port);
		return this;
	}

	/**
	 * Writes a broadcast message to this message.
	 */
	public TablerUdpMessage writeBroadcast(String channelKey, String fromPeerId, byte[] message) throws EncodeException {
		// Example: a 2-byte key, a 2-byte peer id and a 5-byte message give 10 + 4 + 4 + 7 = 25
		// bytes. The sizes use the same getBytes() as the writes, so they match.
		int sizeRequired = 10 // Header
				   + 2 + channelKey.getBytes().length
				   + 2 + fromPeerId.getBytes().length
				   + 2 + message.length;
		
		prepare(MessageType.CustomMessage, sizeRequired);
		mBuffer.position(10);
		writeString(channelKey);
		writeString(fromPeerId);
		writeBytes(message);
		return this;
	}

	private byte[] readBytes() throws EncodeException {
		if (mBuffer.remaining() < 2) {
			throw new EncodeException("Not enough byte to read string length", this);
		}
		
		// The mask reads the prefix as unsigned, so 0xFFFF means 65535 rather than -1.
		int length = mBuffer.getShort() & 0xFFFF;
		
		// Rejects a length prefix that claims more bytes than remain before the limit.
		if (mBuffer.remaining() < length) {
			throw new EncodeException("Not enough bytes to read string size of " + length, this);
		}
		
		byte[] message = new byte[length];
		mBuffer.get(message);
		return message;
	}

	private String readString() throws EncodeException {
		return new String(readBytes());
	}
	
	private void writeBytes(byte[] message) throws EncodeException {
		if (mBuffer.remaining() < 2 + message.length) {
			throw new EncodeException("Not enough place in buffer to write " + ByteUtil.bytesToString(message), this);
		}
		
		// The cast keeps the length intact because prepare already caps the whole message at 1500
		// bytes.
		mBuffer.putShort((short)message.length);
		mBuffer.put(message);
	}

	private void writeString(String s) throws EncodeException {
		writeBytes(s.getBytes());
	}
	
	@Override
	public final String toString() {
		return "NPTablerUdpMessage{" +
				"sequence=" + getSequence() + 
				", magic=" + getMagic() + 
				", protocolVersion=" + getProtocolVersion() + 
				", messageType=" + MessageType.fromValue(getMessageType()) + "(" + getMessageType() + ")}";
	}

}
