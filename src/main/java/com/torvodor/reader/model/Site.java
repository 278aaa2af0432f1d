/*
 * Holds one site with its addresses, its language and its category. Description and thumbnail are
 * kept as string-to-string maps. A subscription flag goes with these, and the class can be written
 * with Java serialization.
 */
package com.torvodor.reader.model;

import java.io.Serializable;
import java.util.Map;

public class Site implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;
	private String url;
	/**
	 * Has a getter but no setter, so it is filled only field by field, and it can be null when the
	 * site has none.
	 */
	private String mobileUrl;
	private String language;
	/**
	 * Keys and values are plain strings; which keys are present is not checked here.
	 */
	private Map<String, String> description;
	private Map<String, String> thumbnail;
	private Long categoryId;
	/**
	 * Raw text stored as given; it is not parsed here.
	 */
	private String jsonText;
	/**
	 * Primitive, so a site not filled with this value reads as not subscribed.
	 */
	private boolean userSubscribed;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMobileUrl() {
		return mobileUrl;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public Map<String, String> getDescription() {
		return description;
	}

	public void setDescription(Map<String, String> description) {
		this.description = description;
	}

	public Map<String, String> getThumbnail() {
		return thumbnail;
	}

	public Long getCategoryId() {
		return categoryId;
	}

	public String getJsonText() {
		return jsonText;
	}

	public void setJsonText(String jsonText) {
		this.jsonText = jsonText;
	}

	public boolean isUserSubscribed() {
		return userSubscribed;
	}

	public void setUserSubscribed(boolean userSubscribed) {
		this.userSubscribed = userSubscribed;
	}
}
