/*
 * Stand-in for the game's server: the game's tournaments, challenge matches (match/create, random,
 * archive, fetch) and multiplayer/connect, which lets the user into the room server (RoomServer)
 * and hands the client its address {"host", "port", "gameId"}. The room server reports each
 * player's score and state when a match's game ends.
 * Match replies follow the client's ChallengeMatch / ChallengeMatchUser keys.
 */
package server;

import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MatchEndpoints {

   /** Players a random match seats at most. */
   private static final int RANDOM_MATCH_SIZE = 4;

   private MatchEndpoints() {
   }

   static void register(StandInServer server) throws IOException {
      final State state = server.state;
      final RoomServer rooms = new RoomServer();
      server.rooms = rooms;
      rooms.setMatchResultListener((matchId, userId, score, finishReason) ->
            state.matchGameEnded(matchId, userId, score, finishReason == 1 ? "PLAYED" : finishReason == 2 ? "FORFEITED" : "DID_NOT_FINISH"));

      server.route("multiplayer/connect", call -> {
         final State.User user = call.requireUser();
         tournament(state, call);
         if (call.args.has("matchId")) {
            myMatch(state, call, user);
         }
         final JsonElement app = call.envelope.has("app") ? call.envelope.getAsJsonObject("app").get("identifier") : null;
         final String game = (app == null) ? "" : app.getAsString();
         state.gameIds.putIfAbsent(game, state.gameIds.size() + 1);
         rooms.allow(user.userId, state.gameKey, user.sessionToken, user.name, user.imageUrl, state.level(user.userId));
         final Map<String, Object> reply = new HashMap<String, Object>();
         reply.put("host", rooms.getHost());
         reply.put("port", rooms.getTcpPort());
         reply.put("gameId", state.gameIds.get(game));
         return reply;
      });

      server.route("match/create", call -> {
         final State.User user = call.requireUser();
         final State.Tournament tournament = tournament(state, call);
         final List<String> invitees = new ArrayList<String>();
         if (call.args.has("invitees")) {
            for (JsonElement invitee : call.args.getAsJsonArray("invitees")) {
               invitees.add(invitee.getAsString());
            }
         }
         if (invitees.isEmpty()) {
            throw new StandInServer.ApiError(400, 400, "No invitees");
         }
         for (String invitee : invitees) {
            if (!state.users.containsKey(invitee)) {
               throw new StandInServer.ApiError(404, 404, "Unknown user " + invitee);
            }
         }
         synchronized (state) {
            final State.Match match = state.newMatch(tournament.tournamentId, false);
            match.users.put(user.userId, new State.MatchUser(user.userId));
            for (String invitee : invitees) {
               match.users.put(invitee, new State.MatchUser(invitee));
               state.pushChallengeInvite(user, invitee);
            }
            return single(state, match);
         }
      });

      server.route("match/random", call -> {
         final State.User user = call.requireUser();
         final State.Tournament tournament = tournament(state, call);
         final long now = System.currentTimeMillis() / 1000;
         synchronized (state) {
            State.Match found = null;
            for (State.Match match : state.matches.values()) {
               if (match.random && match.tournamentId == tournament.tournamentId && !match.isOver(now)
                     && !match.users.containsKey(user.userId) && match.users.size() < RANDOM_MATCH_SIZE
                     && (found == null || match.matchId < found.matchId)) {
                  found = match;
               }
            }
            if (found == null) {
               found = state.newMatch(tournament.tournamentId, true);
            }
            found.users.put(user.userId, new State.MatchUser(user.userId));
            return single(state, found);
         }
      });

      server.route("match/archive", call -> {
         final State.User user = call.requireUser();
         synchronized (state) {
            myMatch(state, call, user).archivedBy.add(user.userId);
         }
         return null;
      });

      server.route("match/fetch", call -> {
         final State.User user = call.requireUser();
         final List<Object> list = new ArrayList<Object>();
         synchronized (state) {
            for (State.Match match : state.matches.values()) {
               if (match.users.containsKey(user.userId) && !match.archivedBy.contains(user.userId)) {
                  list.add(describe(state, match));
               }
            }
         }
         final Map<String, Object> reply = new HashMap<String, Object>();
         reply.put("matches", list);
         return reply;
      });
   }

   private static State.Tournament tournament(State state, StandInServer.Call call) throws StandInServer.ApiError {
      final State.Tournament tournament = state.tournament(call.integer("tournamentId", -1));
      if (tournament == null) {
         throw new StandInServer.ApiError(404, 404, "Unknown tournament");
      }
      return tournament;
   }

   /** The match named by the matchId argument, which the caller must play in. */
   static State.Match myMatch(State state, StandInServer.Call call, State.User user) throws StandInServer.ApiError {
      final State.Match match = state.matches.get(call.integer("matchId", -1));
      if (match == null || !match.users.containsKey(user.userId)) {
         throw new StandInServer.ApiError(404, 404, "Unknown match");
      }
      return match;
   }

   private static Map<String, Object> single(State state, State.Match match) {
      final Map<String, Object> reply = new HashMap<String, Object>();
      reply.put("match", describe(state, match));
      return reply;
   }

   private static Map<String, Object> describe(State state, State.Match match) {
      final Map<String, Object> out = new HashMap<String, Object>();
      out.put("matchId", match.matchId);
      out.put("tournamentId", match.tournamentId);
      out.put("status", match.isOver(System.currentTimeMillis() / 1000) ? "COMPLETED" : "ONGOING");
      out.put("creationTimestamp", match.creationTimestamp);
      out.put("expirationTimestamp", match.expirationTimestamp);
      final List<Object> users = new ArrayList<Object>();
      for (State.MatchUser matchUser : match.users.values()) {
         final State.User user = state.users.get(matchUser.userId);
         final Map<String, Object> entry = new HashMap<String, Object>();
         entry.put("userId", matchUser.userId);
         entry.put("name", user == null ? null : user.name);
         entry.put("pictureUrl", user == null ? null : user.imageUrl);
         entry.put("status", matchUser.status);
         entry.put("score", matchUser.score);
         users.add(entry);
      }
      out.put("users", users);
      return out;
   }
}
