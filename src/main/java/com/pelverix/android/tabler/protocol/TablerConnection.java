/*
 * Runs one framed, signed TCP session with the Tabler server at a time. connect posts the blocking
 * connect to the handler, which then starts a daemon reader. send packs, signs and writes each
 * frame on the handler's thread, and the reader only reads length-prefixed bodies and posts them
 * back for decode to turn into TablerMessage callbacks. Every posted task carries the socket it
 * was made for and does nothing once socket no longer matches, so connect, close and a running
 * reader can overlap without stale callbacks. Any reported event ends the session through close.
 */
package com.pelverix.android.tabler.protocol;

import android.os.Handler;

import com.pelverix.android.open.NPLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Map;

/**
 * The TCP connection to the Tabler server, framed and encoded as SimplePack describes. Opening,
 * sending and decoding run on the handler's thread; a reader thread only waits for frames.
 * Callbacks run on the handler's thread while the connection still counts as connected.
 */
final class TablerConnection
{
    /**
     * Ten seconds; running out is reported as Timeout, not Failure.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;

    private final Transport transport;
    private final TablerMessageSigner signer;
    private final ConnectionCallbacks callbacks;
    private final Handler handler;

    /**
     * connected, socket and magic are set by calls on the caller's thread and read on the
     * handler's thread, hence volatile.
     */
    private volatile boolean connected;
    private volatile Socket socket;
    private volatile int magic;
    /**
     * output and commandIndex are only touched on the handler's thread.
     */
    private DataOutputStream output;
    private int commandIndex;

    public TablerConnection(Transport transport, TablerMessageSigner signer, ConnectionCallbacks callbacks, Handler handler)
    {
        this.transport = transport;
        this.signer = signer;
        this.callbacks = callbacks;
        this.handler = handler;
    }

    /**
     * Counts as connected from this call until close, so a failure to open is still reported.
     */
    public final void connect(final String host, final int port)
    {
        // Becoming current at once makes any task still queued for an older socket find a mismatch
        // and do nothing.
        final Socket newSocket = transport.createSocket();
        socket = newSocket;
        magic = 0;
        connected = true;
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                // A close or another connect before this runs abandons the attempt.
                if (socket != newSocket) {
                    return;
                }
                try {
                    // Blocks the handler's thread for up to the timeout; sends posted meanwhile
                    // wait behind it.
                    newSocket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                    output = new DataOutputStream(newSocket.getOutputStream());
                    // Restarts for each socket, so the first signed message of each session
                    // carries index 1.
                    commandIndex = 0;
                    // Frames the reader posts queue behind this task, so onReady always comes
                    // before the first onMessage.
                    startReader(newSocket, new DataInputStream(newSocket.getInputStream()));
                } catch (SocketTimeoutException e) {
                    NPLog.e("[TablerConnection] Timed out connecting to " + host + ":" + port);
                    report(newSocket, Event.Timeout);
                    return;
                } catch (IOException e) {
                    NPLog.e("[TablerConnection] Failed to connect to " + host + ":" + port + " due to " + e);
                    report(newSocket, Event.Failure);
                    return;
                }
                callbacks.onReady();
            }
        });
    }

    public final void close()
    {
        // Cleared before anything else so queued tasks see the change and drop their events.
        connected = false;
        final Socket oldSocket = socket;
        socket = null;
        if (oldSocket != null) {
            // A connected socket closes on the handler's thread, after the messages sent before this call.
            final Runnable closer = new Runnable()
            {
                @Override
                public final void run()
                {
                    try {
                        oldSocket.close();
                    } catch (IOException e) {
                        NPLog.d("[TablerConnection] Failed to close socket " + e);
                    }
                }
            };
            // An unconnected socket has no frames queued ahead of the close, so it closes at once.
            if (oldSocket.isConnected()) {
                handler.post(closer);
            } else {
                closer.run();
            }
        }
    }

    public final boolean isConnected()
    {
        return connected;
    }

    /**
     * The magic the server gave this player; it goes into every frame from now on.
     */
    public final void setMagic(int magic)
    {
        // Read as each frame is written, so messages queued but not yet written also carry the new
        // value.
        this.magic = magic;
    }

    /**
     * This device's address as the server sees it over the open connection, with port 0: the UDP
     * socket takes any free port on it. Null while not connected.
     */
    public final InetSocketAddress getPublicAddress()
    {
        final Socket current = socket;
        if (current == null || !current.isConnected()) {
            return null;
        }
        return new InetSocketAddress(current.getLocalAddress(), 0);
    }

    public final void send(final TablerMessage message)
    {
        // Captured at call time; a send made with no current socket does nothing when it runs.
        final Socket current = socket;
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                // output stays null until a connect has succeeded on the handler's thread.
                if (current == null || current.isClosed() || output == null) {
                    return;
                }
                final byte[] body;
                final byte[] signature;
                // An index is used up even when encoding or signing fails, but that failure ends
                // the session.
                final int index = ++commandIndex;
                try {
                    final byte[] payload = SimplePack.pack(message.getPayload());
                    body = new byte[payload.length + 1];
                    body[0] = (byte)message.getType().getCode();
                    System.arraycopy(payload, 0, body, 1, payload.length);
                    // The signer gets the index with the type byte and payload; magic is not
                    // passed to it.
                    signature = signer.sign(index, body);
                } catch (SimplePackException e) {
                    NPLog.e("[TablerConnection] Failed to encode " + message + " due to " + e);
                    report(current, Event.Error);
                    return;
                } catch (GeneralSecurityException e) {
                    NPLog.e("[TablerConnection] Failed to sign " + message + " due to " + e);
                    report(current, Event.FatalError);
                    return;
                }
                try {
                    // The length counts what follows it: with a 32-byte signature and a 10-byte
                    // body it is 4 + 4 + 32 + 10 = 50.
                    output.writeInt(4 + 4 + signature.length + body.length);
                    output.writeInt(magic);
                    output.writeInt(index);
                    output.write(signature);
                    output.write(body);
                    output.flush();
                } catch (IOException e) {
                    NPLog.e("[TablerConnection] Failed to send " + message + " due to " + e);
                    report(current, Event.Abort);
                }
            }
        });
    }

    private void startReader(final Socket readSocket, final DataInputStream input)
    {
        final Thread reader = new Thread(new Runnable()
        {
            @Override
            public final void run()
            {
                try {
                    while (true) {
                        final int length = input.readInt();
                        // Every body needs its type byte, so 0 fails; the cap keeps a bad length
                        // from allocating beyond 1 MiB.
                        if (length < 1 || length > SimplePack.MAX_FRAME_LENGTH) {
                            NPLog.e("[TablerConnection] Bad frame length " + length);
                            post(readSocket, Event.Error);
                            return;
                        }
                        final byte[] body = new byte[length];
                        // Blocks until the whole body is in; a stream ending mid-frame throws
                        // EOFException and counts as Closed.
                        input.readFully(body);
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                decode(readSocket, body);
                            }
                        });
                    }
                } catch (EOFException e) {
                    post(readSocket, Event.Closed);
                } catch (IOException e) {
                    // Other failures, including a read that a close interrupts, count as Reset.
                    post(readSocket, Event.Reset);
                }
            }
        }, "NPTablerReader");
        reader.setDaemon(true);
        reader.start();
    }

    private void decode(Socket readSocket, byte[] body)
    {
        // Frames still queued after a close or reconnect are dropped here.
        if (!connected || socket != readSocket) {
            return;
        }
        final MessageType type = MessageType.fromCode(body[0] & 0xFF);
        final Object payload;
        try {
            // The view starts after the type byte, and unpack requires the payload to end exactly
            // at the body's end.
            payload = SimplePack.unpack(ByteBuffer.wrap(body, 1, body.length - 1));
        } catch (SimplePackException e) {
            NPLog.e("[TablerConnection] Failed to decode message due to " + e);
            report(readSocket, Event.Error);
            return;
        }
        if (type == null || !(payload instanceof Map)) {
            NPLog.e("[TablerConnection] Received message of type " + (body[0] & 0xFF) + " with payload " + payload);
            report(readSocket, Event.Error);
            return;
        }
        // Unchecked cast; read only builds maps with String keys.
        callbacks.onMessage(new TablerMessage(type, (Map<String, Object>)payload));
    }

    private void post(final Socket eventSocket, final Event event)
    {
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                report(eventSocket, event);
            }
        });
    }

    /**
     * Tells the callbacks, unless the socket was closed or replaced meanwhile, then closes it.
     */
    private void report(Socket eventSocket, Event event)
    {
        // Drops events for a socket that is no longer current, and events arriving after close.
        if (!connected || socket != eventSocket) {
            return;
        }
        switch (event) {
            case Closed:
                callbacks.onClosed();
                break;
            case Error:
                callbacks.onError();
                break;
            case Failure:
                callbacks.onFailure();
                break;
            case Timeout:
                callbacks.onTimeout();
                break;
            case Reset:
                callbacks.onReset();
                break;
            case FatalError:
                callbacks.onFatalError();
                break;
            case Abort:
                callbacks.onAbort();
                break;
        }
        // A callback may itself have closed or reconnected; comparing again keeps this from
        // closing the new session.
        if (socket == eventSocket) {
            close();
        }
    }

    private enum Event
    {
        Closed, Error, Failure, Timeout, Reset, FatalError, Abort
    }
}
