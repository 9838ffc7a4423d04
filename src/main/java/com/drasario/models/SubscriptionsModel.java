/*
 * An observable with no state, holding only a listener list.
 */
package com.drasario.models;

public class SubscriptionsModel extends SimpleObservable<SubscriptionsModel> {

	public SubscriptionsModel() {
		super();
	}
}
