package com.pelverix.android.tabler.protocol;

/**
 * What a TablerConnection reports, on its handler's thread.
 */
interface ConnectionCallbacks
{
    /** A server message arrived and was decoded. */
    void onMessage(TablerMessage message);

    /** The server closed the connection. */
    void onClosed();

    /** A server frame could not be decoded, or a message could not be encoded. */
    void onError();

    /** The connection could not be opened. */
    void onFailure();

    /** Opening the connection took too long. */
    void onTimeout();

    /** The connection broke while reading. */
    void onReset();

    /** A message could not be signed. */
    void onFatalError();

    /** The connection is open; messages can be sent. */
    void onReady();

    /** Writing a message failed. */
    void onAbort();
}
