/*
 * A callback that receives the changed model when an observable notifies.
 */
package com.drasario.models;

public interface OnChangeListener<T> {
	void onChange(T model);
}
