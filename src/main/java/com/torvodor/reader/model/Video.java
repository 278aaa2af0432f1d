/*
 * Serializable description of one video. It holds the id, the owning channel's id and int type,
 * title, description, playlist title, language, duration, publish time and a transcript link.
 * Three loosely typed maps carry thumbnail, content and subtitle data.
 */
package com.torvodor.reader.model;

import java.io.Serializable;
import java.util.Map;

public class Video implements Serializable {

	/**
	 * A fixed version id lets Java serialization keep reading stored objects while the fields stay
	 * compatible. It must change when a field change breaks compatibility.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private Long channelId;
	private int channelType;
	private String title;
	private String description;
	private String playlistTitle;
	private String language;
	/**
	 * Primitive, so 0 when unset. This class does not fix its unit.
	 */
	private int duration;
	private Long publishedAt;
	private String transcriptLink;
	/**
	 * For a Video to serialize, the map and every value in it must themselves be Serializable; the
	 * declared type does not enforce this.
	 */
	private Map<String, Object> thumbnail;
	private Map<String, Object> content;
	private Map<String, Object> subtitle;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPlaylistTitle() {
		return playlistTitle;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public int getDuration() {
		return duration;
	}

	public Long getPublishedAt() {
		return publishedAt;
	}

	public String getTranscriptLink() {
		return transcriptLink;
	}

	public Map<String, Object> getThumbnail() {
		return thumbnail;
	}

	public Map<String, Object> getContent() {
		return content;
	}

	public Map<String, Object> getSubtitle() {
		return subtitle;
	}
}
