/*
 * Stand-in for the game's server: the game stream endpoints (stream/*, ads/get-install-details),
 * answered from the posts and likes kept in State.
 *
 * Paging: a feed's "position" is "newest:oldest", the ids of the newest and oldest posts the
 * client holds. Section 0 (present) answers the newest page, 2 (past) the page older than
 * "oldest", 1 (future) every post newer than "newest".
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class StreamEndpoints {

   static final int PAGE_SIZE = 10;
   /** A player's post: NPAdObjectType.POST, "0" as a post's "type" and 0 as "objectType". */
   static final int POST_TYPE = 0;
   static final int AUTO_REFRESH_SECONDS = 60;

   private StreamEndpoints() {
   }

   static void register(StandInServer server) {
      final State state = server.state;
      server.route("stream/fetch", call -> feed(server, call, null));
      server.route("stream/me", call -> feed(server, call, call.requireUser().userId));
      server.route("stream/user", call -> {
         final String userId = call.str("queryUserId");
         if (userId == null || !state.users.containsKey(userId)) {
            throw new StandInServer.ApiError(404, 404, "Unknown user " + userId);
         }
         return feed(server, call, userId);
      });
      server.route("stream/post/add", call -> {
         final State.User user = call.requireUser();
         final String text = call.str("text");
         final byte[] screenshot = call.files.get("screenshot");
         if ((text == null || text.isEmpty()) && screenshot == null) {
            throw new StandInServer.ApiError(400, 400, "Empty post");
         }
         state.addPost(user, appId(call), text, screenshot);
         return null;
      });
      server.route("stream/post/like", call -> {
         final State.User user = call.requireUser();
         final State.Post post = post(state, call.str("postId"));
         if (call.integer("isLiked", 0) != 0) {
            post.likedBy.add(user.userId);
         } else {
            post.likedBy.remove(user.userId);
         }
         final Map<String, Object> reply = new HashMap<String, Object>();
         reply.put("isLiked", post.likedBy.contains(user.userId) ? 1 : 0);
         reply.put("likesCount", post.likedBy.size());
         return reply;
      });
      server.route("ads/get-install-details", call -> {
         call.requireUser();
         if (call.integer("objectType", -1) != POST_TYPE) {
            throw new StandInServer.ApiError(400, 400, "Unknown object type " + call.str("objectType"));
         }
         final State.Post post = post(state, call.str("objectId"));
         if (post.appId == null) {
            throw new StandInServer.ApiError(404, 404, "No game for post " + post.seq);
         }
         final Map<String, Object> reply = new HashMap<String, Object>();
         reply.put("storeGameId", "market://details?id=" + post.appId);
         reply.put("directUrl", "https://play.google.com/store/apps/details?id=" + post.appId);
         return reply;
      });
      server.serveFiles("stream/screenshot/", name -> {
         final State.Post post = state.post(name);
         return (post == null) ? null : post.screenshot;
      });
   }

   private static State.Post post(State state, String id) throws StandInServer.ApiError {
      final State.Post post = state.post(id);
      if (post == null) {
         throw new StandInServer.ApiError(404, 404, "Unknown post " + id);
      }
      return post;
   }

   /** The identifier of the calling game (envelope "app"), or null. */
   private static String appId(StandInServer.Call call) {
      final JsonObject app = call.envelope.getAsJsonObject("app");
      final JsonElement id = (app == null) ? null : app.get("identifier");
      return (id == null) ? null : id.getAsString();
   }

   /** One FeedResponse for the caller: the posts of userId (all posts when null). */
   private static Object feed(StandInServer server, StandInServer.Call call, String userId) throws StandInServer.ApiError {
      final State.User viewer = call.requireUser();
      final String position = call.str("position");
      int newest = 0;
      int oldest = Integer.MAX_VALUE;
      if (position != null) {
         final String[] ends = position.split(":");
         newest = Integer.parseInt(ends[0]);
         oldest = Integer.parseInt(ends[1]);
      }
      final int section = call.integer("section", 0);
      final List<State.Post> page = new ArrayList<State.Post>();
      for (State.Post post : server.state.postsNewestFirst()) {
         if (userId != null && !userId.equals(post.userId)) {
            continue;
         }
         final boolean inSection = (section == 1) ? post.seq > newest
               : (section == 2) ? post.seq < oldest
               : true;
         if (inSection && (section == 1 || page.size() < PAGE_SIZE)) {
            page.add(post);
         }
      }
      if (section == 0) {
         newest = 0;
         oldest = Integer.MAX_VALUE;
      }
      if (!page.isEmpty()) {
         newest = Math.max(newest, page.get(0).seq);
         oldest = Math.min(oldest, page.get(page.size() - 1).seq);
      }
      final List<Object> posts = new ArrayList<Object>();
      for (State.Post post : page) {
         posts.add(json(server, call, viewer, post));
      }
      final Map<String, Object> settings = new HashMap<String, Object>();
      settings.put("autoRefreshInterval", AUTO_REFRESH_SECONDS);
      final Map<String, Object> reply = new HashMap<String, Object>();
      reply.put("posts", posts);
      reply.put("settings", settings);
      reply.put("position", newest + ":" + oldest);
      return reply;
   }

   /** A PostItem as the viewer sees it (the keys of the client's PostItem). */
   private static Map<String, Object> json(StandInServer server, StandInServer.Call call, State.User viewer, State.Post post) {
      final State.User author = server.state.users.get(post.userId);
      final Map<String, Object> item = new HashMap<String, Object>();
      item.put("type", String.valueOf(POST_TYPE));
      item.put("id", String.valueOf(post.seq));
      item.put("userId", post.userId);
      item.put("title", author.name);
      item.put("titleImageUrl", author.imageUrl);
      item.put("creationTimestamp", String.valueOf(post.createdSeconds));
      item.put("likesCount", post.likedBy.size());
      item.put("isLiked", post.likedBy.contains(viewer.userId) ? 1 : 0);
      item.put("text", post.text);
      if (post.screenshot != null) {
         item.put("imageUrl", server.baseUrl() + "stream/screenshot/" + post.seq);
      }
      // Own posts can be shared; another player's post offers a match when it comes from the
      // caller's game, else the install of its game.
      final Map<String, Object> action = new HashMap<String, Object>();
      if (viewer.userId.equals(post.userId)) {
         action.put("type", "SHARE");
         action.put("label", "Share");
         action.put("shareText", post.text);
      } else if (post.appId == null || Objects.equals(post.appId, appId(call))) {
         action.put("type", "CREATE_MATCH");
         action.put("label", "Challenge");
      } else {
         action.put("type", "INSTALL");
         action.put("label", "Get the game");
      }
      final List<Object> actions = new ArrayList<Object>();
      actions.add(action);
      item.put("buttonActions", actions);
      return item;
   }
}
