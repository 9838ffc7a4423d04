/*
 * Pairs a promotional text with a list of subscription SKUs.
 */
package com.drasario.models;

import java.util.ArrayList;

public class SubscriptionSKUsModel {
	private String promoText;
	/**
	 * Null until set. The setter keeps the caller's list itself, so later changes to that list
	 * show up here.
	 */
	private ArrayList<SubscriptionSKUModel> subscriptionSKUs;

	public String getPromoText() {
		return promoText;
	}

	public void setPromoText(String promoText) {
		this.promoText = promoText;
	}

	public ArrayList<SubscriptionSKUModel> getSubscriptionSKUs() {
		return this.subscriptionSKUs;
	}

	public void setSubscriptionSKUs(ArrayList<SubscriptionSKUModel> value) {
		this.subscriptionSKUs = value;
	}

}
