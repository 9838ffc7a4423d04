/*
 * An observable with no fields of its own, only SimpleObservable's listeners.
 */
package com.drasario.models;

public class LockedModel extends SimpleObservable<LockedModel> {

	public LockedModel() {
		super();
	}
}
