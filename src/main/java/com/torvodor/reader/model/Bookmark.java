/*
 * Holds one saved page: its address, its titles, its owner, and the site and folder it belongs to.
 * Ids and the creation time are nullable Long objects, so a value that was never set stays null
 * rather than 0. The class can be written with Java serialization.
 */
package com.torvodor.reader.model;

import java.io.Serializable;

public class Bookmark implements Serializable {

	/**
	 * Fixed at 1, so serialized bookmarks are read back only while the fields stay compatible; an
	 * incompatible field change needs a new value.
	 */
	private static final long serialVersionUID = 1L;

	private Long id;
	private Long userId;
	private String username;
	private String url;
	private String title;
	/**
	 * Kept apart from title; this class does not decide which of the two is shown.
	 */
	private String customTitle;
	private Long siteId;
	private Long folderId;
	private String favicon;
	/**
	 * Raw text stored as given; it is not parsed here.
	 */
	private String jsonText;
	private Long createdAt;
	/**
	 * Has a getter but no setter, so it is filled only field by field.
	 */
	private String articleId;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCustomTitle() {
		return customTitle;
	}

	public void setCustomTitle(String customTitle) {
		this.customTitle = customTitle;
	}

	public Long getSiteId() {
		return siteId;
	}

	public void setSiteId(Long siteId) {
		this.siteId = siteId;
	}

	public Long getFolderId() {
		return folderId;
	}

	public void setFolderId(Long folderId) {
		this.folderId = folderId;
	}

	public String getFavicon() {
		return favicon;
	}

	public void setFavicon(String favicon) {
		this.favicon = favicon;
	}

	public String getJsonText() {
		return jsonText;
	}

	public void setJsonText(String jsonText) {
		this.jsonText = jsonText;
	}

	public Long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Long createdAt) {
		this.createdAt = createdAt;
	}

	public String getArticleId() {
		return articleId;
	}
}
