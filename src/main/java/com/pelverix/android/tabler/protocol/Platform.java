/*
 * Numeric codes for client platforms; TablerController sends Android's code, 1, in its connect
 * payload.
 */
package com.pelverix.android.tabler.protocol;

enum Platform
{
    iOS(0),
    Android(1);

    private final int code;

    Platform(int code)
    {
        this.code = code;
    }

    public final int getCode()
    {
        return code;
    }

    /**
     * Linear search over the constants; any code other than 0 or 1 yields null.
     */
    public static Platform fromCode(int code)
    {
        for (final Platform platform : Platform.values()) {
            if (platform.code == code) {
                return platform;
            }
        }

        return null;
    }
}
