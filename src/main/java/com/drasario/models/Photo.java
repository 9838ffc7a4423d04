/*
 * A serializable record of one photo: its filename, its number and four flags. The setters store
 * values without any checks.
 */
package com.drasario.models;

import java.io.Serializable;

public class Photo implements Serializable {
	private String filename;
	private int photoNumber;
	private boolean isRemote;
	private boolean isDirty;
	private boolean isLocked;
	private boolean isPrivate;

	/**
	 * Leaves filename null, the number 0 and all flags false.
	 */
	public Photo() {
	}

	/**
	 * Sets only the filename; the number stays 0 and every flag stays false.
	 */
	public Photo(String filename) {
		this.filename = filename;
	}

	/**
	 * Sets every field. The four booleans are positional, so passing them in the wrong order still
	 * compiles.
	 */
	public Photo(String filename, int photoNumber, boolean isRemote,
			boolean isDirty, boolean isLocked, boolean isPrivate) {
		this.filename = filename;
		this.photoNumber = photoNumber;
		this.isRemote = isRemote;
		this.isDirty = isDirty;
		this.isLocked = isLocked;
		this.isPrivate = isPrivate;
	}

	public String getFilename() {
		return this.filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public int getPhotoNumber() {
		return this.photoNumber;
	}

	public void setPhotoNumber(int photoNumber) {
		this.photoNumber = photoNumber;
	}

	public boolean getIsRemote() {
		return this.isRemote;
	}

	public void setIsRemote(boolean isRemote) {
		this.isRemote = isRemote;
	}

	public boolean getIsDirty() {
		return this.isDirty;
	}

	public void setIsDirty(boolean isDirty) {
		this.isDirty = isDirty;
	}

	public boolean getIsLocked() {
		return this.isLocked;
	}

	public void setIsLocked(boolean isLocked) {
		this.isLocked = isLocked;
	}

	public boolean getIsPrivate() {
		return this.isPrivate;
	}

	public void setIsPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}
}
