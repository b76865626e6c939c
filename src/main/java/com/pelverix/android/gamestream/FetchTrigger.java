/*
 * Why a fetch starts, with a numeric code per trigger from getValue.
 */
package com.pelverix.android.gamestream;

public enum FetchTrigger {
	USER_INITIATED(0),
	AUTOMATIC(1),
	PREFETCH(2);

	private int value;

	FetchTrigger(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
