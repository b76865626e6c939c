/*
 * Stand-in for the game's server: the device, registration, client strings, city and log
 * endpoints of the web service.
 */
package server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class ServiceEndpoints {
   /** Changes whenever ClientStrings changes; a client that holds this version gets no strings. */
   static final String CLIENT_STRINGS_VERSION = "1";

   private static final Map<String, List<String>> CITIES = new HashMap<String, List<String>>();

   static {
      CITIES.put("us", Arrays.asList("Boston", "Chicago", "Houston", "Los Angeles", "New Orleans", "New York", "San Diego", "San Francisco", "Seattle"));
      CITIES.put("gb", Arrays.asList("Birmingham", "Bristol", "Leeds", "Liverpool", "London", "Manchester"));
      CITIES.put("de", Arrays.asList("Berlin", "Bremen", "Dresden", "Hamburg", "Munich"));
      CITIES.put("il", Arrays.asList("Haifa", "Herzliya", "Jerusalem", "Tel Aviv"));
   }

   private ServiceEndpoints() {
   }

   static void register(StandInServer server) {
      final State state = server.state;

      server.route("device/awake", call -> {
         final JsonObject device = call.envelope.getAsJsonObject("device");
         // A device that has no id yet gets one; a known device keeps its own.
         final String deviceId = (device != null && device.has("deviceId")) ? device.get("deviceId").getAsString() : UUID.randomUUID().toString();
         final Map<String, Object> reply = new HashMap<String, Object>();
         reply.put("deviceId", deviceId);
         // How this stand-in serves every device: with push, and with the players' live pictures.
         reply.put("pushEnabled", true);
         reply.put("staticImageEnabled", false);
         return reply;
      });

      server.route("user/register", call -> {
         final State.User user = state.register();
         final Map<String, Object> reply = new HashMap<String, Object>();
         reply.put("userId", user.userId);
         reply.put("sessionToken", user.sessionToken);
         return reply;
      });

      server.route("misc/get-client-strings", call -> {
         final Map<String, Object> reply = new HashMap<String, Object>();
         reply.put("cacheTime", CLIENT_STRINGS_VERSION);
         if (!CLIENT_STRINGS_VERSION.equals(call.str("cacheTime"))) {
            reply.put("strings", ClientStrings.ENGLISH);
         }
         return reply;
      });

      server.route("misc/get-city", call -> {
         final String countryCode = call.str("countryCode");
         if (countryCode == null || countryCode.isEmpty()) {
            throw new StandInServer.ApiError(400, 1100, "A country is required");
         }
         final String prefix = (call.str("cityPrefix") == null) ? "" : call.str("cityPrefix").toLowerCase(Locale.US);
         final List<String> cities = new ArrayList<String>();
         for (final String city : CITIES.getOrDefault(countryCode.toLowerCase(Locale.US), new ArrayList<String>())) {
            if (city.toLowerCase(Locale.US).startsWith(prefix)) {
               cities.add(city);
            }
         }
         final Map<String, Object> reply = new HashMap<String, Object>();
         reply.put("cities", cities);
         return reply;
      });

      server.route("log/launch-nextpeer", call -> {
         call.requireUser();
         return null;
      });

      server.route("log/failed-screenshot", call -> null);
   }
}
