/*
 * Packs a public and a private socket address into one short array and back. encode writes the
 * public address first, and decode reads both in that order into a two-element array. An IPv4
 * entry takes 7 bytes and an IPv6 entry 19, and an absent one takes 1.
 */
package com.pelverix.android.tabler.udp;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * Packs a peer's public and private UDP addresses into one byte array. Each address is written
 * as address length:u8 (0 when absent or unresolved) | address bytes | port:u16.
 */
public final class EndpointCodec {

	private EndpointCodec() {
	}

	/**
	 * Either address may be null.
	 */
	public static byte[] encode(InetSocketAddress publicAddress, InetSocketAddress privateAddress) {
		// Room for two IPv6 entries, 2 * (1 + 16 + 2) = 38 bytes; the result is trimmed to what
		// was written.
		ByteBuffer buffer = ByteBuffer.allocate(2 * (1 + 16 + 2));
		put(buffer, publicAddress);
		put(buffer, privateAddress);
		byte[] bytes = new byte[buffer.position()];
		buffer.flip();
		buffer.get(bytes);
		return bytes;
	}

	/**
	 * @return the public and the private address, each null when absent.
	 */
	public static InetSocketAddress[] decode(byte[] endpoint) {
		ByteBuffer buffer = ByteBuffer.wrap(endpoint);
		return new InetSocketAddress[] { get(buffer), get(buffer) };
	}

	private static void put(ByteBuffer buffer, InetSocketAddress address) {
		if (address == null || address.getAddress() == null) {
			buffer.put((byte)0);
			return;
		}
		byte[] bytes = address.getAddress().getAddress();
		buffer.put((byte)bytes.length);
		buffer.put(bytes);
		// Ports above 32767 become negative shorts, which get undoes with & 0xFFFF.
		buffer.putShort((short)address.getPort());
	}

	private static InetSocketAddress get(ByteBuffer buffer) {
		// Read as a signed byte; encode only writes 0, 4 or 16.
		int length = buffer.get();
		if (length == 0) {
			return null;
		}
		byte[] bytes = new byte[length];
		buffer.get(bytes);
		int port = buffer.getShort() & 0xFFFF;
		try {
			return new InetSocketAddress(InetAddress.getByAddress(bytes), port);
		} catch (UnknownHostException e) {
			// Only a length other than 4 or 16 gets here; encode never writes one.
			return null;
		}
	}
}
