/*
 * Maps the integer wire code of a player's type to a constant. fromCode scans values() in
 * declaration order, so fromCode(1) gives Bot, while fromCode(7) or fromCode(null) gives null.
 */
package com.pelverix.android.model;

/**
 * The kind of a room member. The codes are the wire values of a player's "type".
 */
public enum PlayerType
{
    Human(0),
    Bot(1),
    MatchStub(2);

    private final int code;

    PlayerType(int code)
    {
        this.code = code;
    }

    /**
     * Returns null for null or any code that is not listed.
     */
    public static PlayerType fromCode(Integer code)
    {
        for (final PlayerType type : PlayerType.values()) {
            if (code != null && type.code == code) {
                return type;
            }
        }

        return null;
    }
}
