/*
 * Stand-in for the game's push server, used by the tests and the example only. v3/user/fetch and
 * v3/game/fetch long-poll the caller's queue in State (filled by the other endpoints through
 * State.push*): a request drops the messages up to its "messageAck", then waits until a message is
 * queued or HOLD_MILLIS pass, and answers {"ack": last id, "messages": [{"payload": ...}]}.
 */
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PushEndpoints {

   /** Shorter than the client's read timeout (PushSettings), so an empty poll answers. */
   static final long HOLD_MILLIS = 20000;

   static void register(StandInServer server) {
      server.route("v3/user/fetch", call -> fetch(server.state, call, "user"));
      server.route("v3/game/fetch", call -> fetch(server.state, call, "game"));
   }

   private static Object fetch(State state, StandInServer.Call call, String channel) throws StandInServer.ApiError {
      final State.User user = call.requireUser();
      final int ack = call.integer("messageAck", 0);
      final State.PushQueue queue = state.pushQueue(user.userId, channel);
      final Map<String, Object> reply = new HashMap<String, Object>();
      final List<Object> messages = new ArrayList<Object>();
      synchronized (queue) {
         queue.pending.headMap(ack, true).clear();
         final long end = System.currentTimeMillis() + HOLD_MILLIS;
         try {
            for (long left = HOLD_MILLIS; queue.pending.isEmpty() && left > 0; left = end - System.currentTimeMillis()) {
               queue.wait(left);
            }
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
         }
         for (Object payload : queue.pending.values()) {
            final Map<String, Object> message = new HashMap<String, Object>();
            message.put("payload", payload);
            messages.add(message);
         }
         reply.put("ack", queue.pending.isEmpty() ? ack : queue.pending.lastKey());
      }
      reply.put("messages", messages);
      return reply;
   }
}
