/*
 * Holds one banner as plain fields. Only id and name are typed. The other parts are untyped maps
 * plus one list, so their inner keys are read and checked by the code that uses them.
 */
package com.torvodor.reader.model;

import java.util.List;
import java.util.Map;

/**
 * A header banner as read from the banner JSON array of the app configuration.
 */
public class Banner {

	private String id;
	private String name;
	/**
	 * Has a getter but no setter, so it changes only when the object is filled field by field.
	 */
	private boolean active;
	/**
	 * Items are untyped Objects; their shape is not checked here.
	 */
	private List<Object> displayAreas;
	private Map<String, Object> targeting;
	private Map<String, Object> schedule;
	private Map<String, Object> background;
	private Map<String, Object> label;
	private Map<String, Object> contents;
	private Map<String, Object> buttons;
	private Map<String, Object> icons;
	private Map<String, Object> indicator;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isActive() {
		return active;
	}

	public List<Object> getDisplayAreas() {
		return displayAreas;
	}

	/**
	 * Each getter returns the stored collection itself, so a change made through it shows in this
	 * banner.
	 */
	public Map<String, Object> getTargeting() {
		return targeting;
	}

	public Map<String, Object> getSchedule() {
		return schedule;
	}

	public Map<String, Object> getBackground() {
		return background;
	}

	/**
	 * Replaces the whole map rather than merging keys into the old one.
	 */
	public void setBackground(Map<String, Object> background) {
		this.background = background;
	}

	public Map<String, Object> getLabel() {
		return label;
	}

	public Map<String, Object> getContents() {
		return contents;
	}

	public Map<String, Object> getButtons() {
		return buttons;
	}

	public Map<String, Object> getIcons() {
		return icons;
	}

	public Map<String, Object> getIndicator() {
		return indicator;
	}
}
