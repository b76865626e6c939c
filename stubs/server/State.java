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
}
