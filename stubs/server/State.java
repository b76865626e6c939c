/*
 * Stand-in for the game's server: the in-memory state the stand-in's endpoints read and change.
 */
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class State {

   /** A user of the stand-in: a guest until it signs up or signs in. */
   public static final class User {
      public final String userId;
      public String sessionToken;
      public String name;
      public String email;
      public String password;
      public String imageUrl;

      User(String userId) {
         this.userId = userId;
      }
   }

   public final Map<String, User> users = new ConcurrentHashMap<String, User>();
   private final Map<String, User> sessions = new ConcurrentHashMap<String, User>();
   private final AtomicInteger nextUser = new AtomicInteger(1);

   /** Creates a guest user with a new session. */
   public User register() {
      final User user = new User(String.valueOf(nextUser.getAndIncrement()));
      user.name = "Player" + user.userId;
      users.put(user.userId, user);
      newSession(user);
      return user;
   }

   /** Gives the user a new session token; the old one stops working. */
   public String newSession(User user) {
      if (user.sessionToken != null) {
         sessions.remove(user.sessionToken);
      }
      user.sessionToken = UUID.randomUUID().toString();
      sessions.put(user.sessionToken, user);
      return user.sessionToken;
   }

   /** Drops the user's session. */
   public void endSession(User user) {
      if (user.sessionToken != null) {
         sessions.remove(user.sessionToken);
         user.sessionToken = null;
      }
   }

   public User userForToken(String token) {
      return (token == null) ? null : sessions.get(token);
   }

   // Accounts and profiles (SessionEndpoints): the accounts by lower-case email, and what each
   // user's profile holds beyond User's name and imageUrl.
   public final Map<String, User> accounts = new ConcurrentHashMap<String, User>();
   public final Map<String, Profile> profiles = new ConcurrentHashMap<String, Profile>();

   /** The profile values a user sets with user/update. */
   public static final class Profile {
      public String motto;
      public String countryCode;
      public String city;
      public int gender;
      public String birthday;
      public byte[] customAvatar;
      public int uploads;
   }

   public Profile profile(User user) {
      return profiles.computeIfAbsent(user.userId, id -> new Profile());
   }

   // Buddies (BuddyEndpoints); read and changed only while holding the State's lock.

   /** Approved buddies: user id to buddy ids, newest first. */
   final Map<String, List<String>> buddies = new HashMap<String, List<String>>();
   /** Pending buddy requests: requester id to the ids it asked, oldest first. */
   final Map<String, List<String>> sentRequests = new HashMap<String, List<String>>();
   /** Flags: flagged user id to the reasons given, one per flag. */
   final Map<String, List<Integer>> flags = new HashMap<String, List<Integer>>();

   /** The user's list in one of the maps above, created empty on first use. */
   static <T> List<T> listOf(Map<String, List<T>> map, String userId) {
      return map.computeIfAbsent(userId, id -> new ArrayList<T>());
   }

   // ---- profile screens (read by their tests) ----

   /** The ids userId has asked to be buddies with and that have not answered. */
   public synchronized List<String> sentRequestsOf(String userId) {
      return new ArrayList<String>(listOf(sentRequests, userId));
   }

   /** The reasons userId was flagged for, in order. */
   public synchronized List<Integer> flagsOf(String userId) {
      return new ArrayList<Integer>(listOf(flags, userId));
   }

   // ---- game stream (StreamEndpoints) ----

   /** A post: its number in order of creation is also its id. */
   public static final class Post {
      public final int seq;
      public final String userId;
      public final String appId;
      public final String text;
      public final byte[] screenshot;
      public final long createdSeconds = System.currentTimeMillis() / 1000;
      public final Set<String> likedBy = ConcurrentHashMap.newKeySet();

      Post(int seq, String userId, String appId, String text, byte[] screenshot) {
         this.seq = seq;
         this.userId = userId;
         this.appId = appId;
         this.text = text;
         this.screenshot = screenshot;
      }
   }

   /** All posts, oldest first. */
   private final List<Post> posts = new ArrayList<Post>();

   public synchronized Post addPost(User user, String appId, String text, byte[] screenshot) {
      final Post post = new Post(posts.size() + 1, user.userId, appId, text, screenshot);
      posts.add(post);
      return post;
   }

   /** The post with that id, or null. */
   public synchronized Post post(String id) {
      for (Post post : posts) {
         if (String.valueOf(post.seq).equals(id)) {
            return post;
         }
      }
      return null;
   }

   /** The posts, newest first. */
   public synchronized List<Post> postsNewestFirst() {
      final List<Post> result = new ArrayList<Post>(posts);
      java.util.Collections.reverse(result);
      return result;
   }

   // ---- push (PushEndpoints): each user's messages on the "user" and "game" long polls ----

   /** One user's messages on one channel, numbered from 1 and kept until the client acks them. */
   static final class PushQueue {
      int lastId;
      final java.util.TreeMap<Integer, Object> pending = new java.util.TreeMap<Integer, Object>();
   }

   private final Map<String, PushQueue> pushQueues = new ConcurrentHashMap<String, PushQueue>();

   PushQueue pushQueue(String userId, String channel) {
      return pushQueues.computeIfAbsent(channel + "/" + userId, key -> new PushQueue());
   }

   /** Queues payloads for the user's long poll on channel "user" or "game" and wakes the poll. */
   public void push(String userId, String channel, Object... payloads) {
      final PushQueue queue = pushQueue(userId, channel);
      synchronized (queue) {
         for (Object payload : payloads) {
            queue.pending.put(++queue.lastId, payload);
         }
         queue.notifyAll();
      }
   }

   /** A badge payload: badgeType 0 match, 1 buddies, 2 messages, 3 more. */
   private static Map<String, Object> badge(int badgeType) {
      final Map<String, Object> payload = new java.util.HashMap<String, Object>();
      payload.put("type", 0);
      payload.put("badgeType", badgeType);
      return payload;
   }

   /** A notification payload: messageType 100 challenge invite, 101 over, 200 buddy request, 201 approved. */
   private static Map<String, Object> notification(int messageType, String message) {
      final Map<String, Object> push = new java.util.HashMap<String, Object>();
      push.put("messageType", messageType);
      push.put("message", message);
      final Map<String, Object> payload = new java.util.HashMap<String, Object>();
      payload.put("type", 1);
      payload.put("push", push);
      return payload;
   }

   public void pushBuddyRequest(User from, String toUserId) {
      push(toUserId, "user", notification(200, from.name + " wants to be your buddy"), badge(1));
   }

   public void pushBuddyApproved(User from, String toUserId) {
      push(toUserId, "user", notification(201, from.name + " is now your buddy"), badge(1));
   }

   public void pushChallengeInvite(User from, String toUserId) {
      push(toUserId, "game", notification(100, from.name + " challenged you"), badge(0));
   }

   public void pushChallengeOver(String toUserId, String message) {
      push(toUserId, "game", notification(101, message), badge(0));
   }

   // --- Tournaments and challenge matches (MatchEndpoints) ---

   /** A tournament the game offers; gameMode is an NPTournamentGameModeType name. */
   public static final class Tournament {
      public final int tournamentId;
      public final String uuid;
      public final String name;
      public final String gameMode;

      Tournament(int tournamentId, String name, String gameMode) {
         this.tournamentId = tournamentId;
         this.uuid = UUID.nameUUIDFromBytes(name.getBytes()).toString();
         this.name = name;
         this.gameMode = gameMode;
      }
   }

   /** One player of a match: status is an NPMatchUserStatus name. */
   public static final class MatchUser {
      public final String userId;
      public String status = "NOT_PLAYED";
      public float score;

      MatchUser(String userId) {
         this.userId = userId;
      }

      /** Its game ended: played to the end, forfeited or quit (not NOT_PLAYED or PLAYING). */
      public boolean ended() {
         return !status.equals("NOT_PLAYED") && !status.equals("PLAYING");
      }
   }

   public static final class Match {
      public final int matchId;
      public final int tournamentId;
      public final boolean random;
      public final long creationTimestamp;
      public final long expirationTimestamp;
      public final Map<String, MatchUser> users = new java.util.LinkedHashMap<String, MatchUser>();
      public final java.util.Set<String> archivedBy = new java.util.HashSet<String>();

      Match(int matchId, int tournamentId, boolean random, long now) {
         this.matchId = matchId;
         this.tournamentId = tournamentId;
         this.random = random;
         this.creationTimestamp = now;
         this.expirationTimestamp = now + 24 * 3600;
      }

      /** Over once every player has played (or quit) or the day has passed. */
      public boolean isOver(long now) {
         if (now > expirationTimestamp) {
            return true;
         }
         for (MatchUser user : users.values()) {
            if (!user.ended()) {
               return false;
            }
         }
         return true;
      }
   }

   public final java.util.List<Tournament> tournaments = java.util.Arrays.asList(
         new Tournament(1, "Sprint", "NPSyncMode"),
         new Tournament(2, "Drop-in", "NPHybridMode"),
         new Tournament(3, "Challenge", "NPAsyncMode"));
   /** The game's key (its API secret) as the game's server knows it; the room server checks signatures with it. */
   public volatile String gameKey = "stand-in-game-key";
   /** Game ids by app identifier, given out in order of first connect */
   public final Map<String, Integer> gameIds = new ConcurrentHashMap<String, Integer>();
   public final Map<Integer, Match> matches = new ConcurrentHashMap<Integer, Match>();
   private final AtomicInteger nextMatch = new AtomicInteger(1);

   public Tournament tournament(int tournamentId) {
      for (Tournament tournament : tournaments) {
         if (tournament.tournamentId == tournamentId) {
            return tournament;
         }
      }
      return null;
   }

   public Match newMatch(int tournamentId, boolean random) {
      final Match match = new Match(nextMatch.getAndIncrement(), tournamentId, random, System.currentTimeMillis() / 1000);
      matches.put(match.matchId, match);
      return match;
   }

   /** Each player's best score of the games that ended in the matches counted. */
   public synchronized Map<String, Float> bestScores(java.util.function.Predicate<Match> counted) {
      final Map<String, Float> best = new HashMap<String, Float>();
      for (Match match : matches.values()) {
         if (counted.test(match)) {
            for (MatchUser user : match.users.values()) {
               if (user.ended()) {
                  best.merge(user.userId, user.score, Math::max);
               }
            }
         }
      }
      return best;
   }

   /** The user's place, from 1, among the players by the best score of their ended games; 0 before its first. */
   public synchronized int rank(String userId) {
      final Map<String, Float> best = bestScores(match -> true);
      if (!best.containsKey(userId)) {
         return 0;
      }
      int rank = 1;
      for (float score : best.values()) {
         if (score > best.get(userId)) {
            rank++;
         }
      }
      return rank;
   }

   /** The user's level: 1, and one more for each match whose game it ended. */
   public synchronized int level(String userId) {
      int level = 1;
      for (Match match : matches.values()) {
         final MatchUser user = match.users.get(userId);
         if (user != null && user.ended()) {
            level++;
         }
      }
      return level;
   }

   /** The room server reports here how a player's game in a match ended. */
   public synchronized void matchGameEnded(int matchId, String userId, float score, String status) {
      final Match match = matches.get(matchId);
      final MatchUser user = (match == null) ? null : match.users.get(userId);
      if (user != null) {
         final boolean wasOver = match.isOver(System.currentTimeMillis() / 1000);
         user.score = score;
         user.status = status;
         if (!wasOver && match.isOver(System.currentTimeMillis() / 1000)) {
            for (String player : match.users.keySet()) {
               pushChallengeOver(player, "Your challenge is over");
            }
         }
      }
   }
}
