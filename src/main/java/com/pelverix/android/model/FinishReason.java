/*
 * Lists a player's state in the game with its wire code, from 0 for still playing to 4 for not
 * started. getCode and fromCode convert in both directions.
 */
package com.pelverix.android.model;

/**
 * Where a player stands in the game. The codes are the wire values of "reason" and "state".
 */
public enum FinishReason
{
    InPlay(0),
    Finished(1),
    Forfeit(2),
    Quit(3),
    NotStarted(4);

    private final int code;

    FinishReason(int code)
    {
        this.code = code;
    }

    public final int getCode()
    {
        return code;
    }

    /**
     * Returns null for null or any code that is not listed.
     */
    public static FinishReason fromCode(Integer code)
    {
        for (final FinishReason reason : FinishReason.values()) {
            // A code of 2 gives Forfeit; 5 or null gives null.
            if (code != null && reason.code == code) {
                return reason;
            }
        }

        return null;
    }
}
