/*
 * Runs the UDP side of a room. start opens one socket and a daemon thread, which filters incoming
 * datagrams by magic, protocol version, message type and room and posts the matches to the
 * handler. send wraps the payload in a separate header for each known peer and posts the actual
 * socket writes to the handler. Public methods are synchronized; stop closes the socket, which
 * ends the receiver thread, and drops all peers.
 */
package com.pelverix.android.tabler.protocol;

import android.os.Handler;

import com.pelverix.android.open.NPLog;
import com.pelverix.android.tabler.udp.BroadcastMessage;
import com.pelverix.android.tabler.udp.EncodeException;
import com.pelverix.android.tabler.udp.EndpointCodec;
import com.pelverix.android.tabler.udp.MessageType;
import com.pelverix.android.tabler.udp.RemotePeer;
import com.pelverix.android.tabler.udp.TablerUdpMessage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends UDP custom messages to each peer of the room and hands the ones addressed to this
 * player to the listener. A peer is reached at its public address, else its private one; each
 * new peer gets a hole punch on both. Datagrams are sent and delivered on the handler's thread.
 */
final class BroadcastSender
{
    private final BroadcastListener listener;
    private final String userId;
    private final Handler handler;
    /**
     * Keyed by the peer's magic, so each magic has one peer; LinkedHashMap makes the send order
     * the order in which peers were first added.
     */
    private final Map<Integer, RemotePeer> peers = new LinkedHashMap<Integer, RemotePeer>();

    private DatagramSocket socket;
    private String roomId;
    /**
     * Shared by broadcasts and hole punches and never reset, so the numbers keep rising across
     * peers and rooms.
     */
    private int sequence;

    public BroadcastSender(BroadcastListener listener, String userId, Handler handler)
    {
        this.listener = listener;
        this.userId = userId;
        this.handler = handler;
    }

    /**
     * Forgets the peers of any earlier room, opens the UDP socket on this device's public address
     * (any port when it has none) and starts receiving messages for the given magic and room.
     */
    public final synchronized void start(byte[] ownEndpoint, int magic, String roomId)
    {
        // Closes any earlier socket, which ends its receiver thread, and clears the peers, so
        // peers added before start are gone and must be added again.
        stop();
        // Index 0 is the public address and index 1 the private one, as send uses them.
        final InetSocketAddress ownAddress = EndpointCodec.decode(ownEndpoint)[0];
        try {
            // Port 0 lets the system choose. If opening fails, socket stays null, isReady is false
            // and send skips every peer.
            socket = new DatagramSocket(ownAddress != null ? ownAddress : new InetSocketAddress(0));
        } catch (SocketException e) {
            NPLog.e("[BroadcastSender] Failed to open UDP socket due to " + e);
            return;
        }
        this.roomId = roomId;
        startReceiver(socket, magic, roomId);
    }

    /**
     * Adds the peer, or replaces the one with the same magic.
     */
    public final synchronized void addPeer(RemotePeer peer)
    {
        peers.put(peer.getMagic(), peer);
        if (socket != null) {
            holePunch(peer);
        }
    }

    public final synchronized void removePeer(int magic)
    {
        peers.remove(magic);
    }

    public final synchronized void stop()
    {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        peers.clear();
    }

    public final synchronized boolean isReady()
    {
        return socket != null;
    }

    public final synchronized void send(byte[] message) throws EncodeException
    {
        for (RemotePeer peer : peers.values()) {
            final InetSocketAddress[] addresses = EndpointCodec.decode(peer.getEndpoint());
            final InetSocketAddress address = addresses[0] != null ? addresses[0] : addresses[1];
            // This player's own entry and peers with no address are skipped, and so is every peer
            // while no socket is open.
            if (socket == null || userId.equals(peer.getUserId()) || address == null) {
                continue;
            }
            // An EncodeException here leaves the loop, so later peers get nothing for this
            // message.
            final TablerUdpMessage udpMessage = header(peer).writeBroadcast(roomId, userId, message);
            post(socket, udpMessage, address);
        }
    }

    private void holePunch(RemotePeer peer)
    {
        if (userId.equals(peer.getUserId())) {
            return;
        }
        // Unlike send, both the public and the private address get a punch.
        for (InetSocketAddress address : EndpointCodec.decode(peer.getEndpoint())) {
            if (address == null) {
                continue;
            }
            try {
                // The local port is passed as a short, so a port such as 50000 becomes -15536 but
                // keeps the same 16 bits.
                post(socket, header(peer).writeHolePunch(userId, (short)socket.getLocalPort()), address);
            } catch (EncodeException e) {
                NPLog.e("[BroadcastSender] Failed to encode hole punch due to " + e);
            }
        }
    }

    private TablerUdpMessage header(RemotePeer peer)
    {
        final TablerUdpMessage udpMessage = new TablerUdpMessage();
        udpMessage.setMagic(peer.getMagic());
        udpMessage.setProtocolVersion();
        udpMessage.setSequence(++sequence);
        return udpMessage;
    }

    private void post(final DatagramSocket sendSocket, TablerUdpMessage udpMessage, final InetSocketAddress address)
    {
        final ByteBuffer buffer = udpMessage.getBuffer();
        // Only the bytes up to the limit are sent, and they are copied now so the runnable keeps
        // its own array.
        final byte[] bytes = Arrays.copyOf(buffer.array(), buffer.limit());
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                try {
                    // Runs later on the handler with the socket captured now; if stop closed it
                    // meanwhile, the send fails and is only logged.
                    sendSocket.send(new DatagramPacket(bytes, bytes.length, address));
                } catch (IOException e) {
                    NPLog.d("[BroadcastSender] Failed to send to " + address + " due to " + e);
                }
            }
        });
    }

    private void startReceiver(final DatagramSocket receiveSocket, final int magic, final String room)
    {
        final Thread receiver = new Thread(new Runnable()
        {
            @Override
            public final void run()
            {
                // One buffer serves all reads, and a datagram longer than 1500 bytes is cut to
                // fit.
                final byte[] buffer = new byte[1500];
                while (true) {
                    final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        receiveSocket.receive(packet);
                    } catch (IOException e) {
                        // Closing the socket in stop lands here and ends the thread.
                        return;
                    }
                    // Copied to the datagram's length, so the message neither sees old bytes nor
                    // shares the buffer that the next receive overwrites.
                    final TablerUdpMessage udpMessage = new TablerUdpMessage(ByteBuffer.wrap(Arrays.copyOf(buffer, packet.getLength())));
                    // Datagrams shorter than 10 bytes, with another magic, a protocol version
                    // other than 2, or a type other than custom message are all dropped silently.
                    if (packet.getLength() < 10 || udpMessage.getMagic() != magic || udpMessage.getProtocolVersion() != 2
                            || udpMessage.getType() != MessageType.CustomMessage) {
                        continue;
                    }
                    try {
                        final BroadcastMessage message = udpMessage.readBroadcast();
                        // The channel key must equal the room given to start, so messages for
                        // other rooms under the same magic are ignored.
                        if (room.equals(message.getChannelKey())) {
                            deliver(message);
                        }
                    } catch (EncodeException e) {
                        NPLog.i("[BroadcastSender] Dropped broadcast due to " + e);
                    }
                }
            }
        }, "NPBroadcastReceiver");
        receiver.setDaemon(true);
        receiver.start();
    }

    private void deliver(final BroadcastMessage message)
    {
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                listener.onBroadcast(message.getMessage(), message.getPeerId());
            }
        });
    }
}
