/*
 * Holds the three parts in final fields; getMessage returns the array it was given, not a copy, so
 * writes to it change the message.
 */
package com.pelverix.android.tabler.udp;

/**
 * The content of a CustomMessage: the room's channel key, the sender's id and the game's bytes.
 */
public final class BroadcastMessage {

	private final String channelKey;
	private final String peerId;
	private final byte[] message;

	public BroadcastMessage(String channelKey, String peerId, byte[] message) {
		this.channelKey = channelKey;
		this.peerId = peerId;
		this.message = message;
	}

	public String getChannelKey() {
		return channelKey;
	}

	public String getPeerId() {
		return peerId;
	}

	public byte[] getMessage() {
		return message;
	}
}
