/*
 * Keeps listeners in the order they were added and calls each one with the given model when a
 * subclass notifies.
 */
package com.drasario.models;

import java.util.ArrayList;

public class SimpleObservable<T> implements EasyObservable<T> {
	final private ArrayList<OnChangeListener<T>> listeners = new ArrayList<OnChangeListener<T>>();

	public void addListener(OnChangeListener<T> listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeListener(OnChangeListener<T> listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	protected void notifyObservers(T context) {
		synchronized (listeners) {
			// Runs while holding the list's lock, so a listener that adds or removes listeners
			// inside onChange breaks this iteration.
			for (OnChangeListener<T> listener : listeners) {
				listener.onChange(context);
			}
		}
	}
}
