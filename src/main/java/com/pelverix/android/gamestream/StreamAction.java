/*
 * Holds one button action of a stream post: its type, its label and the text to share. The fields
 * have no setters and are filled by deserialization.
 */
package com.pelverix.android.gamestream;

import com.google.gson.annotations.SerializedName;

/**
 * One button action of a post, read by Gson from the post's "buttonActions" list:
 * {"type": "INSTALL" | "OPEN_WEB_VIEW" | "CREATE_MATCH" | "SHARE", "label": markup text,
 * "shareText": text handed to the share chooser}. An unknown type is read as null.
 */
public final class StreamAction {

	public enum ActionType {
		@SerializedName("INSTALL")
		INSTALL,
		@SerializedName("OPEN_WEB_VIEW")
		OPEN_WEB_VIEW,
		@SerializedName("CREATE_MATCH")
		CREATE_MATCH,
		@SerializedName("SHARE")
		SHARE
	}

	/**
	 * Because an unlisted name is read as null, getType can return null both for a missing type
	 * and for an unknown one, so callers must handle null.
	 */
	@SerializedName("type")
	private ActionType type;

	@SerializedName("label")
	private String label;

	@SerializedName("shareText")
	private String shareText;

	public ActionType getType() {
		return type;
	}

	public String getLabel() {
		return label;
	}

	public String getShareText() {
		return shareText;
	}
}
