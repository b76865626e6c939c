/*
 * Wire codes for the type field of a RecordingControl message; getCode gives the int the payload
 * carries, and no reverse lookup is defined.
 */
package com.pelverix.android.tabler.protocol;

/**
 * The "type" of a RecordingControl message: what to do with another player's recording.
 */
public enum RecordingAction
{
    ScoreModifier(0),
    Stop(1),
    Rewind(2),
    Pause(3),
    Resume(4),
    FastForward(5);

    private final int code;

    RecordingAction(int code)
    {
        this.code = code;
    }

    public final int getCode()
    {
        return code;
    }
}
