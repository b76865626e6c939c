/*
 * Maps numeric push message codes to enum constants, both for Gson, which reads and writes each
 * constant as its code string, and through fromValue.
 */
package com.pelverix.android.push.messages;

import com.google.gson.annotations.SerializedName;
import com.pelverix.android.open.NPGsonSerializable;

/**
 * Push notification type. This enum is used when building a push notification to know its type.
 */
public enum NPPushMessageType implements NPGsonSerializable {
	@SerializedName("0") TEST_DEVICE_TOKEN(0),

	@SerializedName("100") CHALLENGE_INVITE(100),
	@SerializedName("101") CHALLENGE_OVER(101),

	@SerializedName("200") BUDDY_REQUEST(200),
	@SerializedName("201") BUDDY_REQUEST_APPROVED(201);
	
	private final int _value;
	
	NPPushMessageType(final int value) {
		_value = value; 
	}
		
	public static NPPushMessageType fromValue(int value) {
		switch (value) {
			case 100:
				return CHALLENGE_INVITE;
			case 101:
				return CHALLENGE_OVER;
			case 200:
				return BUDDY_REQUEST;
			case 201:
				return BUDDY_REQUEST_APPROVED;
			// Any unmatched code, such as 0 or 150, falls back to TEST_DEVICE_TOKEN rather than
			// failing.
			default:
				return TEST_DEVICE_TOKEN;
		}
	}
}
