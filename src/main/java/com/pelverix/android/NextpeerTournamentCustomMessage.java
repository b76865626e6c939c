/*
 * An immutable record of one message that another tournament player pushed. It is built once
 * through the constructor and read through public final fields, as ExampleGame's listener does in
 * onReceiveTournamentCustomMessage.
 */
package com.pelverix.android;

/**
 * Data object that represents a custom message another player in the tournament pushed
 */
public final class NextpeerTournamentCustomMessage
{
	/**
	 * The id of the player who sent the message
	 */
	public final String playerId;

	/**
	 * The display name of the player who sent the message
	 */
	public final String playerName;

	/**
	 * The url of the sender's image
	 */
	public final String playerImageUrl;

	/**
	 * The data the sender pushed
	 */
	public final byte[] customMessage;

	/**
	 * Indicates that the sender is connected to the tournament right now
	 */
	public final boolean isOnline;

	public NextpeerTournamentCustomMessage(final String playerId, final String playerName, final String playerImageUrl, final byte[] customMessage, final boolean isOnline)
	{
		this.playerId = playerId;
		this.playerName = playerName;
		this.playerImageUrl = playerImageUrl;
		// The array is stored as given, not copied, so later changes to it show through this final
		// field.
		this.customMessage = customMessage;
		this.isOnline = isOnline;
	}
}
