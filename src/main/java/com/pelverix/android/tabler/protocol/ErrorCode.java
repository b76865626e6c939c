/*
 * Maps numeric error codes in server messages to named values; fromCode returns null for any
 * unknown code.
 */
package com.pelverix.android.tabler.protocol;

public enum ErrorCode
{
    GAME_OVER;

    private final int code;

    ErrorCode()
    {
        // Set by the no-argument constructor, so GAME_OVER carries code 200.
        code = 200;
    }

    public static ErrorCode fromCode(int code)
    {
        for (ErrorCode errorCode : ErrorCode.values()) {
            if (errorCode.code == code) {
                return errorCode;
            }
        }

        return null;
    }
}
