/*
 * Holds one category (id, code, name and an image address) together with a selection flag. The
 * class can be written with Java serialization.
 */
package com.torvodor.reader.model;

import java.io.Serializable;

public class Category implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String code;
	private String name;
	private String imageResourceUrl;
	/**
	 * Has a setter but no getter here. Unlike Folder's flag, it is not transient, so it is written
	 * with the object.
	 */
	private boolean selected;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImageResourceUrl() {
		return imageResourceUrl;
	}

	public void setImageResourceUrl(String imageResourceUrl) {
		this.imageResourceUrl = imageResourceUrl;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
