/*
 * The two states a match can have, carried by name in match replies.
 */
package com.pelverix.android.challenges;

/**
 * The state of a match: still open to play, or over (everyone played or it expired).
 */
public enum NPMatchStatus {
	ONGOING,
	COMPLETED
}
