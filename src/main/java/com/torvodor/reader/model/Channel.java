/*
 * Holds one channel and the user's subscription to it. The copy constructor gives an independent
 * object, except for the two maps, which stay shared. The dummy flag is transient, so it survives
 * a copy but not serialization.
 */
package com.torvodor.reader.model;

import java.io.Serializable;
import java.util.Map;

public class Channel implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;
	private String language;
	/**
	 * Primitive, so it is 0 until set.
	 */
	private int channelType;
	private Map<String, Object> thumbnail;
	private Map<String, Object> brand;
	/**
	 * Has a getter but no setter, so it is filled only field by field.
	 */
	private boolean itemMapping;
	private boolean userSubscribed;
	/**
	 * Transient: Java serialization skips it, so a deserialized channel always has false here.
	 */
	private transient boolean dummy;

	public Channel() {
	}

	/**
	 * Shallow copy: thumbnail and brand are shared with the source.
	 */
	public Channel(Channel channel) {
		this.id = channel.id;
		this.name = channel.name;
		this.language = channel.language;
		this.channelType = channel.channelType;
		this.thumbnail = channel.thumbnail;
		this.brand = channel.brand;
		this.itemMapping = channel.itemMapping;
		this.userSubscribed = channel.userSubscribed;
		// Copied even though it is transient, because an in-memory copy keeps every field.
		this.dummy = channel.dummy;
	}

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

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public int getChannelType() {
		return channelType;
	}

	public void setChannelType(int channelType) {
		this.channelType = channelType;
	}

	/**
	 * Returns the shared map itself, so a change through a copy's thumbnail also shows in the
	 * source.
	 */
	public Map<String, Object> getThumbnail() {
		return thumbnail;
	}

	public Map<String, Object> getBrand() {
		return brand;
	}

	public void setBrand(Map<String, Object> brand) {
		this.brand = brand;
	}

	public boolean isItemMapping() {
		return itemMapping;
	}

	public boolean isUserSubscribed() {
		return userSubscribed;
	}

	public void setUserSubscribed(boolean userSubscribed) {
		this.userSubscribed = userSubscribed;
	}

	public boolean isDummy() {
		return dummy;
	}

	public void setDummy(boolean dummy) {
		this.dummy = dummy;
	}
}
