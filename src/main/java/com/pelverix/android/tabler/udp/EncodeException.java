/*
 * Checked exception for UDP encoding and decoding; toString appends the TablerUdpMessage, printed
 * as null when none was given.
 */
package com.pelverix.android.tabler.udp;

/**
 * A UDP message could not be written or read.
 */
public final class EncodeException extends Exception {

	private final TablerUdpMessage udpMessage;

	public EncodeException(String message, TablerUdpMessage udpMessage) {
		super(message);
		this.udpMessage = udpMessage;
	}

	@Override
	public final String toString() {
		return "[NPEncodeError] " + getMessage() + " in " + udpMessage;
	}
}
