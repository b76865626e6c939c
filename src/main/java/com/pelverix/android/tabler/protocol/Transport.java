/*
 * Lists the socket layers; TCP gives a new unconnected Socket for each TablerConnection.connect
 * call.
 */
package com.pelverix.android.tabler.protocol;

import java.net.Socket;

/**
 * The socket layer a TablerConnection runs on.
 */
public enum Transport
{
    TCP;

    final Socket createSocket()
    {
        return new Socket();
    }
}
