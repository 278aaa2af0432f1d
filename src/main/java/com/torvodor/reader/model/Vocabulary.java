/*
 * Mutable record of one saved word. It holds the word and its headword, definition, pronunciation
 * and surrounding text, the language pair, where the word was looked up and where it was read,
 * plus starred and upload flags and timestamps. A keyed attributes map carries extra values.
 * setAttribute creates that map lazily, so getAttribute and containsAttributeKey both handle a
 * null map. Two transient flags hold per-view list state that serializers honouring the transient
 * keyword leave out.
 */
package com.torvodor.reader.model;

import java.util.HashMap;
import java.util.Map;

public class Vocabulary {

	private Long id;
	/**
	 * Primitive, so it reads 0 when unset, whereas the boxed id above reads null until assigned.
	 */
	private long localId;
	private Long userId;
	private String sourceLanguage;
	private String targetLanguage;
	private String word;
	private String headword;
	private String definition;
	private String pronunciation;
	private String linguisticContext;
	private String dictionarySearchSite;
	private String dictionarySearchUrl;
	private String dictionaryEntryId;
	private String sourceContentId;
	private String sourceContentUrl;
	private String sourceContentType;
	private Long sourceChannelId;
	/**
	 * Primitive, so 0 when unset, unlike sourceChannelId, which stays null.
	 */
	private int sourceChannelType;
	private String jsonText;
	private boolean starred;
	private boolean uploaded;
	private Long uploadedAt;
	private Long createdAt;
	private Long updatedAt;
	/**
	 * Null until the first setAttribute or a setAttributes call. setAttributes(null) can put it
	 * back to null, and the attribute methods below tolerate that.
	 */
	private Map<String, Object> attributes;
	/**
	 * transient: the checked and checkbox-visible flags are per-display state that serializers
	 * honouring the keyword skip. They read false on any object rebuilt that way.
	 */
	private transient boolean checked;
	private transient boolean checkboxVisible;

	/**
	 * Returns null both when the key is absent and when it maps to null. For example, after
	 * setAttribute("k", null), this returns null while containsAttributeKey("k") is true.
	 */
	public Object getAttribute(String key) {
		return attributes == null ? null : attributes.get(key);
	}

	/**
	 * Creates a HashMap on first use; otherwise it writes into whatever map is held. That may be
	 * one passed to setAttributes, which then changes too; an unmodifiable map makes put throw. A
	 * repeated key replaces the earlier value.
	 */
	public void setAttribute(String key, Object value) {
		if (attributes == null) {
			attributes = new HashMap<String, Object>();
		}
		attributes.put(key, value);
	}

	public boolean containsAttributeKey(String key) {
		return attributes != null && attributes.containsKey(key);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setLocalId(long localId) {
		this.localId = localId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getSourceLanguage() {
		return sourceLanguage;
	}

	public void setSourceLanguage(String sourceLanguage) {
		this.sourceLanguage = sourceLanguage;
	}

	public String getTargetLanguage() {
		return targetLanguage;
	}

	public void setTargetLanguage(String targetLanguage) {
		this.targetLanguage = targetLanguage;
	}

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public String getHeadword() {
		return headword;
	}

	public void setHeadword(String headword) {
		this.headword = headword;
	}

	public String getDefinition() {
		return definition;
	}

	public void setDefinition(String definition) {
		this.definition = definition;
	}

	public String getPronunciation() {
		return pronunciation;
	}

	public void setPronunciation(String pronunciation) {
		this.pronunciation = pronunciation;
	}

	public String getLinguisticContext() {
		return linguisticContext;
	}

	public void setLinguisticContext(String linguisticContext) {
		this.linguisticContext = linguisticContext;
	}

	public String getDictionarySearchSite() {
		return dictionarySearchSite;
	}

	public void setDictionarySearchSite(String dictionarySearchSite) {
		this.dictionarySearchSite = dictionarySearchSite;
	}

	public String getDictionarySearchUrl() {
		return dictionarySearchUrl;
	}

	public void setDictionarySearchUrl(String dictionarySearchUrl) {
		this.dictionarySearchUrl = dictionarySearchUrl;
	}

	public String getDictionaryEntryId() {
		return dictionaryEntryId;
	}

	public void setDictionaryEntryId(String dictionaryEntryId) {
		this.dictionaryEntryId = dictionaryEntryId;
	}

	public String getSourceContentId() {
		return sourceContentId;
	}

	public void setSourceContentId(String sourceContentId) {
		this.sourceContentId = sourceContentId;
	}

	public String getSourceContentUrl() {
		return sourceContentUrl;
	}

	public void setSourceContentUrl(String sourceContentUrl) {
		this.sourceContentUrl = sourceContentUrl;
	}

	public void setSourceContentType(String sourceContentType) {
		this.sourceContentType = sourceContentType;
	}

	public void setSourceChannelId(Long sourceChannelId) {
		this.sourceChannelId = sourceChannelId;
	}

	public void setSourceChannelType(int sourceChannelType) {
		this.sourceChannelType = sourceChannelType;
	}

	public String getJsonText() {
		return jsonText;
	}

	public void setJsonText(String jsonText) {
		this.jsonText = jsonText;
	}

	public boolean isStarred() {
		return starred;
	}

	public void setStarred(boolean starred) {
		this.starred = starred;
	}

	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}

	public void setUploadedAt(Long uploadedAt) {
		this.uploadedAt = uploadedAt;
	}

	public Long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Long createdAt) {
		this.createdAt = createdAt;
	}

	public Long getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(Long updatedAt) {
		this.updatedAt = updatedAt;
	}

	/**
	 * Returns the live map or null, not a copy, so changes made through it show up in
	 * getAttribute.
	 */
	public Map<String, Object> getAttributes() {
		return attributes;
	}

	/**
	 * Keeps the caller's map itself, so later setAttribute calls write into that same object.
	 */
	public void setAttributes(Map<String, Object> attributes) {
		this.attributes = attributes;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isCheckboxVisible() {
		return checkboxVisible;
	}

	public void setCheckboxVisible(boolean checkboxVisible) {
		this.checkboxVisible = checkboxVisible;
	}
}
