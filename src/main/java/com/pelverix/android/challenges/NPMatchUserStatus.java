/*
 * The five states one player can have in a match, carried by name as that user's status.
 */
package com.pelverix.android.challenges;

/**
 * Where one player of a match stands.
 */
public enum NPMatchUserStatus {
	NOT_PLAYED,
	PLAYING,
	PLAYED,
	DID_NOT_FINISH,
	FORFEITED
}
