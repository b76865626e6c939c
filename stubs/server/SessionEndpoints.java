/*
 * Stand-in for the game's server: sign-up, sign-in, sign-out, password reset and the user's
 * profile (user/me, user/settings, user/query, user/update, user/list-avatars) and the avatar
 * images (avatars/).
 */
package server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

final class SessionEndpoints {
   private static final String[] AVATAR_IDS = {"1", "2", "3", "4"};

   private SessionEndpoints() {
   }

   static void register(StandInServer server) {
      final State state = server.state;

      server.route("login/signup", call -> {
         final String email = email(call);
         final String password = call.str("password");
         if (password == null || password.length() < 4) {
            throw new StandInServer.ApiError(400, 1202, "The password must have at least 4 characters");
         }
         if (state.accounts.containsKey(email)) {
            throw new StandInServer.ApiError(409, 1203, "This email is already in use");
         }
         // The guest who signs up keeps its userId; a caller that is already an account (or has
         // no session) gets a new user.
         final State.User user = (call.user == null || call.user.email != null) ? state.register() : call.user;
         user.email = email;
         user.password = password;
         state.accounts.put(email, user);
         return session(user);
      });

      server.route("login/signin", call -> {
         final State.User user = state.accounts.get(email(call));
         if (user == null || !user.password.equals(call.str("password"))) {
            throw new StandInServer.ApiError(400, 1204, "Wrong email or password");
         }
         state.newSession(user);
         return session(user);
      });

      server.route("login/signout", call -> {
         state.endSession(call.requireUser());
         return null;
      });

      server.route("login/reset", call -> {
         final String email = email(call);
         if (!state.accounts.containsKey(email)) {
            throw new StandInServer.ApiError(404, 1205, "No account uses this email");
         }
         return null;
      });

      server.route("user/me", call -> profile(state, call.requireUser()));

      server.route("user/query", call -> {
         call.requireUser();
         final State.User user = state.users.get(String.valueOf(call.str("queryUserId")));
         if (user == null) {
            throw new StandInServer.ApiError(404, 1206, "No such user");
         }
         return profile(state, user);
      });

      server.route("user/settings", call -> {
         call.requireUser();
         final Map<String, Object> levelSettings = new HashMap<String, Object>();
         levelSettings.put("displayMode", 1);
         final Map<String, Object> screenshot = new HashMap<String, Object>();
         screenshot.put("khrImageFlag", 0);
         final Map<String, Object> reply = new HashMap<String, Object>();
         reply.put("levelSettings", levelSettings);
         reply.put("screenshot", screenshot);
         reply.put("tournaments", state.tournaments);
         return reply;
      });

      server.route("user/list-avatars", call -> {
         final List<Map<String, Object>> avatars = new ArrayList<Map<String, Object>>();
         for (final String id : AVATAR_IDS) {
            final Map<String, Object> avatar = new HashMap<String, Object>();
            avatar.put("id", id);
            avatar.put("url", avatarUrl(server, id));
            avatars.add(avatar);
         }
         final Map<String, Object> reply = new HashMap<String, Object>();
         reply.put("avatars", avatars);
         return reply;
      });

      server.route("user/update", call -> {
         final State.User user = call.requireUser();
         final State.Profile profile = state.profile(user);
         if (call.args.has("name")) {
            final String name = call.str("name").trim();
            if (name.isEmpty()) {
               throw new StandInServer.ApiError(400, 1207, "The name must not be empty");
            }
            user.name = name;
         }
         if (call.args.has("motto")) {
            profile.motto = call.str("motto");
         }
         if (call.args.has("countryCode")) {
            profile.countryCode = call.str("countryCode");
         }
         if (call.args.has("city")) {
            profile.city = call.str("city");
         }
         if (call.args.has("birthday")) {
            profile.birthday = call.str("birthday");
         }
         profile.gender = call.integer("gender", profile.gender);
         final String avatarId = call.str("nextpeerAvatarId");
         if (avatarId != null) {
            if (!java.util.Arrays.asList(AVATAR_IDS).contains(avatarId)) {
               throw new StandInServer.ApiError(400, 1208, "No such avatar");
            }
            user.imageUrl = avatarUrl(server, avatarId);
         }
         final byte[] picture = call.files.get("customAvatar");
         if (picture != null) {
            profile.customAvatar = picture;
            profile.uploads++;
            user.imageUrl = server.baseUrl() + "avatars/custom/" + user.userId + "-" + profile.uploads;
         }
         return profile(state, user);
      });

      // The images avatarUrl and user/update hand out: a solid colour of its own for each listed
      // avatar, and the picture a user uploaded last at the URL of that upload.
      server.serveFiles("avatars/", name -> {
         if (name.startsWith("custom/")) {
            final State.Profile profile = state.profiles.get(name.substring(7, Math.max(7, name.lastIndexOf('-'))));
            return (profile != null && name.endsWith("-" + profile.uploads)) ? profile.customAvatar : null;
         }
         final int index = name.endsWith(".png") ? java.util.Arrays.asList(AVATAR_IDS).indexOf(name.substring(0, name.length() - 4)) : -1;
         return (index < 0) ? null : solidPng(Color.HSBtoRGB((float) index / AVATAR_IDS.length, 0.6f, 0.9f));
      });
   }

   /** A 64x64 PNG of one colour. */
   private static byte[] solidPng(int rgb) {
      final BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
      final int[] pixels = new int[64 * 64];
      java.util.Arrays.fill(pixels, rgb);
      image.setRGB(0, 0, 64, 64, pixels, 0, 64);
      final ByteArrayOutputStream png = new ByteArrayOutputStream();
      try {
         ImageIO.write(image, "png", png);
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
      return png.toByteArray();
   }

   private static String email(StandInServer.Call call) throws StandInServer.ApiError {
      final String email = call.str("email");
      if (email == null || !email.contains("@")) {
         throw new StandInServer.ApiError(400, 1201, "Please enter a valid email");
      }
      return email.trim().toLowerCase(Locale.US);
   }

   private static String avatarUrl(StandInServer server, String id) {
      return server.baseUrl() + "avatars/" + id + ".png";
   }

   private static Map<String, Object> session(State.User user) {
      final Map<String, Object> reply = new HashMap<String, Object>();
      reply.put("userId", user.userId);
      reply.put("sessionToken", user.sessionToken);
      return reply;
   }

   /** A user's profile under the keys of the SDK's NPUserProfile.ProfileData. */
   private static Map<String, Object> profile(State state, State.User user) {
      final State.Profile profile = state.profile(user);
      final Map<String, Object> reply = new LinkedHashMap<String, Object>();
      reply.put("userId", user.userId);
      reply.put("name", user.name);
      reply.put("userName", user.name);
      reply.put("nextpeerId", "np" + user.userId);
      reply.put("motto", profile.motto);
      reply.put("countryCode", profile.countryCode);
      reply.put("city", profile.city);
      reply.put("gender", profile.gender);
      reply.put("birthday", profile.birthday);
      reply.put("imageUrl", user.imageUrl);
      reply.put("staticImageUrl", user.imageUrl);
      synchronized (state) {
         reply.put("buddiesCount", State.listOf(state.buddies, user.userId).size());
      }
      reply.put("rank", state.rank(user.userId));
      reply.put("level", state.level(user.userId));
      return reply;
   }
}
