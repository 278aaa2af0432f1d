/*
 * Holds one store product with its price. Next to the fields it keeps a lazily created map of
 * client-side attributes. That map stays null until the first setAttribute call and goes back to
 * null on removeAttributes.
 */
package com.torvodor.reader.model;

import java.util.HashMap;
import java.util.Map;

public class Product {

	private String sku;
	private String type;
	private String title;
	private String description;
	private String priceText;
	private String priceCurrencyCode;
	/**
	 * Primitive, so it is 0 until set; priceText is kept apart and is not derived from it.
	 */
	private long priceAmountMicros;

	/**
	 * Client-side values (purchaseState, productStartDate, productExpireDate), never sent.
	 */
	private transient Map<String, Object> attributes;

	public Object getAttribute(String key) {
		// Returns null both when no attribute was ever set and when the key is absent, so a stored
		// null value cannot be told apart.
		return attributes == null ? null : attributes.get(key);
	}

	public void setAttribute(String key, Object value) {
		if (attributes == null) {
			// The map is made only on first write, so products with no attributes carry none.
			attributes = new HashMap<String, Object>();
		}
		attributes.put(key, value);
	}

	public void removeAttributes() {
		// Drops every attribute at once; the next setAttribute starts a new, empty map.
		attributes = null;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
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

	public String getPriceText() {
		return priceText;
	}

	public void setPriceText(String priceText) {
		this.priceText = priceText;
	}

	public String getPriceCurrencyCode() {
		return priceCurrencyCode;
	}

	public void setPriceCurrencyCode(String priceCurrencyCode) {
		this.priceCurrencyCode = priceCurrencyCode;
	}

	public long getPriceAmountMicros() {
		return priceAmountMicros;
	}

	public void setPriceAmountMicros(long priceAmountMicros) {
		this.priceAmountMicros = priceAmountMicros;
	}
}
