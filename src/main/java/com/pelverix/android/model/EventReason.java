/*
 * Lists why a synchronized event fired, each with its wire code. fromCode turns a received code
 * back into a reason.
 */
package com.pelverix.android.model;

/**
 * Why a synchronized event fired. The codes are the wire values of "reason" in SyncEventFired.
 */
public enum EventReason
{
    ALL_REACHED(1),
    TIMEOUT(2),
    ALREADY_FIRED(3);

    private final int code;

    EventReason(int code)
    {
        this.code = code;
    }

    /**
     * Returns null for null or any code that is not listed.
     */
    public static EventReason fromCode(Integer code)
    {
        for (final EventReason reason : EventReason.values()) {
            // The null check comes first because comparing an int with a null Integer would unbox
            // it and throw.
            if (code != null && reason.code == code) {
                return reason;
            }
        }

        return null;
    }
}
