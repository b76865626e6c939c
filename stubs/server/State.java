/*
 * Stand-in for the game's server: the in-memory state the stand-in's endpoints read and change.
 */
package server;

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

   // Devices and logs (ServiceEndpoints): the properties each device last sent with device/awake,
   // the userId of each log/launch-nextpeer, and the arguments of each log/failed-screenshot.
   public final Map<String, com.google.gson.JsonObject> devices = new ConcurrentHashMap<String, com.google.gson.JsonObject>();
   public final java.util.List<String> launches = new java.util.concurrent.CopyOnWriteArrayList<String>();
   public final java.util.List<com.google.gson.JsonObject> screenshotFailures = new java.util.concurrent.CopyOnWriteArrayList<com.google.gson.JsonObject>();

   // Accounts and profiles (SessionEndpoints): the accounts by lower-case email, what each user's
   // profile holds beyond User's name and imageUrl, and the emails a password reset was sent to.
   public final Map<String, User> accounts = new ConcurrentHashMap<String, User>();
   public final Map<String, Profile> profiles = new ConcurrentHashMap<String, Profile>();
   public final java.util.List<String> passwordResets = new java.util.concurrent.CopyOnWriteArrayList<String>();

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
}
