/*
 * Answers two time-dependent questions about a challenge match: whether the current user still has
 * to play it, and whether it is still ongoing. Both answers turn false once the expiration
 * timestamp has passed.
 */
package com.pelverix.android.ui.tournaments;

import com.pelverix.android.challenges.ChallengeMatch;
import com.pelverix.android.challenges.ChallengeMatchUser;
import com.pelverix.android.challenges.NPMatchStatus;
import com.pelverix.android.challenges.NPMatchUserStatus;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.ProfileManager;

import java.util.concurrent.TimeUnit;

final class ChallengeStatusHelper {

	public static boolean needsToPlay(final ChallengeMatch match) {
		
		boolean ret = false;
		
		final ChallengeMatchUser me = findMyEntry(match);
		// If the current user has no entry, this logs and returns false, so the match is treated
		// as not needing play.
		if (me == null) {
			NPLog.e("Challenges screen - None of the users is mine. match - " + match);
		} else {
			// True only for my NOT_PLAYED status on an unexpired match. Any other status gives
			// false.
			ret = me.getStatus().equals(NPMatchUserStatus.NOT_PLAYED) && !isExpired(match);			
		}
		
		return ret;
	}
	
	public static boolean isActive(final ChallengeMatch match) {
		return (match.getStatus().equals(NPMatchStatus.ONGOING) && !isExpired(match));
	}
	
	private static boolean isExpired(final ChallengeMatch match) {
		final Long timestampMillis = Long.valueOf(match.getExpirationTimestamp());
		
		// The current time in milliseconds is cut to whole seconds before comparing, so 1500 ms
		// becomes 1. The match counts as expired only when that value is strictly greater than the
		// timestamp.
		return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) > timestampMillis.longValue();
	}
	
	/**
	 * Same lookup as in ChallengeItemHolder: the first user whose id equals the profile's, or
	 * null.
	 */
	private static ChallengeMatchUser findMyEntry(final ChallengeMatch match) {
		ChallengeMatchUser ret = null;
		final NPUserProfile profile = ProfileManager.getInstance().getCurrentProfile();
		if (profile != null) {
			final String myUserId = profile.profileData.userId;
			for (final ChallengeMatchUser user : match.getUsers()) {
				if (user.getUserId().equals(myUserId)) {
					ret = user;
					break;
				}
			}
		}
		return ret;
	}
}
