/*
 * Stand-in for the game's server: the Tabler wire format its room server speaks.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Tabler wire format as the top of the client's codec
 * (com.pelverix.android.tabler.protocol.SimplePack) writes it down. Frames are
 * length:int32 | body; a client body is magic:int32 | commandIndex:int32 | signature:32 bytes |
 * type:u8 | payload, a server body is type:u8 | payload; the payload is a SimplePack map.
 */
public final class TablerWire {
   public static final int CONNECT = 1, SCORE_UPDATE = 2, USER_FINISHED_PLAYING = 3, USER_TCP_BROADCAST = 4,
         SYNC_EVENT_REGISTER = 5, SYNC_EVENT_ACK = 6, RECORDING_CONTROL = 7,
         ROOM_DETAILS = 20, ROOM_UPDATE = 21, ROOM_LOCKED = 22, ROOM_LOCK_CANCELED = 23, RANDOM_SEED_SET = 24,
         GAME_STARTED = 25, ROOM_PULSE = 26, SYNC_EVENT_FIRED = 27, GAME_FINISHED = 28, ERROR = 29;
   public static final int UDP_CUSTOM_MESSAGE = 1, UDP_HOLE_PUNCH = 2, UDP_PROTOCOL_VERSION = 2;

   private static final int MAX_FRAME_LENGTH = 1 << 20;
   private static final int SIGNATURE_LENGTH = 32;

   private TablerWire() {
   }

   /** A frame a client sent. */
   public static final class ClientFrame {
      public int magic;
      public int commandIndex;
      public byte[] signature;
      /** The signed bytes: the type byte and the payload. */
      public byte[] body;
      public int type;
      public Map<String, Object> payload;
   }

   /** A frame that does not follow the layout. */
   public static final class BadFrameException extends IOException {
      BadFrameException(String message) {
         super(message);
      }
   }

   public static ClientFrame readClientFrame(DataInputStream in) throws IOException {
      final int length = in.readInt();
      if (length < 8 + SIGNATURE_LENGTH + 1 || length > MAX_FRAME_LENGTH) {
         throw new BadFrameException("bad frame length " + length);
      }
      final ByteBuffer frame = ByteBuffer.allocate(length);
      in.readFully(frame.array());
      final ClientFrame result = new ClientFrame();
      result.magic = frame.getInt();
      result.commandIndex = frame.getInt();
      result.signature = new byte[SIGNATURE_LENGTH];
      frame.get(result.signature);
      result.body = new byte[frame.remaining()];
      frame.get(result.body);
      result.type = result.body[0] & 0xFF;
      final Object payload = unpack(ByteBuffer.wrap(result.body, 1, result.body.length - 1));
      if (!(payload instanceof Map)) {
         throw new BadFrameException("payload is not a map");
      }
      result.payload = (Map<String, Object>) payload;
      return result;
   }

   public static void writeServerFrame(DataOutputStream out, int type, Map<String, Object> payload) throws IOException {
      final byte[] packed = pack(payload);
      out.writeInt(1 + packed.length);
      out.writeByte(type);
      out.write(packed);
      out.flush();
   }

   /** Builds a map from key, value pairs, leaving out null values. */
   public static Map<String, Object> map(Object... keysAndValues) {
      final Map<String, Object> map = new LinkedHashMap<>();
      for (int i = 0; i < keysAndValues.length; i += 2) {
         if (keysAndValues[i + 1] != null) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
         }
      }
      return map;
   }

   /** A UDP CustomMessage: header, then channel key, sender id and message, each length-prefixed. */
   public static byte[] udpCustomMessage(int magic, int sequence, String channelKey, String fromPeerId, byte[] message) {
      final byte[] key = channelKey.getBytes(StandardCharsets.UTF_8);
      final byte[] from = fromPeerId.getBytes(StandardCharsets.UTF_8);
      final ByteBuffer buffer = ByteBuffer.allocate(10 + 2 + key.length + 2 + from.length + 2 + message.length);
      buffer.putInt(magic).put((byte) UDP_PROTOCOL_VERSION).put((byte) UDP_CUSTOM_MESSAGE).putInt(sequence);
      buffer.putShort((short) key.length).put(key).putShort((short) from.length).put(from);
      buffer.putShort((short) message.length).put(message);
      return buffer.array();
   }

   /** Reads a u16 length-prefixed field of a UDP message. */
   public static byte[] readUdpField(ByteBuffer buffer) {
      final byte[] field = new byte[buffer.getShort() & 0xFFFF];
      buffer.get(field);
      return field;
   }

   static byte[] pack(Object value) {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      final DataOutputStream out = new DataOutputStream(bytes);
      try {
         write(out, value);
      } catch (IOException e) {
         throw new IllegalStateException(e);
      }
      return bytes.toByteArray();
   }

   private static void write(DataOutputStream out, Object value) throws IOException {
      if (value == null) {
         out.writeByte(0);
      } else if (value instanceof Integer) {
         out.writeByte(1);
         out.writeInt((Integer) value);
      } else if (value instanceof Float) {
         out.writeByte(2);
         out.writeFloat((Float) value);
      } else if (value instanceof String) {
         final byte[] utf8 = ((String) value).getBytes(StandardCharsets.UTF_8);
         out.writeByte(3);
         out.writeInt(utf8.length);
         out.write(utf8);
      } else if (value instanceof byte[]) {
         out.writeByte(4);
         out.writeInt(((byte[]) value).length);
         out.write((byte[]) value);
      } else if (value instanceof List) {
         out.writeByte(5);
         out.writeInt(((List<?>) value).size());
         for (Object item : (List<?>) value) {
            write(out, item);
         }
      } else if (value instanceof Map) {
         out.writeByte(6);
         out.writeInt(((Map<?, ?>) value).size());
         for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            write(out, (String) entry.getKey());
            write(out, entry.getValue());
         }
      } else {
         throw new IllegalArgumentException("SimplePack can't hold " + value.getClass());
      }
   }

   static Object unpack(ByteBuffer buffer) throws BadFrameException {
      try {
         final Object value = read(buffer);
         if (buffer.hasRemaining()) {
            throw new BadFrameException("bytes after the payload");
         }
         return value;
      } catch (BufferUnderflowException e) {
         throw new BadFrameException("payload ends early");
      }
   }

   private static Object read(ByteBuffer buffer) throws BadFrameException {
      final int tag = buffer.get();
      switch (tag) {
         case 0:
            return null;
         case 1:
            return buffer.getInt();
         case 2:
            return buffer.getFloat();
         case 3:
            return new String(readBytes(buffer), StandardCharsets.UTF_8);
         case 4:
            return readBytes(buffer);
         case 5: {
            final int count = readCount(buffer);
            final List<Object> list = new ArrayList<>();
            for (int i = 0; i < count; i++) {
               list.add(read(buffer));
            }
            return list;
         }
         case 6: {
            final int count = readCount(buffer);
            final Map<String, Object> map = new HashMap<>();
            for (int i = 0; i < count; i++) {
               final Object key = read(buffer);
               if (!(key instanceof String)) {
                  throw new BadFrameException("map key is not a string");
               }
               map.put((String) key, read(buffer));
            }
            return map;
         }
         default:
            throw new BadFrameException("unknown tag " + tag);
      }
   }

   private static byte[] readBytes(ByteBuffer buffer) throws BadFrameException {
      final byte[] bytes = new byte[readCount(buffer)];
      buffer.get(bytes);
      return bytes;
   }

   private static int readCount(ByteBuffer buffer) throws BadFrameException {
      final int count = buffer.getInt();
      if (count < 0 || count > buffer.remaining()) {
         throw new BadFrameException("bad length " + count);
      }
      return count;
   }
}
