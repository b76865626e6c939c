/*
 * An immutable description of one tournament player, set once in the constructor and exposed as
 * public final fields. Its fields are Strings and a boolean, so with Serializable the whole object
 * can be put into an Intent or Bundle extra.
 */
package com.pelverix.android;

import java.io.Serializable;

/**
 * Data object that represents a player in a tournament
 */
public final class NextpeerTournamentPlayer implements Serializable
{
	/**
	 * The player's id
	 */
	public final String playerId;

	/**
	 * The player's display name
	 */
	public final String playerName;

	/**
	 * The url of the player's image
	 */
	public final String playerImageUrl;

	/**
	 * Indicates that the player is connected to the tournament right now
	 */
	public final boolean isOnline;

	public NextpeerTournamentPlayer(final String playerId, final String playerName, final String playerImageUrl, final boolean isOnline)
	{
		this.playerId = playerId;
		this.playerName = playerName;
		this.playerImageUrl = playerImageUrl;
		this.isOnline = isOnline;
	}
}
