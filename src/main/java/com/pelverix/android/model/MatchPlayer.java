/*
 * Holds one tournament room member. Identity and profile fields are fixed at construction, while
 * the score starts unset and the finish reason starts at InPlay; both are changed only by update.
 * The score and finish reason getters and update are synchronized, so a reader on another thread
 * sees values written by a pulse.
 */
package com.pelverix.android.model;

import android.text.TextUtils;

import com.pelverix.android.common.ClientConfig;

/**
 * A member of a tournament room. Score and finish reason change with the room pulses.
 */
public final class MatchPlayer
{
    public final String userId;
    public final String name;
    public final String avatarUrl;
    public final String countryCode;
    public final Integer level;
    private final PlayerType type;
    private Float score;
    private FinishReason finishReason = FinishReason.InPlay;

    public MatchPlayer(String userId, PlayerType type, String displayName, String imageUrl, String countryCode, Integer xp, Integer level)
    {
        this.userId = userId;
        this.type = type;
        this.name = displayName;
        this.avatarUrl = imageUrl;
        this.countryCode = countryCode;
        this.level = level;
    }

    public final PlayerType getType()
    {
        return type;
    }

    /**
     * A human is online in the room; bots and match stubs play recordings.
     */
    public final boolean isOnline()
    {
        return type == PlayerType.Human;
    }

    public final boolean isCurrentPlayer()
    {
        // Compares against the signed-in user's id from ClientConfig. TextUtils.equals treats two
        // null ids as equal.
        return TextUtils.equals(userId, ClientConfig.getInstance().getUserId());
    }

    public final synchronized Float getScore()
    {
        return score;
    }

    public final synchronized FinishReason getFinishReason()
    {
        return finishReason;
    }

    /**
     * Takes the score and the finish reason of a pulse entry; a missing value keeps the old one.
     */
    public final synchronized void update(PlayerState state)
    {
        // Each value is taken on its own, so an entry with a score but no state updates the score
        // and keeps, say, Finished.
        if (state.score != null) {
            score = state.score;
        }
        if (state.state != null) {
            finishReason = state.state;
        }
    }
}
