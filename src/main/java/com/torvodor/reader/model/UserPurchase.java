/*
 * Mutable record of one purchase. It holds the order id, the buyer (user id, username, device id),
 * source, sku, purchase date, an int state, payload, token and auto-renew flag. It also holds the
 * Product it refers to and that product's start and expiry dates. The accessors only store and
 * return values, with no checks or conversions.
 */
package com.torvodor.reader.model;

public class UserPurchase {

	private String orderId;
	private Long userId;
	private String username;
	private String deviceId;
	private String source;
	private String sku;
	/**
	 * Boxed, so null marks a date that was never set. This class does not fix its unit.
	 */
	private Long purchaseDate;
	/**
	 * Primitive int, so a state never set reads 0 and cannot be told apart from an explicit state
	 * of 0.
	 */
	private int purchaseState;
	private String developerPayload;
	private String purchaseToken;
	/**
	 * Reads false unless set, so an absent value and an explicit false look the same.
	 */
	private boolean autoRenewing;
	private Product product;
	private Long productStartDate;
	private Long productExpireDate;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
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

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public Long getPurchaseDate() {
		return purchaseDate;
	}

	public void setPurchaseDate(Long purchaseDate) {
		this.purchaseDate = purchaseDate;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	public void setPurchaseState(int purchaseState) {
		this.purchaseState = purchaseState;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public void setDeveloperPayload(String developerPayload) {
		this.developerPayload = developerPayload;
	}

	public void setPurchaseToken(String purchaseToken) {
		this.purchaseToken = purchaseToken;
	}

	public boolean isAutoRenewing() {
		return autoRenewing;
	}

	public void setAutoRenewing(boolean autoRenewing) {
		this.autoRenewing = autoRenewing;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public Long getProductStartDate() {
		return productStartDate;
	}

	public Long getProductExpireDate() {
		return productExpireDate;
	}
}
