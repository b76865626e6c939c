/*
 * Stand-in for the game's server: the buddy endpoints (buddy/*, user/search, user/flag). A request
 * from A to B is B's incoming and A's sent request; approving it makes both buddies; remove drops
 * whatever relation the two have. A user is sent as Buddy's keys: userId, name, imageUrl, location.
 */
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class BuddyEndpoints {

   private BuddyEndpoints() {
   }

   static void register(StandInServer server) {
      final State state = server.state;
      server.route("buddy/add", call -> {
         synchronized (state) {
            final State.User me = call.requireUser();
            final State.User other = other(state, call, "buddyUserId");
            if (other == me) {
               throw new StandInServer.ApiError(400, 400, "Cannot add yourself");
            }
            if (State.listOf(state.sentRequests, other.userId).contains(me.userId)) {
               // asking a user who already asked us approves their request
               approve(state, other, me);
            } else if (!State.listOf(state.buddies, me.userId).contains(other.userId)
                  && !State.listOf(state.sentRequests, me.userId).contains(other.userId)) {
               State.listOf(state.sentRequests, me.userId).add(other.userId);
               state.pushBuddyRequest(me, other.userId);
            }
            return null;
         }
      });
      server.route("buddy/approve", call -> {
         synchronized (state) {
            final State.User me = call.requireUser();
            final State.User other = other(state, call, "buddyUserId");
            if (!State.listOf(state.sentRequests, other.userId).contains(me.userId)) {
               throw new StandInServer.ApiError(404, 404, "No buddy request from " + other.userId);
            }
            approve(state, other, me);
            return null;
         }
      });
      server.route("buddy/remove", call -> {
         synchronized (state) {
            final State.User me = call.requireUser();
            final State.User other = other(state, call, "buddyUserId");
            State.listOf(state.buddies, me.userId).remove(other.userId);
            State.listOf(state.buddies, other.userId).remove(me.userId);
            State.listOf(state.sentRequests, me.userId).remove(other.userId);
            State.listOf(state.sentRequests, other.userId).remove(me.userId);
            return null;
         }
      });
      server.route("buddy/list-buddies", call -> {
         synchronized (state) {
            return buddyList(state, call.requireUser());
         }
      });
      server.route("buddy/list-buddies-user", call -> {
         synchronized (state) {
            final State.User me = call.requireUser();
            return buddyList(state, call.str("queryUserId") == null ? me : other(state, call, "queryUserId"));
         }
      });
      server.route("buddy/list-incoming-requests", call -> {
         synchronized (state) {
            final State.User me = call.requireUser();
            final List<State.User> from = new ArrayList<State.User>();
            for (Map.Entry<String, List<String>> sent : state.sentRequests.entrySet()) {
               if (sent.getValue().contains(me.userId)) {
                  from.add(state.users.get(sent.getKey()));
               }
            }
            return requests(state, from);
         }
      });
      server.route("buddy/list-sent-requests", call -> {
         synchronized (state) {
            final List<State.User> to = new ArrayList<State.User>();
            for (String id : State.listOf(state.sentRequests, call.requireUser().userId)) {
               to.add(state.users.get(id));
            }
            return requests(state, to);
         }
      });
      server.route("user/search", call -> {
         call.requireUser();
         final String query = call.str("query");
         if (query == null || query.isEmpty()) {
            throw new StandInServer.ApiError(400, 400, "Missing query");
         }
         final List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
         for (State.User user : state.users.values()) {
            if (user.name != null && user.name.toLowerCase(Locale.ROOT).startsWith(query.toLowerCase(Locale.ROOT))) {
               users.add(user(state, user));
            }
         }
         users.sort((a, b) -> String.valueOf(a.get("name")).compareTo(String.valueOf(b.get("name"))));
         return reply("users", users);
      });
      server.route("user/flag", call -> {
         synchronized (state) {
            call.requireUser();
            final State.User other = other(state, call, "flagUserId");
            State.listOf(state.flags, other.userId).add(call.integer("flagReason", 0));
            return null;
         }
      });
   }

   /** The user an argument names; a missing or unknown id answers 404. */
   private static State.User other(State state, StandInServer.Call call, String argument) throws StandInServer.ApiError {
      final String id = call.str(argument);
      final State.User user = (id == null) ? null : state.users.get(id);
      if (user == null) {
         throw new StandInServer.ApiError(404, 404, "Unknown user " + id);
      }
      return user;
   }

   /** The request from requester to approver becomes a buddy pair, newest first on both sides. */
   private static void approve(State state, State.User requester, State.User approver) {
      State.listOf(state.sentRequests, requester.userId).remove(approver.userId);
      State.listOf(state.sentRequests, approver.userId).remove(requester.userId);
      State.listOf(state.buddies, requester.userId).add(0, approver.userId);
      State.listOf(state.buddies, approver.userId).add(0, requester.userId);
      state.pushBuddyApproved(approver, requester.userId);
   }

   private static Map<String, Object> buddyList(State state, State.User owner) {
      final List<Map<String, Object>> buddies = new ArrayList<Map<String, Object>>();
      for (String id : State.listOf(state.buddies, owner.userId)) {
         buddies.add(user(state, state.users.get(id)));
      }
      return reply("buddies", buddies);
   }

   private static Map<String, Object> requests(State state, List<State.User> users) {
      final List<Map<String, Object>> requests = new ArrayList<Map<String, Object>>();
      for (State.User user : users) {
         requests.add(reply("user", user(state, user)));
      }
      return reply("requests", requests);
   }

   private static Map<String, Object> user(State state, State.User user) {
      final Map<String, Object> json = new HashMap<String, Object>();
      json.put("userId", user.userId);
      json.put("name", user.name);
      json.put("imageUrl", user.imageUrl);
      json.put("location", state.profile(user).countryCode);
      return json;
   }

   private static Map<String, Object> reply(String key, Object value) {
      final Map<String, Object> json = new HashMap<String, Object>();
      json.put(key, value);
      return json;
   }
}
