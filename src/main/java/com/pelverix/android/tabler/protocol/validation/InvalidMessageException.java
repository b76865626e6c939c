/*
 * Checked exception MessageValidator throws; its text names the missing or mistyped key and the
 * map.
 */
package com.pelverix.android.tabler.protocol.validation;

/**
 * A server message lacks a field its handler reads, or has one of the wrong type.
 */
public final class InvalidMessageException extends Exception
{
    public InvalidMessageException(String message)
    {
        super(message);
    }
}
