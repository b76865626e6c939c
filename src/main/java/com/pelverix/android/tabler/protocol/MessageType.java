/*
 * Maps each Tabler TCP message type to its wire code: TablerConnection writes getCode as the
 * frame's type byte and turns a received byte back into a type through fromCode, which scans every
 * constant and gives null for an unknown code.
 */
package com.pelverix.android.tabler.protocol;

/**
 * Tabler TCP message types. The codes are the wire values listed in SimplePack.
 */
enum MessageType
{
    Connect(1),
    ScoreUpdate(2),
    UserFinishedPlaying(3),
    UserTCPBroadcast(4),
    SyncEventRegister(5),
    SyncEventAck(6),
    RecordingControl(7),
    HeartBeat(8),
    RoomDetails(20),
    RoomUpdate(21),
    RoomLocked(22),
    RoomLockCanceled(23),
    RandomSeedSet(24),
    GameStarted(25),
    RoomPulse(26),
    SyncEventFired(27),
    GameFinished(28),
    Error(29);

    private final int code;

    MessageType(int code)
    {
        this.code = code;
    }

    public final int getCode()
    {
        return code;
    }

    /**
     * Returns null for any code that is not listed.
     */
    public static MessageType fromCode(int code)
    {
        // A linear scan over the 18 constants, so codes 9 to 19 and anything above 29 fall through
        // to null.
        for (final MessageType type : MessageType.values()) {
            if (type.code == code) {
                return type;
            }
        }

        return null;
    }
}
