/*
 * Links a user, by id and username, to a video id and to the channel, given by id and int type,
 * that the video belongs to.
 */
package com.torvodor.reader.model;

public class UserVideo {

	private Long userId;
	private String username;
	private String videoId;
	private Long channelId;
	/**
	 * Primitive: reads 0 when never set, unlike the Long ids, which read null.
	 */
	private int channelType;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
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
}
