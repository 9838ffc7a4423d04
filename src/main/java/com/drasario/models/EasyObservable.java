package com.drasario.models;

/**
 * Listener registration for models whose changes are reported as T.
 */
public interface EasyObservable<T> {

  // Adds a listener to this observable.
  public void addListener(OnChangeListener<T> listener);

  // Removes a listener from this observable.
  public void removeListener(OnChangeListener<T> listener);
  
}
