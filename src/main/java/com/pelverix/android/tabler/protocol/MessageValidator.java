/*
 * Checks a decoded server message before its fields are read. validate switches on the message
 * type and, for each type it knows, demands required fields through require and type-checks
 * optional ones through optional. Both throw InvalidMessageException naming the key and the map.
 * Player entries in RoomDetails, RoomUpdate and GameFinished share one shape, which requirePlayer
 * checks. Types with no case, such as GameStarted or HeartBeat, pass once they have a type and a
 * payload.
 */
package com.pelverix.android.tabler.protocol;

import com.pelverix.android.tabler.protocol.validation.InvalidMessageException;

import java.util.List;
import java.util.Map;

/**
 * Checks that a server message holds every field TablerController reads, with the type it casts
 * to. Optional fields, when present, must have their type too.
 */
final class MessageValidator
{
    private MessageValidator()
    {
    }

    public static void validate(TablerMessage message) throws InvalidMessageException
    {
        final Map<String, Object> payload = message.getPayload();
        // Checked first because the switch below would throw NullPointerException on a null type.
        if (message.getType() == null || payload == null) {
            throw new InvalidMessageException("Message without type or payload: " + message);
        }

        switch (message.getType()) {
            case RoomDetails:
                require(payload, "magic", Integer.class);
                require(payload, "roomGuId", String.class);
                requirePlayers(payload, "players");
                break;

            case RoomUpdate:
                // require already proved updateType is an Integer, so a value such as 5 gets this
                // far, and fromCode's null rejects it here.
                if (RoomUpdateType.fromCode(require(payload, "updateType", Integer.class)) == null) {
                    throw new InvalidMessageException("Unknown updateType in " + payload);
                }
                // A RoomUpdate carries a single player map, not the list that requirePlayers
                // walks.
                requirePlayer(require(payload, "player", Map.class));
                break;

            case RoomLocked:
                require(payload, "timeLeftMs", Integer.class);
                break;

            case RandomSeedSet:
                require(payload, "seed", Integer.class);
                break;

            case UserTCPBroadcast:
                require(payload, "buffer", byte[].class);
                require(payload, "userId", String.class);
                break;

            case RoomPulse:
                // Each entry must be a map and may omit score, but a score sent as an Integer
                // fails, since SimplePack decodes tag 1 to Integer and tag 2 to Float.
                for (Object state : require(payload, "playerState", List.class)) {
                    final Map<?, ?> map = requireMap(state);
                    require(map, "userId", String.class);
                    require(map, "state", Integer.class);
                    optional(map, "score", Float.class);
                }
                break;

            case SyncEventFired:
                require(payload, "eventName", String.class);
                require(payload, "reason", Integer.class);
                break;

            case GameFinished:
                requirePlayers(payload, "results");
                break;

            case Error:
                require(payload, "errorCode", Integer.class);
                break;

            // Any other type passes with whatever payload map it has.
            default:
                break;
        }
    }

    private static void requirePlayers(Map<?, ?> payload, String key) throws InvalidMessageException
    {
        // An empty list passes; an element that is not a map fails in requireMap.
        for (Object player : require(payload, key, List.class)) {
            requirePlayer(player);
        }
    }

    private static void requirePlayer(Object player) throws InvalidMessageException
    {
        final Map<?, ?> map = requireMap(player);
        require(map, "userId", String.class);
        require(map, "type", Integer.class);
        require(map, "magic", Integer.class);
        optional(map, "displayName", String.class);
        optional(map, "imageUrl", String.class);
        optional(map, "countryCode", String.class);
        optional(map, "level", Integer.class);
        optional(map, "xp", Integer.class);
        optional(map, "publicUdpHost", String.class);
        optional(map, "publicUdpPort", Integer.class);
        optional(map, "privateUdpHost", String.class);
        optional(map, "privateUdpPort", Integer.class);
    }

    private static Map<?, ?> requireMap(Object value) throws InvalidMessageException
    {
        // instanceof is false for null, so a null list element fails here too.
        if (!(value instanceof Map)) {
            throw new InvalidMessageException("Expected a map, got " + value);
        }
        return (Map<?, ?>)value;
    }

    private static <T> T require(Map<?, ?> map, String key, Class<T> type) throws InvalidMessageException
    {
        // A key mapped to null counts as missing, the same as an absent key.
        if (map.get(key) == null) {
            throw new InvalidMessageException("Missing " + key + " in " + map);
        }
        return optional(map, key, type);
    }

    private static <T> T optional(Map<?, ?> map, String key, Class<T> type) throws InvalidMessageException
    {
        final Object value = map.get(key);
        // A null value passes as absent, and type.cast then returns null.
        if (value != null && !type.isInstance(value)) {
            throw new InvalidMessageException(key + " is not a " + type.getSimpleName() + " in " + map);
        }
        return type.cast(value);
    }
}
