/*
 * Adds no state to SimpleObservable and only carries its listener list.
 */
package com.drasario.models;

public class MainModel extends SimpleObservable<MainModel> {
	public MainModel() {
		super();
	}
}
