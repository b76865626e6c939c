/*
 * Gson shape of a feed reply: the posts, the settings whose refresh interval StreamBase stores,
 * and the position string StreamBase keeps as its cursor.
 */
package com.pelverix.android.gamestream;

import com.google.gson.annotations.SerializedName;

import java.util.List;

final class FeedResponse {

	@SerializedName("posts") 
	private List<PostItem> posts;
	
	@SerializedName("settings")
	private FeedSettings settings;
	
	@SerializedName("position")
	private String position;
	
	/**
	 * Null when the reply has no posts key; StreamBase then leaves its items unchanged for future
	 * and past loads.
	 */
	public List<PostItem> getPosts() {
		return this.posts;
	}
	
	public FeedSettings getSettings() {
		return this.settings;
	}
	
	public String getPosition() {
		return this.position;
	}
	
	/**
	 * Equality and hash use only position, so two replies with the same cursor are equal whatever
	 * their posts.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.position == null) ? 0 : this.position.hashCode());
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

		FeedResponse other = (FeedResponse) obj;

		if (this.position == null) {
			if (other.position != null)
				return false;
		} else if (!this.position.equals(other.position))
			return false;

		return true;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("NPFeedResponse [");
		sb.append("Posts=").append(posts).append(",");
		sb.append("Settings= ").append(settings).append(", ");
		sb.append("Position= ").append(position).append("]");
		return sb.toString();
	}	
		
}
