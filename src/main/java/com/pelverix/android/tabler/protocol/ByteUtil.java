/*
 * Gives the Tabler classes a handler on a fresh thread and hex dumps of buffers and arrays for
 * logging; both describe methods build their dump with bytesToString.
 */
package com.pelverix.android.tabler.protocol;

import android.os.Handler;
import android.os.HandlerThread;

import java.nio.ByteBuffer;

/**
 * Helpers for the Tabler classes: a handler on its own thread and readable byte dumps for logs.
 */
public final class ByteUtil
{
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private ByteUtil()
    {
    }

    /**
     * Starts a HandlerThread of the given name and returns a handler on its looper.
     */
    public static Handler createHandler(String threadName)
    {
        // The thread is started before its looper is requested, and nothing here ever quits it.
        final HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        return new Handler(thread.getLooper());
    }

    /**
     * Describes the buffer's position and limit and the bytes up to its limit.
     */
    public static String describe(ByteBuffer buffer)
    {
        // Absolute gets read from index 0 up to the limit whatever the position, and they leave
        // the position unchanged.
        final byte[] bytes = new byte[buffer.limit()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = buffer.get(i);
        }
        return "ByteBuffer{position=" + buffer.position() + ", limit=" + buffer.limit() + ", bytes=" + bytesToString(bytes) + '}';
    }

    public static String describe(byte[] bytes)
    {
        return bytes == null ? "byte[]{null}" : "byte[" + bytes.length + "]{" + bytesToString(bytes) + '}';
    }

    /**
     * Hex digits, two per byte.
     */
    public static String bytesToString(byte[] bytes)
    {
        final StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking drops the sign extension: byte 0xFF gives 15 and 15, so "ff", and byte 0x0A
            // gives "0a".
            builder.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
        return builder.toString();
    }
}
