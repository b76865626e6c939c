/*
 * Stand-in for the game's server: the in-memory state the stand-in's endpoints read and change.
 */
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
      public String countryCode;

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
}
