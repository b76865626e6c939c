/*
 * Stand-in for the game's server: leaderboard/fetch, computed from the scores the tournament's
 * matches recorded. A player's entry is the best score of the games that ended (not NOT_PLAYED or
 * PLAYING) in matches created within the time range; entries rank by score, highest first.
 * timeRange (Leaderboard.TimeRange): 0 the last day, 1 the last week, 2 all time.
 * section (Leaderboard.LeaderboardSection): 0 the top, 1 the entries around the caller's,
 * 2 the caller and the caller's buddies. Reply: {"entries": [{rank, name, pictureUrl, score}]}.
 */
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class LeaderboardEndpoints {

   private static final long DAY = 24 * 3600;

   private LeaderboardEndpoints() {
   }

   static void register(StandInServer server) {
      final State state = server.state;

      server.route("leaderboard/fetch", call -> {
         final State.User user = call.requireUser();
         final int tournamentId = call.integer("tournamentId", -1);
         if (state.tournament(tournamentId) == null) {
            throw new StandInServer.ApiError(404, 404, "Unknown tournament");
         }
         final int timeRange = call.integer("timeRange", 2);
         final long since = (timeRange == 0) ? now() - DAY : (timeRange == 1) ? now() - 7 * DAY : Long.MIN_VALUE;
         final int section = call.integer("section", 0);
         final int amount = call.integer("amount", 10);

         final List<Map<String, Object>> ranked = new ArrayList<Map<String, Object>>();
         synchronized (state) {
            final Map<String, Float> best = state.bestScores(match -> match.tournamentId == tournamentId && match.creationTimestamp >= since);
            final List<String> buddies = State.listOf(state.buddies, user.userId);
            for (Map.Entry<String, Float> entry : best.entrySet()) {
               if (section == 2 && !entry.getKey().equals(user.userId) && !buddies.contains(entry.getKey())) {
                  continue;
               }
               final State.User player = state.users.get(entry.getKey());
               final Map<String, Object> row = new HashMap<String, Object>();
               row.put("userId", entry.getKey());
               row.put("name", player == null ? null : player.name);
               row.put("pictureUrl", player == null ? null : player.imageUrl);
               row.put("score", entry.getValue());
               ranked.add(row);
            }
         }
         ranked.sort((a, b) -> Float.compare((Float) b.get("score"), (Float) a.get("score")));
         int mine = -1;
         for (int i = 0; i < ranked.size(); i++) {
            ranked.get(i).put("rank", i + 1);
            // The caller is found by userId, which the client's LeaderboardEntry does not read.
            if (ranked.get(i).remove("userId").equals(user.userId)) {
               mine = i;
            }
         }
         // Around the caller: the window of amount entries with the caller's in its middle.
         int from = (section == 1 && mine >= 0) ? Math.max(0, Math.min(mine - amount / 2, ranked.size() - amount)) : 0;
         final Map<String, Object> reply = new HashMap<String, Object>();
         reply.put("entries", new ArrayList<Object>(ranked.subList(from, Math.min(ranked.size(), from + amount))));
         return reply;
      });
   }

   private static long now() {
      return System.currentTimeMillis() / 1000;
   }
}
