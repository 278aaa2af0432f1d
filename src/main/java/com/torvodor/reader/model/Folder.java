/*
 * Holds one folder of a possible tree, with its depth and its parent's id, plus its owner. The
 * selection flag is transient and exists only in memory. toString returns the name so that list
 * widgets show it directly.
 */
package com.torvodor.reader.model;

import java.io.Serializable;

public class Folder implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;
	private int depth;
	private String predefinedType;
	/**
	 * Has a setter but no getter here, and is 0 until set.
	 */
	private int groupId;
	/**
	 * Has a getter but no setter, so it is filled only field by field; it may be null.
	 */
	private Long parentId;
	private Long userId;
	private String username;
	/**
	 * Transient: Java serialization skips it, so a deserialized folder is never selected.
	 */
	private transient boolean selected;

	/**
	 * A Spinner shows folders through this.
	 */
	@Override
	public String toString() {
		// Returns null when the name was never set.
		return name;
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

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public String getPredefinedType() {
		return predefinedType;
	}

	public void setPredefinedType(String predefinedType) {
		this.predefinedType = predefinedType;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public Long getParentId() {
		return parentId;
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

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
