/*
 * Encodes and decodes the tagged, big-endian values that Tabler TCP frames carry. pack walks a
 * value recursively through write, emitting a tag byte and then its data, and rejects any type
 * other than null, Integer, Float, String, byte[], List and String-keyed Map. unpack reads exactly
 * one value through read, which recurses for lists and maps and checks every length with
 * readCount. Running short of bytes, an unknown tag, a bad length or trailing bytes each become
 * SimplePackException. Framing is done elsewhere: TablerConnection adds the length prefix and the
 * type byte.
 */
package com.pelverix.android.tabler.protocol;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SimplePack codec of the Tabler TCP protocol. This comment is the protocol's one written
 * description; the room server follows it. All numbers are big-endian.
 *
 * <pre>
 * Frame:  length:int32 (bytes that follow) | body             (length at most MAX_FRAME_LENGTH)
 * Client to server body:
 *         magic:int32 | commandIndex:int32 | signature:32 bytes | type:u8 | payload
 *         magic is 0 until RoomDetails gives the player's magic; commandIndex is 1 for the
 *         first message of a connection and counts up by one; signature is
 *         TablerMessageSigner.sign(commandIndex, type byte followed by the payload bytes).
 * Server to client body:
 *         type:u8 | payload
 * payload: one SimplePack value, a Map with String keys.
 *
 * SimplePack value: tag:u8 | data
 *   0 null     (no data)
 *   1 Integer  int32
 *   2 Float    IEEE 754 float32
 *   3 String   length:int32 | UTF-8 bytes
 *   4 byte[]   length:int32 | bytes
 *   5 List     count:int32 | values
 *   6 Map      count:int32 | (key value) pairs, each key a String value
 *
 * Message types (MessageType codes):
 *   client to server: Connect 1, ScoreUpdate 2, UserFinishedPlaying 3, UserTCPBroadcast 4,
 *                     SyncEventRegister 5, SyncEventAck 6, RecordingControl 7, HeartBeat 8
 *   server to client: UserTCPBroadcast 4, HeartBeat 8, RoomDetails 20, RoomUpdate 21,
 *                     RoomLocked 22, RoomLockCanceled 23, RandomSeedSet 24, GameStarted 25,
 *                     RoomPulse 26, SyncEventFired 27, GameFinished 28, Error 29
 * Other codes:
 *   PlayerType      Human 0, Bot 1, MatchStub 2
 *   FinishReason    InPlay 0, Finished 1, Forfeit 2, Quit 3, NotStarted 4
 *   EventReason     ALL_REACHED 1, TIMEOUT 2, ALREADY_FIRED 3
 *   RoomUpdateType  Joined 0, Left 1, PlayerUpdated 2
 *   RecordingAction ScoreModifier 0, Stop 1, Rewind 2, Pause 3, Resume 4, FastForward 5
 *   Platform        iOS 0, Android 1
 *   Error codes     200 game over (quiet end), 400 bad message, 401 bad signature
 *
 * UDP (TablerUdpMessage, protocol version 2): type CustomMessage 1, HolePunch 2. The header's
 * magic is the receiving player's magic.
 * </pre>
 */
final class SimplePack
{
    /**
     * 1 << 20 is 1,048,576 bytes, the largest body length TablerConnection's reader accepts.
     */
    static final int MAX_FRAME_LENGTH = 1 << 20;

    private static final int TAG_NULL = 0;
    private static final int TAG_INTEGER = 1;
    private static final int TAG_FLOAT = 2;
    private static final int TAG_STRING = 3;
    private static final int TAG_BYTES = 4;
    private static final int TAG_LIST = 5;
    private static final int TAG_MAP = 6;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private SimplePack()
    {
    }

    public static byte[] pack(Object value) throws SimplePackException
    {
        // ByteArrayOutputStream grows as needed and its write methods don't throw IOException, so
        // write and writeInt need no IO handling.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, value);
        return out.toByteArray();
    }

    /**
     * Reads one value from the buffer's position; the buffer must hold nothing after it.
     */
    public static Object unpack(ByteBuffer buffer) throws SimplePackException
    {
        try {
            final Object value = read(buffer);
            if (buffer.hasRemaining()) {
                throw new SimplePackException("Trailing bytes after value", buffer);
            }
            return value;
        } catch (BufferUnderflowException e) {
            throw new SimplePackException("Value ends early", buffer);
        }
    }

    private static void write(ByteArrayOutputStream out, Object value) throws SimplePackException
    {
        if (value == null) {
            out.write(TAG_NULL);
        } else if (value instanceof Integer) {
            // A Long, Short or Double is neither Integer nor Float, so it reaches the final branch
            // and is rejected.
            out.write(TAG_INTEGER);
            writeInt(out, (Integer)value);
        } else if (value instanceof Float) {
            out.write(TAG_FLOAT);
            // The float's raw bits go out as an int, which getFloat reads back; 1.0f is written as
            // 3F 80 00 00.
            writeInt(out, Float.floatToIntBits((Float)value));
        } else if (value instanceof String) {
            // The length is the UTF-8 byte count, not the character count: "é" is one char but
            // writes length 2.
            final byte[] bytes = ((String)value).getBytes(UTF8);
            out.write(TAG_STRING);
            writeInt(out, bytes.length);
            out.write(bytes, 0, bytes.length);
        } else if (value instanceof byte[]) {
            final byte[] bytes = (byte[])value;
            out.write(TAG_BYTES);
            writeInt(out, bytes.length);
            out.write(bytes, 0, bytes.length);
        } else if (value instanceof List) {
            final List<?> list = (List<?>)value;
            out.write(TAG_LIST);
            writeInt(out, list.size());
            for (Object item : list) {
                write(out, item);
            }
        } else if (value instanceof Map) {
            final Map<?, ?> map = (Map<?, ?>)value;
            out.write(TAG_MAP);
            // Entries follow the map's iteration order, which read does not depend on.
            writeInt(out, map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // The tag and count are already in the stream, but pack never returns that output
                // once the exception is thrown.
                if (!(entry.getKey() instanceof String)) {
                    throw new SimplePackException("Map key is not a String", map);
                }
                write(out, entry.getKey());
                write(out, entry.getValue());
            }
        } else {
            throw new SimplePackException("Unsupported type " + value.getClass().getName(), value);
        }
    }

    private static void writeInt(ByteArrayOutputStream out, int value)
    {
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each shift picks one
        // byte, high first: 258 becomes 00 00 01 02.
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    private static Object read(ByteBuffer buffer) throws SimplePackException
    {
        // Masked to 0..255 so an unknown tag shows as 200 in the error rather than -56.
        final int tag = buffer.get() & 0xFF;
        switch (tag) {
            case TAG_NULL:
                return null;

            case TAG_INTEGER:
                // getInt and getFloat use the buffer's byte order, which is big-endian unless the
                // caller changed it, matching writeInt.
                return buffer.getInt();

            case TAG_FLOAT:
                return buffer.getFloat();

            case TAG_STRING:
                return new String(readBytes(buffer), UTF8);

            case TAG_BYTES:
                return readBytes(buffer);

            case TAG_LIST: {
                final int count = readCount(buffer);
                // readCount has already bounded count by the bytes left, so a large count in a
                // short body fails before this allocation.
                final List<Object> list = new ArrayList<Object>(count);
                for (int i = 0; i < count; i++) {
                    list.add(read(buffer));
                }
                return list;
            }

            case TAG_MAP: {
                final int count = readCount(buffer);
                // Twice the count keeps HashMap's default 0.75 load factor from forcing a resize
                // while filling.
                final Map<String, Object> map = new HashMap<String, Object>(count * 2);
                for (int i = 0; i < count; i++) {
                    // A duplicate key overwrites the earlier value, so the map keeps the last one.
                    final Object key = read(buffer);
                    if (!(key instanceof String)) {
                        throw new SimplePackException("Map key is not a String", buffer);
                    }
                    map.put((String)key, read(buffer));
                }
                return map;
            }

            default:
                throw new SimplePackException("Unknown tag " + tag, buffer);
        }
    }

    private static byte[] readBytes(ByteBuffer buffer) throws SimplePackException
    {
        final byte[] bytes = new byte[readCount(buffer)];
        // The length was checked against remaining, so this get cannot underflow.
        buffer.get(bytes);
        return bytes;
    }

    /**
     * A count or length can't be negative or more than the bytes left, since every item takes at
     * least one byte.
     */
    private static int readCount(ByteBuffer buffer) throws SimplePackException
    {
        final int count = buffer.getInt();
        // With 3 bytes left, a length of 5 fails here instead of deep in a get; a list count of 3
        // still passes, since each item needs at least its tag byte.
        if (count < 0 || count > buffer.remaining()) {
            throw new SimplePackException("Bad length " + count, buffer);
        }
        return count;
    }
}
