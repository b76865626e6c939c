/*
 * Holds one player's id, finish state and score from a pulse. A null state or score makes
 * MatchPlayer.update keep the player's current value.
 */
package com.pelverix.android.model;

/**
 * One player's entry in a room pulse.
 */
public final class PlayerState
{
    public final String userId;
    public final FinishReason state;
    public final Float score;

    public PlayerState(String userId, FinishReason state, Float score)
    {
        this.userId = userId;
        this.state = state;
        this.score = score;
    }
}
