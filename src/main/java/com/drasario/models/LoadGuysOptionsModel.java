/*
 * Groups three public, mutable load settings with no behavior or validation.
 */
package com.drasario.models;

public class LoadGuysOptionsModel {
	public int loadType;
	public boolean loadMore;
	public int gridType;
}
