/*
 * Checked exception that carries an error message plus the offending data; toString prints both
 * after a fixed prefix.
 */
package com.pelverix.android.tabler.protocol;

import java.nio.ByteBuffer;

final class SimplePackException extends Exception
{
    private final Object details;

    public SimplePackException(String message, Object details)
    {
        super(message);
        this.details = details;
    }

    @Override
    public final String toString()
    {
        final StringBuilder builder = new StringBuilder().append("[NPSimplePackError] ").append(getMessage()).append(" in ");
        // A ByteBuffer detail is printed through ByteUtil.describe and anything else through its
        // own toString, so details must not be null when this is called.
        return builder.append(details instanceof ByteBuffer ? ByteUtil.describe((ByteBuffer)details) : details.toString()).toString();
    }
}
