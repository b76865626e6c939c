/*
 * Stand-in for the game's server (web service and push), used by the tests and the example only.
 * It is not the real service: an in-process HTTP server on a free localhost port that reads the
 * SDK's JSON envelope, keeps its state in memory (State) and answers the endpoints each area
 * registers with route(). Errors answer a non-2xx status with {"message", "errorCode"}.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StandInServer {

   /** One endpoint: returns the reply object (serialized with Gson; null answers {}). */
   public interface Endpoint {
      Object handle(Call call) throws ApiError;
   }

   /** An error reply: a non-2xx status with {"message", "errorCode"}. */
   public static final class ApiError extends Exception {
      final int status;
      final int errorCode;

      public ApiError(int status, int errorCode, String message) {
         super(message);
         this.status = status;
         this.errorCode = errorCode;
      }
   }

   /** One request: the envelope, its arguments, the uploaded files and the caller's session. */
   public static final class Call {
      public final JsonObject envelope;
      public final JsonObject args;
      public final Map<String, byte[]> files;
      public final State.User user;

      Call(JsonObject envelope, Map<String, byte[]> files, State.User user) {
         this.envelope = envelope;
         this.args = envelope.has("arguments") ? envelope.getAsJsonObject("arguments") : new JsonObject();
         this.files = files;
         this.user = user;
      }

      /** The caller's user; a call without a valid session token answers 401. */
      public State.User requireUser() throws ApiError {
         if (user == null) {
            throw new ApiError(401, 401, "Not authorized");
         }
         return user;
      }

      /** An argument as a string, or null. */
      public String str(String name) {
         final JsonElement value = args.get(name);
         return (value == null || value.isJsonNull()) ? null : value.getAsString();
      }

      /** An argument as an int (numbers may arrive as doubles), or the fallback. */
      public int integer(String name, int fallback) {
         final JsonElement value = args.get(name);
         return (value == null || value.isJsonNull()) ? fallback : (int) value.getAsDouble();
      }
   }

   public final State state = new State();
   private final Gson gson = new Gson();
   private final Map<String, Endpoint> routes = new ConcurrentHashMap<String, Endpoint>();
   private final HttpServer http;
   /** The room server multiplayer/connect hands out (MatchEndpoints) */
   RoomServer rooms;

   private StandInServer() throws IOException {
      http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      http.setExecutor(Executors.newCachedThreadPool());
      http.createContext("/", this::serve);
   }

   /** Starts a server on a free localhost port, with the endpoints each area registers here. */
   public static StandInServer start() throws IOException {
      final StandInServer server = new StandInServer();
      PushEndpoints.register(server);
      ServiceEndpoints.register(server);
      SessionEndpoints.register(server);
      BuddyEndpoints.register(server);
      StreamEndpoints.register(server);
      MatchEndpoints.register(server);
      LeaderboardEndpoints.register(server);
      server.http.start();
      return server;
   }

   /** The base URL the SDK reads from the system property pelverix.api.url. */
   public String baseUrl() {
      return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
   }

   public void route(String path, Endpoint endpoint) {
      routes.put(path, endpoint);
   }

   /** Serves GET prefix + name with the bytes files gives for name (uploaded images); 404 for null. */
   public void serveFiles(String prefix, java.util.function.Function<String, byte[]> files) {
      http.createContext("/" + prefix, exchange -> {
         final byte[] body = files.apply(exchange.getRequestURI().getPath().substring(prefix.length() + 1));
         exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
         try (OutputStream stream = exchange.getResponseBody()) {
            if (body != null) {
               stream.write(body);
            }
         }
      });
   }

   public void stop() {
      http.stop(0);
      if (rooms != null) {
         rooms.close();
      }
   }

   private void serve(HttpExchange exchange) throws IOException {
      int status = 200;
      Object reply;
      try {
         final String path = exchange.getRequestURI().getPath().replaceAll("^/+", "").replaceAll("//+", "/");
         final Endpoint endpoint = routes.get(path);
         if (endpoint == null) {
            throw new ApiError(404, 404, "Unknown path " + path);
         }
         final Map<String, byte[]> files = new HashMap<String, byte[]>();
         final byte[] body = readAll(exchange.getRequestBody());
         final String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
         final JsonObject envelope = contentType.startsWith("multipart/form-data")
               ? parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), files)
               : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
         reply = endpoint.handle(new Call(envelope, files, state.userForToken(sessionToken(envelope))));
      } catch (ApiError e) {
         status = e.status;
         final Map<String, Object> error = new HashMap<String, Object>();
         error.put("message", e.getMessage());
         error.put("errorCode", e.errorCode);
         reply = error;
      } catch (RuntimeException e) {
         status = 400;
         final Map<String, Object> error = new HashMap<String, Object>();
         error.put("message", "Bad request: " + e);
         error.put("errorCode", 400);
         reply = error;
      }
      final byte[] out = (reply == null ? "{}" : gson.toJson(reply)).getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      exchange.sendResponseHeaders(status, out.length);
      try (OutputStream stream = exchange.getResponseBody()) {
         stream.write(out);
      }
   }

   private static String sessionToken(JsonObject envelope) {
      final JsonObject session = envelope.getAsJsonObject("session");
      final JsonElement token = (session == null) ? null : session.get("sessionToken");
      return (token == null) ? null : token.getAsString();
   }

   /** Reads a multipart body: the file parts go to files, the part that is JSON is the envelope. */
   private static JsonObject parseMultipart(byte[] body, String boundary, Map<String, byte[]> files) {
      final String text = new String(body, StandardCharsets.ISO_8859_1);
      JsonObject envelope = new JsonObject();
      for (String part : text.split("--" + boundary)) {
         final int split = part.indexOf("\r\n\r\n");
         if (split < 0) {
            continue;
         }
         final String headers = part.substring(0, split);
         String content = part.substring(split + 4);
         if (content.endsWith("\r\n")) {
            content = content.substring(0, content.length() - 2);
         }
         final java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
         if (headers.contains("filename=") && name.find()) {
            files.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
         } else {
            envelope = JsonParser.parseString(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)).getAsJsonObject();
         }
      }
      return envelope;
   }

   private static byte[] readAll(InputStream in) throws IOException {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      final byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; ) {
         out.write(buffer, 0, n);
      }
      return out.toByteArray();
   }
}
