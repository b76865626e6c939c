/*
 * Maps the two UDP message types to their header byte; fromValue compares the stored byte with an
 * int, so only 1 and 2 match and anything else gives null.
 */
package com.pelverix.android.tabler.udp;

/**
 * Types of Tabler UDP messages. The values are the header's message type byte.
 */
public enum MessageType {
	CustomMessage(1),
	HolePunch(2);

	private final byte value;

	private MessageType(int value) {
		this.value = (byte)value;
	}

	public byte getValue() {
		return value;
	}

	/**
	 * Returns null for any value that is not listed.
	 */
	public static MessageType fromValue(int value) {
		for (MessageType type : MessageType.values()) {
			if (type.value == value) {
				return type;
			}
		}
		return null;
	}
}
