/*
 * Stand-in for the game's server: the Tabler room server that real-time play connects to.
 */
package server;

import static server.TablerWire.map;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Tabler room server, on free localhost TCP and UDP ports. It speaks the
 * layout and codes written at the top of the client's SimplePack codec (see TablerWire).
 * <p>
 * A signed Connect puts the player in an open room of its game, tournament and match: RoomDetails
 * to the newcomer, RoomUpdate Joined to the others. A short wait after a room opens, a room with
 * fewer than two players gets a bot; then RoomLocked with the time left, and when it runs out
 * RandomSeedSet and GameStarted. A RoomPulse each pulse period carries the scores and states that
 * ScoreUpdate and UserFinishedPlaying report. UserTCPBroadcast goes to the other players, and the
 * bot sends every custom message it gets back as its own, over TCP and UDP. SyncEventRegister fires
 * SyncEventFired once every human has registered the name, or when its timeout passes.
 * RecordingControl acts on the bot. GameFinished follows once every human has finished. A bad
 * signature or message is answered with Error.
 * <p>
 * Users get in through {@link #allow}, which the web stand-in calls when it hands out this
 * server's address. All room state lives on one scheduler thread.
 */
public final class RoomServer implements Closeable {
   static final int HUMAN = 0, BOT = 1;
   static final int IN_PLAY = 0, FINISHED = 1, QUIT = 3;
   static final int ALL_REACHED = 1, TIMEOUT = 2, ALREADY_FIRED = 3;
   static final int JOINED = 0, LEFT = 1;
   static final int SCORE_MODIFIER = 0, STOP = 1, REWIND = 2, PAUSE = 3, RESUME = 4, FAST_FORWARD = 5;
   static final int GAME_OVER = 200, BAD_MESSAGE = 400, BAD_SIGNATURE = 401;
   /** How fast the bot's recording scores. */
   static final float BOT_POINTS_PER_SECOND = 10f;

   private final long botWaitMs;
   private final long lockMs;
   private final long pulseMs;
   private final ServerSocket tcp;
   private final DatagramSocket udp;
   private final ScheduledExecutorService loop = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "RoomServer"));
   private final Map<String, String[]> allowed = new ConcurrentHashMap<>();
   private final Set<Client> clients = ConcurrentHashMap.newKeySet();
   private final List<Room> rooms = new ArrayList<>();
   private final Map<Integer, Player> byMagic = new HashMap<>();
   private final Random random = new Random();
   private int bots;
   private int udpSequence;

   /** Waits of 2 s for a second player and 3 s of lock, a pulse each second. */
   public RoomServer() throws IOException {
      this(2000, 3000, 1000);
   }

   public RoomServer(long botWaitMs, long lockMs, long pulseMs) throws IOException {
      this.botWaitMs = botWaitMs;
      this.lockMs = lockMs;
      this.pulseMs = pulseMs;
      final InetAddress localhost = InetAddress.getByName("127.0.0.1");
      tcp = new ServerSocket(0, 50, localhost);
      udp = new DatagramSocket(new InetSocketAddress(localhost, 0));
      daemon(this::accept, "RoomServer-tcp").start();
      daemon(this::receiveUdp, "RoomServer-udp").start();
   }

   public String getHost() {
      return tcp.getInetAddress().getHostAddress();
   }

   public int getTcpPort() {
      return tcp.getLocalPort();
   }

   public int getUdpPort() {
      return udp.getLocalPort();
   }

   /** Hears, when a match's game ends, each human's score and state code. */
   public interface MatchResultListener {
      void onResult(int matchId, String userId, float score, int state);
   }

   private volatile MatchResultListener matchResults;

   public void setMatchResultListener(MatchResultListener listener) {
      matchResults = listener;
   }

   /** Lets a signed-in user connect; the key its messages are signed with is made of these. */
   public void allow(String userId, String gameKey, String sessionToken, String displayName, String imageUrl, int level) {
      allowed.put(userId, new String[] {gameKey, sessionToken, displayName, imageUrl, String.valueOf(level)});
   }

   @Override
   public void close() {
      try {
         tcp.close();
      } catch (IOException ignored) {
      }
      udp.close();
      loop.shutdownNow();
      for (Client client : clients) {
         client.close();
      }
   }

   private static Thread daemon(Runnable runnable, String name) {
      final Thread thread = new Thread(runnable, name);
      thread.setDaemon(true);
      return thread;
   }

   /** Runs the work on the room thread; after close it is dropped. */
   private void post(Runnable work) {
      try {
         loop.execute(work);
      } catch (RejectedExecutionException ignored) {
      }
   }

   private void accept() {
      while (!tcp.isClosed()) {
         try {
            final Client client = new Client(tcp.accept());
            clients.add(client);
            daemon(() -> client.read(), "RoomServer-client").start();
         } catch (IOException e) {
            return;
         }
      }
   }

   private final class Client {
      final Socket socket;
      final DataOutputStream out;
      Player player;
      int lastIndex;

      Client(Socket socket) throws IOException {
         this.socket = socket;
         out = new DataOutputStream(socket.getOutputStream());
      }

      void read() {
         try {
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
               final TablerWire.ClientFrame frame = TablerWire.readClientFrame(in);
               post(() -> handle(this, frame));
            }
         } catch (TablerWire.BadFrameException e) {
            post(() -> fail(this, BAD_MESSAGE));
         } catch (IOException e) {
            post(() -> leave(this));
         }
      }

      void send(int type, Map<String, Object> payload) {
         if (socket.isClosed()) {
            return;
         }
         try {
            TablerWire.writeServerFrame(out, type, payload);
         } catch (IOException e) {
            close();
         }
      }

      void close() {
         clients.remove(this);
         try {
            socket.close();
         } catch (IOException ignored) {
         }
      }
   }

   private final class Player {
      final String userId;
      final String displayName;
      final String imageUrl;
      final int level;
      final int type;
      final int magic;
      final Room room;
      Client client;
      float score;
      int state = IN_PLAY;
      boolean paused;
      SocketAddress udpAddress;

      Player(String userId, String displayName, String imageUrl, int level, int type, Room room, Client client) {
         this.userId = userId;
         this.displayName = displayName;
         this.imageUrl = imageUrl;
         this.level = level;
         this.type = type;
         this.room = room;
         this.client = client;
         int newMagic;
         do {
            newMagic = random.nextInt();
         } while (newMagic == 0 || byMagic.containsKey(newMagic));
         magic = newMagic;
         byMagic.put(magic, this);
      }

      Map<String, Object> toMap() {
         return map("userId", userId, "displayName", displayName, "imageUrl", imageUrl, "level", level, "type", type, "magic", magic,
               "publicUdpHost", getHost(), "publicUdpPort", getUdpPort());
      }

      Map<String, Object> stateMap() {
         return map("userId", userId, "state", state, "score", score);
      }
   }

   private final class Room {
      final String id = UUID.randomUUID().toString();
      final String key;
      final List<Player> players = new ArrayList<>();
      final Map<String, SyncEvent> events = new HashMap<>();
      boolean locked;
      boolean started;
      ScheduledFuture<?> timer;

      Room(String key) {
         this.key = key;
      }

      List<Player> humans() {
         final List<Player> humans = new ArrayList<>();
         for (Player player : players) {
            if (player.client != null) {
               humans.add(player);
            }
         }
         return humans;
      }

      Player find(String userId) {
         for (Player player : players) {
            if (player.userId.equals(userId)) {
               return player;
            }
         }
         return null;
      }

      void send(int type, Map<String, Object> payload, Player except) {
         for (Player human : humans()) {
            if (human != except) {
               human.client.send(type, payload);
            }
         }
      }

      List<Map<String, Object>> playerMaps() {
         final List<Map<String, Object>> maps = new ArrayList<>();
         for (Player player : players) {
            maps.add(player.toMap());
         }
         return maps;
      }
   }

   private static final class SyncEvent {
      final Set<String> reached = new HashSet<>();
      boolean fired;
      ScheduledFuture<?> timeout;
   }

   private void handle(Client client, TablerWire.ClientFrame frame) {
      if (!clients.contains(client)) {
         return;
      }
      final Map<String, Object> payload = frame.payload;
      final Player player = client.player;
      if (player == null) {
         if (frame.type != TablerWire.CONNECT || !(payload.get("userId") instanceof String)
               || !(payload.get("tournamentId") instanceof Integer)) {
            fail(client, BAD_MESSAGE);
         } else if (!signed(client, (String) payload.get("userId"), frame)) {
            fail(client, BAD_SIGNATURE);
         } else {
            join(client, payload);
         }
         return;
      }
      if (!signed(client, player.userId, frame)) {
         fail(client, BAD_SIGNATURE);
         return;
      }
      final Room room = player.room;
      try {
         switch (frame.type) {
            case TablerWire.SCORE_UPDATE:
               player.score = (Float) value(payload, "score");
               break;
            case TablerWire.USER_FINISHED_PLAYING:
               player.state = (Integer) value(payload, "reason");
               finishIfDone(room);
               break;
            case TablerWire.USER_TCP_BROADCAST:
               relay(room, player, (byte[]) value(payload, "buffer"));
               break;
            case TablerWire.SYNC_EVENT_REGISTER:
               registerSyncEvent(room, player, (String) value(payload, "eventName"), (Integer) value(payload, "timeoutMs"));
               break;
            case TablerWire.RECORDING_CONTROL:
               controlRecording(room.find((String) value(payload, "recordingUserId")), (Integer) value(payload, "type"),
                     (Float) payload.get("delta"));
               break;
            case TablerWire.SYNC_EVENT_ACK:
               break;
            default:
               fail(client, BAD_MESSAGE);
         }
      } catch (ClassCastException | NullPointerException e) {
         fail(client, BAD_MESSAGE);
      }
   }

   private static Object value(Map<String, Object> payload, String key) {
      final Object value = payload.get(key);
      if (value == null) {
         throw new NullPointerException(key);
      }
      return value;
   }

   /** Checks the HMAC-SHA256 the client's TablerMessageSigner makes, and that the index counts up. */
   private boolean signed(Client client, String userId, TablerWire.ClientFrame frame) {
      final String[] user = allowed.get(userId);
      if (user == null || frame.commandIndex <= client.lastIndex
            || (client.player != null && frame.magic != client.player.magic)) {
         return false;
      }
      try {
         final String key = String.format("%s-%d-%s-%s", userId, frame.commandIndex, user[0], user[1]);
         final Mac hmac = Mac.getInstance("HmacSHA256");
         hmac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
         if (!MessageDigest.isEqual(hmac.doFinal(frame.body), frame.signature)) {
            return false;
         }
      } catch (Exception e) {
         return false;
      }
      client.lastIndex = frame.commandIndex;
      return true;
   }

   private void fail(Client client, int errorCode) {
      client.send(TablerWire.ERROR, map("errorCode", errorCode));
      leave(client);
   }

   private void join(Client client, Map<String, Object> payload) {
      final String key = payload.get("gameId") + "/" + payload.get("tournamentId") + "/" + payload.get("matchId");
      Room room = null;
      for (Room open : rooms) {
         if (open.key.equals(key) && !open.locked && !open.started) {
            room = open;
         }
      }
      if (room == null) {
         final Room newRoom = new Room(key);
         rooms.add(newRoom);
         newRoom.timer = loop.schedule(() -> fill(newRoom), botWaitMs, TimeUnit.MILLISECONDS);
         room = newRoom;
      }
      final String userId = (String) payload.get("userId");
      final String[] user = allowed.get(userId);
      final Player player = new Player(userId, user[2], user[3], Integer.parseInt(user[4]), HUMAN, room, client);
      client.player = player;
      room.players.add(player);
      client.send(TablerWire.ROOM_DETAILS, map("magic", player.magic, "roomGuId", room.id, "players", room.playerMaps()));
      room.send(TablerWire.ROOM_UPDATE, map("updateType", JOINED, "player", player.toMap()), player);
   }

   private void fill(Room room) {
      if (room.humans().isEmpty()) {
         discard(room);
         return;
      }
      if (room.players.size() < 2) {
         bots++;
         // A bot ends no match the web stand-in counts: it stays at the first level.
         final Player bot = new Player("bot-" + bots, "Bot " + bots, null, 1, BOT, room, null);
         room.players.add(bot);
         room.send(TablerWire.ROOM_UPDATE, map("updateType", JOINED, "player", bot.toMap()), null);
      }
      room.locked = true;
      room.send(TablerWire.ROOM_LOCKED, map("timeLeftMs", (int) lockMs), null);
      room.timer = loop.schedule(() -> start(room), lockMs, TimeUnit.MILLISECONDS);
   }

   private void start(Room room) {
      room.started = true;
      room.send(TablerWire.RANDOM_SEED_SET, map("seed", random.nextInt()), null);
      room.send(TablerWire.GAME_STARTED, map(), null);
      room.timer = loop.scheduleAtFixedRate(() -> pulse(room), pulseMs, pulseMs, TimeUnit.MILLISECONDS);
   }

   private void pulse(Room room) {
      final List<Map<String, Object>> states = new ArrayList<>();
      for (Player player : room.players) {
         if (player.type == BOT && player.state == IN_PLAY && !player.paused) {
            player.score += BOT_POINTS_PER_SECOND * pulseMs / 1000f;
         }
         states.add(player.stateMap());
      }
      room.send(TablerWire.ROOM_PULSE, map("playerState", states), null);
   }

   private void relay(Room room, Player sender, byte[] buffer) {
      room.send(TablerWire.USER_TCP_BROADCAST, map("buffer", buffer, "userId", sender.userId), sender);
      for (Player bot : room.players) {
         if (bot.type == BOT) {
            room.send(TablerWire.USER_TCP_BROADCAST, map("buffer", buffer, "userId", bot.userId), null);
         }
      }
   }

   private void registerSyncEvent(Room room, Player player, String name, int timeoutMs) {
      final SyncEvent event = room.events.computeIfAbsent(name, n -> new SyncEvent());
      if (event.fired) {
         player.client.send(TablerWire.SYNC_EVENT_FIRED, map("eventName", name, "reason", ALREADY_FIRED));
         return;
      }
      event.reached.add(player.userId);
      boolean all = true;
      for (Player human : room.humans()) {
         all &= event.reached.contains(human.userId);
      }
      if (all) {
         fireSyncEvent(room, name, event, ALL_REACHED);
      } else if (event.timeout == null) {
         event.timeout = loop.schedule(() -> fireSyncEvent(room, name, event, TIMEOUT), timeoutMs, TimeUnit.MILLISECONDS);
      }
   }

   private void fireSyncEvent(Room room, String name, SyncEvent event, int reason) {
      if (event.fired) {
         return;
      }
      event.fired = true;
      if (event.timeout != null) {
         event.timeout.cancel(false);
      }
      room.send(TablerWire.SYNC_EVENT_FIRED, map("eventName", name, "reason", reason), null);
   }

   /** Acts on a bot's recording; a delta is points for the score, milliseconds for the others. */
   private void controlRecording(Player bot, int action, Float delta) {
      if (bot == null || bot.type != BOT) {
         return;
      }
      switch (action) {
         case SCORE_MODIFIER:
            bot.score += delta;
            break;
         case STOP:
            bot.state = FINISHED;
            break;
         case PAUSE:
            bot.paused = true;
            break;
         case RESUME:
            bot.paused = false;
            break;
         case REWIND:
            bot.score = Math.max(0, bot.score - BOT_POINTS_PER_SECOND * delta / 1000f);
            break;
         case FAST_FORWARD:
            bot.score += BOT_POINTS_PER_SECOND * delta / 1000f;
            break;
         default:
            break;
      }
   }

   private void finishIfDone(Room room) {
      if (!room.started || !rooms.contains(room)) {
         return;
      }
      for (Player player : room.players) {
         if (player.type == HUMAN && player.state == IN_PLAY) {
            return;
         }
      }
      room.timer.cancel(false);
      pulse(room);
      final String matchId = room.key.substring(room.key.lastIndexOf('/') + 1);
      if (matchResults != null && !matchId.equals("null")) {
         for (Player player : room.players) {
            if (player.type == HUMAN) {
               matchResults.onResult(Integer.parseInt(matchId), player.userId, player.score, player.state);
            }
         }
      }
      final List<Player> ranked = new ArrayList<>(room.players);
      ranked.sort((a, b) -> Float.compare(b.score, a.score));
      final List<Map<String, Object>> results = new ArrayList<>();
      for (Player player : ranked) {
         results.add(player.toMap());
      }
      room.send(TablerWire.GAME_FINISHED, map("results", results), null);
      room.send(TablerWire.ERROR, map("errorCode", GAME_OVER), null);
      for (Player human : room.humans()) {
         human.client.close();
      }
      discard(room);
   }

   private void leave(Client client) {
      client.close();
      final Player player = client.player;
      if (player == null || player.client != client) {
         return;
      }
      player.client = null;
      final Room room = player.room;
      if (room.started) {
         if (player.state == IN_PLAY) {
            player.state = QUIT;
         }
         finishIfDone(room);
         if (room.humans().isEmpty()) {
            discard(room);
         }
         return;
      }
      room.players.remove(player);
      byMagic.remove(player.magic);
      room.send(TablerWire.ROOM_UPDATE, map("updateType", LEFT, "player", player.toMap()), null);
      if (room.humans().isEmpty()) {
         discard(room);
      } else if (room.locked && room.players.size() < 2) {
         room.timer.cancel(false);
         room.locked = false;
         room.send(TablerWire.ROOM_LOCK_CANCELED, map(), null);
         room.timer = loop.schedule(() -> fill(room), botWaitMs, TimeUnit.MILLISECONDS);
      }
   }

   private void discard(Room room) {
      if (room.timer != null) {
         room.timer.cancel(false);
      }
      for (SyncEvent event : room.events.values()) {
         if (event.timeout != null) {
            event.timeout.cancel(false);
         }
      }
      for (Player player : room.players) {
         byMagic.remove(player.magic);
      }
      rooms.remove(room);
   }

   private void receiveUdp() {
      final byte[] buffer = new byte[1500];
      while (!udp.isClosed()) {
         final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
         try {
            udp.receive(packet);
         } catch (IOException e) {
            return;
         }
         final byte[] data = Arrays.copyOf(buffer, packet.getLength());
         final SocketAddress from = packet.getSocketAddress();
         post(() -> datagram(data, from));
      }
   }

   /**
    * The header's magic names the receiver. A hole punch or custom message tells the sender's
    * address; a custom message goes on to a human receiver, or a bot sends it back as its own.
    */
   private void datagram(byte[] data, SocketAddress from) {
      final ByteBuffer buffer = ByteBuffer.wrap(data);
      if (data.length < 10 || buffer.get(4) != TablerWire.UDP_PROTOCOL_VERSION) {
         return;
      }
      final Player target = byMagic.get(buffer.getInt(0));
      final int type = buffer.get(5);
      buffer.position(10);
      try {
         if (target == null) {
            return;
         }
         final Room room = target.room;
         if (type == TablerWire.UDP_HOLE_PUNCH) {
            final Player sender = room.find(new String(TablerWire.readUdpField(buffer), StandardCharsets.UTF_8));
            if (sender != null && sender.client != null) {
               sender.udpAddress = from;
            }
            return;
         }
         if (type != TablerWire.UDP_CUSTOM_MESSAGE
               || !room.id.equals(new String(TablerWire.readUdpField(buffer), StandardCharsets.UTF_8))) {
            return;
         }
         final Player sender = room.find(new String(TablerWire.readUdpField(buffer), StandardCharsets.UTF_8));
         final byte[] message = TablerWire.readUdpField(buffer);
         if (sender == null || sender.client == null) {
            return;
         }
         sender.udpAddress = from;
         if (target.type != BOT) {
            if (target.udpAddress != null) {
               udp.send(new DatagramPacket(data, data.length, target.udpAddress));
            }
            return;
         }
         for (Player human : room.humans()) {
            if (human.udpAddress != null) {
               final byte[] echo = TablerWire.udpCustomMessage(human.magic, ++udpSequence, room.id, target.userId, message);
               udp.send(new DatagramPacket(echo, echo.length, human.udpAddress));
            }
         }
      } catch (BufferUnderflowException | IOException e) {
         // A short datagram or a failed send is dropped, as UDP would.
      }
   }
}
