/*
 * One post from a feed reply, filled by Gson from the serialized names. Two posts are equal when
 * their server ids match. getLocalId gives each instance its own number from a shared counter.
 * updateLike is the only mutator and applies a like reply.
 */
package com.pelverix.android.gamestream;

import com.google.gson.annotations.SerializedName;
import com.pelverix.android.common.NPAdObjectType;

import java.util.List;

public final class PostItem {

	
	@SerializedName("type")
	private NPAdObjectType type;
	
	@SerializedName("id")
	private String id;
	
	@SerializedName("userId")
	private String userId;
	
	@SerializedName("gameId")
	private int gameId;
	
	@SerializedName("title")
	private String title;
	
	@SerializedName("titleImageUrl")
	private String titleImageUrl;
	
	@SerializedName("creationTimestamp")
	private String creationTimestamp;
	
	@SerializedName("likesCount")
	private int likesCount;
	
	/**
	 * Kept as the server's integer; updateLike stores 1 for liked and 0 otherwise.
	 */
	@SerializedName("isLiked")
	private int liked;
	
	@SerializedName("text")
	private String text;
	
	@SerializedName("imageUrl")
	private String imageUrl;
	
	@SerializedName("buttonActions")
	private List<StreamAction> buttonActions;
	
	/**
	 * Zero until getLocalId first assigns it.
	 */
	private long localId;
	
	/**
	 * Shared by all instances; it only grows.
	 */
	private static long idCounter = 0;
	
	public NPAdObjectType getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public String getUserId() {
		return userId;
	}

	public String getTitle() {
		return title;
	}
	
	public String getTitleImageUrl() {
		return titleImageUrl;
	}

	public String getCreationTimestamp() {
		return creationTimestamp;
	}

	public int getLikesCount() {
		return likesCount;
	}

	public int getLiked() {
		return liked;
	}

	public String getText() {
		return text;
	}

	public String getImageUrl() {
		return imageUrl;
	}
	
	public List<StreamAction> getButtonActions() {
		return buttonActions;
	}
	
	/**
	 * Assigned lazily on first call: posts read in order A then B get 1 and 2, and A keeps 1 on
	 * later calls. Two equal posts from different replies get different local ids.
	 */
	public long getLocalId() {
		if (this.localId == 0) {
			this.localId = ++idCounter;
		}
		
		return this.localId;
	}
	
	public void updateLike(boolean newLiked, int newLikesCount) {
		this.liked = newLiked ? 1 : 0;
		this.likesCount = newLikesCount;
	}
	
	/**
	 * Hash and equality use only id, so a post fetched twice counts as the same post whatever its
	 * likes or text.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		PostItem other = (PostItem) obj;

		if (this.id == null) {
			if (other.id != null)
				return false;
		} else if (!this.id.equals(other.id))
			return false;

		return true;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("NPPostItem [");
		sb.append("PoatId=").append(id).append(", ");
		sb.append("postType=").append(type).append(", ");
		sb.append("gameId=").append(gameId).append(", ");
		sb.append("playerId=").append(userId).append("]");
		return sb.toString();

	}

}
