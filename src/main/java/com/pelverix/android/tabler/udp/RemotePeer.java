/*
 * Holds a peer's magic, encoded endpoint and user id in final fields; the endpoint array is kept
 * and returned as given, and EndpointCodec.decode turns it into addresses.
 */
package com.pelverix.android.tabler.udp;

/**
 * Another member of the room as the UDP broadcaster sees it: its magic, its encoded endpoint
 * (see EndpointCodec) and its user id.
 */
public final class RemotePeer {

	private final int magic;
	private final byte[] endpoint;
	private final String userId;

	public RemotePeer(int magic, byte[] endpoint, String userId) {
		this.magic = magic;
		this.endpoint = endpoint;
		this.userId = userId;
	}

	public int getMagic() {
		return magic;
	}

	public byte[] getEndpoint() {
		return endpoint;
	}

	public String getUserId() {
		return userId;
	}
}
