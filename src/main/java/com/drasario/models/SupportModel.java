/*
 * An observable holding one support tweet id, which defaults to 0.
 */
package com.drasario.models;

public class SupportModel extends SimpleObservable<SupportModel> {
	private long supportTweetId;

	public SupportModel() {
		super();
	}

	public long getSupportTweetId() {
		return this.supportTweetId;
	}

	/**
	 * Does not notify listeners.
	 */
	public void setSupportTweetId(long value) {
		this.supportTweetId = value;
	}

}
