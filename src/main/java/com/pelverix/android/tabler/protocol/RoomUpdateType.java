/*
 * Decodes the updateType of a RoomUpdate; MessageValidator rejects the message when fromCode gives
 * null.
 */
package com.pelverix.android.tabler.protocol;

/**
 * The "updateType" of a RoomUpdate.
 */
enum RoomUpdateType
{
    Joined(0),
    Left(1),
    PlayerUpdated(2);

    private final int code;

    RoomUpdateType(int code)
    {
        this.code = code;
    }

    /**
     * Returns null for null or any code that is not listed.
     */
    public static RoomUpdateType fromCode(Integer code)
    {
        for (final RoomUpdateType type : RoomUpdateType.values()) {
            // The null check keeps code from being unboxed, which would throw.
            if (code != null && type.code == code) {
                return type;
            }
        }

        return null;
    }
}
