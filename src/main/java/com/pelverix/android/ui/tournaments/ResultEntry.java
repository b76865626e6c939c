/*
 * Flattens either a MatchPlayer or a ChallengeMatchUser into one immutable row for the results
 * list, so both sources share the same fields for sorting by score and for binding. A null source
 * yields a placeholder with empty strings, Quit status and no score.
 */
package com.pelverix.android.ui.tournaments;

import com.pelverix.android.challenges.ChallengeMatchUser;
import com.pelverix.android.challenges.NPMatchUserStatus;
import com.pelverix.android.model.FinishReason;
import com.pelverix.android.model.MatchPlayer;
import com.pelverix.android.model.PlayerType;

final class ResultEntry
{
	/**
	 * Null means no score; the results adapter sorts such entries after all scored ones.
	 */
	public final Float score;
	public final String userId;
	public final String playerName;
	public final String pictureUrl;
	public final String countryCode;
	public final FinishReason status;
	public final PlayerType playerType;
	
	public ResultEntry(final MatchPlayer player)
	{
		if (player == null)
		{
			userId = "";
			playerName = "";
			pictureUrl = "";
			countryCode = "";
			// A missing match player is treated as a bot.
			playerType = PlayerType.Bot;
			status = FinishReason.Quit;
			score = null;
		}
		else
		{
			userId = player.userId;
			playerName = player.name;
			pictureUrl = player.avatarUrl;
			countryCode = player.countryCode;
			playerType = player.getType();
			status = player.getFinishReason();
			score = player.getScore();
		}
	}
	
	public ResultEntry(final ChallengeMatchUser challengeUser)
	{
		// Challenge users are always human, including the null placeholder.
		playerType = PlayerType.Human;
		if (challengeUser == null)
		{
			userId = "";
			playerName = "";
			pictureUrl = "";
			countryCode = "";
			status = FinishReason.Quit;
			score = null;
		}
		else
		{
			// Quit stays as the result for any status the switch below does not handle.
			FinishReason finishReason = FinishReason.Quit;
			NPMatchUserStatus userStatus = challengeUser.getStatus();
			switch (userStatus)
			{
				case NOT_PLAYED:
					finishReason = FinishReason.NotStarted;
					break;
				case PLAYED:
					finishReason = FinishReason.Finished;
					break;
				case DID_NOT_FINISH:
					finishReason = FinishReason.Quit;
					break;
				case FORFEITED:
					finishReason = FinishReason.Forfeit;
					break;
				case PLAYING:
					finishReason = FinishReason.InPlay;
					break;
			}
			
			userId = challengeUser.getUserId();
			playerName = challengeUser.getName();
			pictureUrl = challengeUser.getPictureUrl();
			countryCode = challengeUser.getCountryCode();
			status = finishReason;
			score = challengeUser.getScore();
		}
	}
}
