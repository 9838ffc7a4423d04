/*
 * Describes one subscription SKU: its identifier, a duration type string and a live flag.
 */
package com.drasario.models;

public class SubscriptionSKUModel {
	private String sku;
	private String durationType;
	/**
	 * Boxed, so null means the value has not been set.
	 */
	private Boolean isLive;

	public String getDurationType() {
		return durationType;
	}

	public void setDurationType(String durationType) {
		this.durationType = durationType;
	}

	public Boolean getIsLive() {
		return this.isLive;
	}

	public void setIsLive(Boolean value) {
		this.isLive = value;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}
}
