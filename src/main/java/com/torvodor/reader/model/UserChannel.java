/*
 * Links a user, by id and username, to a channel that is named by an id plus an int type. The
 * accessors only store and return values.
 */
package com.torvodor.reader.model;

public class UserChannel {

	private Long userId;
	private Long channelId;
	/**
	 * Primitive, so an unset type reads 0, while the Long ids read null.
	 */
	private int channelType;
	private String username;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getChannelId() {
		return channelId;
	}

	public void setChannelId(Long channelId) {
		this.channelId = channelId;
	}

	public int getChannelType() {
		return channelType;
	}

	public void setChannelType(int channelType) {
		this.channelType = channelType;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
