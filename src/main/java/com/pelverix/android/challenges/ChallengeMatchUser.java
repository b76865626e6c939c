/*
 * One player's entry in a match, read-only after it is parsed; the player's state takes an
 * NPMatchUserStatus value.
 */
package com.pelverix.android.challenges;

import java.io.Serializable;

/**
 * One player of a challenge match, as match/fetch lists it:
 * {"userId", "name", "pictureUrl", "countryCode", "status": NPMatchUserStatus name, "score": number}.
 */
public final class ChallengeMatchUser implements Serializable {

	private String userId;
	private String name;
	private String pictureUrl;
	private String countryCode;
	private NPMatchUserStatus status;

	/** 0 until the player has played */
	private float score;

	public final String getUserId() {
		return userId;
	}

	public final String getName() {
		return name;
	}

	public final String getPictureUrl() {
		return pictureUrl;
	}

	public final String getCountryCode() {
		return countryCode;
	}

	public final NPMatchUserStatus getStatus() {
		return status;
	}

	public final Float getScore() {
		// The primitive is boxed on each call, so the result is never null; a player who has not
		// played reads as 0.0.
		return Float.valueOf(score);
	}

	@Override
	public final String toString() {
		// Name, picture and country are left out of this text.
		return "ChallengeMatchUser [userId=" + userId + ", status=" + status + ", score=" + score + "]";
	}
}
