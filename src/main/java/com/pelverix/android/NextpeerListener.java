package com.pelverix.android;

/**
 * Extend this class to receive Nextpeer dashboard and tournament events.
 */
public abstract class NextpeerListener
{

	/**
	 * Called when the Nextpeer dashboard appears.
	 */
	public void onNextpeerAppear()
	{
	}

	/**
	 * Called when the Nextpeer dashboard disappears.
	 */
	public void onNextpeerDisappear()
	{
	}

	/**
	 * Handler for tournament start events.
	 * 
	 * @param data
	 *            {@link NextpeerTournamentStartData} instance with the event data
	 */
	public abstract void onTournamentStart(NextpeerTournamentStartData data);

	/**
	 * Handler for tournament end events.
	 * 
	 * @param data
	 *            {@link NextpeerTournamentEndData} instance with the event data
	 */
	public abstract void onTournamentEnd(NextpeerTournamentEndData data);

	/**
	 * Receives a tournament custom message.
	 * 
	 * @param tournamentCustomMessage
	 *            The details of the message
	 * 
	 */
	public void onReceiveTournamentCustomMessage(NextpeerTournamentCustomMessage tournamentCustomMessage)
	{
	}

	/**
	 * Receives an unreliable tournament custom message.
	 * 
	 * @param tournamentCustomMessage
	 *            The details of the message
	 * 
	 */
	public void onReceiveUnreliableTournamentCustomMessage(NextpeerTournamentCustomMessage tournamentCustomMessage)
	{
	}

	/**
	 * Receives tournament status information.
	 * 
	 * @param tournamentStatusInfo
	 *            The status information
	 * 
	 */
	public void onReceiveTournamentStatus(NextpeerTournamentStatusInfo tournamentStatusInfo)
	{
	}

	/**
	 * Receives a synchronized event fire.
	 * 
	 * @param eventName
	 *            The name of the event
	 * @param fireReason
	 *            The condition on which the event fired
	 */
	public void onReceiveSynchronizedEvent(String eventName, NextpeerSynchronizedEventFire fireReason)
	{
	}

	/**
	 * Whether or not you support the specified tournament. Supported by default.
	 * 
	 * @param tournamentId
	 *            The identifier of the tournament that we are checking for support
	 * 
	 * @return true if the app supports this tournament and false otherwise.
	 */
	public boolean onSupportsTournament(String tournamentId)
	{
		// The default accepts every tournament. Override this to reject tournaments the game
		// cannot run, and override onNotSupportsTournamentMessageWithId to explain the refusal.
		return true;
	}

	/**
	 * Message describing why the specified tournament is not supported. Null by default.
	 * 
	 * @param tournamentId
	 *            The identifier of the tournament that we are checking for support
	 * 
	 * @return A status message to display to the user.
	 */
	public String onNotSupportsTournamentMessageWithId(String tournamentId)
	{
		// This returns null unless overridden, so no explanation is given by default. It is only
		// meaningful alongside an onSupportsTournament override that returns false for the same
		// identifier.
		return null;
	}

	/**
	 * Called when the user returns to the game.
	 */
	public void onNextpeerReturnToGame()
	{
	}
}
