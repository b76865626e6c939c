/*
 * Pairs a message type with its payload map; TablerConnection builds one per decoded frame and
 * packs getPayload when sending, and the map is held as given, not copied.
 */
package com.pelverix.android.tabler.protocol;

import java.util.Map;

/**
 * One Tabler TCP message: its type and its payload map.
 */
final class TablerMessage
{
    private final MessageType type;
    private final Map<String, Object> payload;

    public TablerMessage(MessageType type, Map<String, Object> payload)
    {
        this.type = type;
        this.payload = payload;
    }

    public final MessageType getType()
    {
        return type;
    }

    public final Map<String, Object> getPayload()
    {
        return payload;
    }

    @Override
    public final String toString()
    {
        return "NPTablerMessage{type=" + type + ", payload=" + payload + '}';
    }
}
