/*
 * Part of a feed a load asks for; StreamBase indexes by ordinal.
 */
package com.pelverix.android.gamestream;

public enum TimeWindow {
	PRESENT(0),
	FUTURE(1),
	PAST(2);

	private int value;

	TimeWindow(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
};
