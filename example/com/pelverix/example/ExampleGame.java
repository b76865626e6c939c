/*
 * A minimal game activity wired to the Nextpeer SDK. onCreate gives the SDK a configuration built
 * from the application context, GAME_KEY and an inner Listener. onStart forwards the lifecycle
 * call, and playOnline opens the dashboard. The Listener drives one tournament: on start it
 * reports 100, pushes a greeting and registers for the "level-1-ready" event, and when that event
 * fires it adds 250 and reports 350 as both the current and the final score. Every callback is
 * appended to heard and printed, so a test can wait for a given callback such as
 * onNextpeerReturnToGame.
 */
package com.pelverix.example;

import android.app.Activity;
import android.os.Bundle;

import com.pelverix.android.Nextpeer;
import com.pelverix.android.NextpeerConfiguration;
import com.pelverix.android.NextpeerListener;
import com.pelverix.android.NextpeerSynchronizedEventFire;
import com.pelverix.android.NextpeerTournamentCustomMessage;
import com.pelverix.android.NextpeerTournamentEndData;
import com.pelverix.android.NextpeerTournamentStartData;
import com.pelverix.android.NextpeerTournamentStatusInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A short example game: the game's part of the SDK and no more. It initializes Nextpeer with its
 * game key, calls onStart, launches the dashboard on request, and when a tournament starts it
 * reports scores, sends custom data to the other players, waits for a synchronized event and
 * reports the end. It prints each callback it gets.
 */
public class ExampleGame extends Activity
{
	/** The game key the game's server knows this game by. */
	public static final String GAME_KEY = "example-game-key";

	/** What the game heard, in order. */
	public final List<String> heard = new ArrayList<String>();

	/**
	 * Shared by the listener's callbacks: it is set to 100 at tournament start and raised by 250
	 * when the synchronized event fires, so one tournament ends at 350.
	 */
	private int score;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The application context is passed rather than the activity, so the SDK keeps a context
		// that outlives this activity; onCreate precedes onStart, so initialization is done before
		// Nextpeer.onStart runs.
		Nextpeer.initialize(new NextpeerConfiguration(getApplicationContext(), GAME_KEY, new Listener()));
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Nextpeer.onStart();
	}

	/** The player pressed the game's "play online" button. */
	public void playOnline()
	{
		Nextpeer.launch();
	}

	private void print(String line)
	{
		// Recorded before printing so that pollers of heard, such as the test's await, see each
		// callback.
		heard.add(line);
		System.out.println("[game] " + line);
	}

	private final class Listener extends NextpeerListener
	{
		@Override
		public void onTournamentStart(NextpeerTournamentStartData startData)
		{
			print("onTournamentStart " + startData.tournamentName + " with " + startData.numberOfPlayers + " players, seed " + startData.tournamentRandomSeed);
			score = 100;
			Nextpeer.reportScoreForCurrentTournament(score);
			Nextpeer.pushDataToOtherPlayers("hello from the example game".getBytes());
			// The event name must match the one onReceiveSynchronizedEvent expects; the 10 is
			// passed to the SDK as it stands.
			Nextpeer.registerToSynchronizedEvent("level-1-ready", 10);
		}

		@Override
		public void onReceiveTournamentStatus(NextpeerTournamentStatusInfo status)
		{
			final StringBuilder line = new StringBuilder("onReceiveTournamentStatus");
			for (int i = 0; i < status.sortedResults.size(); i++)
			{
				// Builds " name score, name score" in the order sortedResults arrives: the first
				// entry is preceded by a space and the rest by a comma.
				line.append(i == 0 ? " " : ", ").append(status.sortedResults.get(i).player.playerName).append(' ').append(status.sortedResults.get(i).score);
			}
			print(line.toString());
		}

		@Override
		public void onReceiveTournamentCustomMessage(NextpeerTournamentCustomMessage message)
		{
			// new String without a charset uses the platform default, the same one getBytes used
			// when this game pushed its greeting.
			print("onReceiveTournamentCustomMessage from " + message.playerName + ": " + new String(message.customMessage));
		}

		@Override
		public void onReceiveSynchronizedEvent(String eventName, NextpeerSynchronizedEventFire fireReason)
		{
			print("onReceiveSynchronizedEvent " + eventName + " " + fireReason);
			// Everybody is ready: the level is played and the game reports its end.
			score += 250;
			Nextpeer.reportScoreForCurrentTournament(score);
			// The running score is reported before the controlled end, so the last status update
			// and the final result both carry 350.
			Nextpeer.reportControlledTournamentOverWithScore(score);
		}

		@Override
		public void onTournamentEnd(NextpeerTournamentEndData endData)
		{
			print("onTournamentEnd, " + endData.tournamentTotalPlayers + " players");
		}

		@Override
		public void onNextpeerAppear()
		{
			print("onNextpeerAppear");
		}

		@Override
		public void onNextpeerDisappear()
		{
			print("onNextpeerDisappear");
		}

		@Override
		public void onNextpeerReturnToGame()
		{
			print("onNextpeerReturnToGame");
		}
	}
}
