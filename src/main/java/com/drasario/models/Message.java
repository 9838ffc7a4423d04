/*
 * A mutable record of one chat message: sender and receiver ids, text with its untranslated form
 * and language, send time, photo filename, read and online flags, and a delivery status. consume
 * overwrites every field with another message's values, so one instance can be updated in place
 * while everything holding it keeps the same reference.
 */
package com.drasario.models;

import java.util.Date;

public class Message {
	/**
	 * Values for status. setStatus does not check them, and a new Message starts at 0, which is
	 * STATUS_SENDING.
	 */
	public final static int STATUS_SENDING = 0;
	public final static int STATUS_FAILED = 1;
	public final static int STATUS_SENT = 2;

	private int localUid;
	private int uid;
	private int boyFromId;
	private int boyToId;
	private String type;
	private boolean isRead;
	private String username;
	private String value;
	/**
	 * Kept beside value. Nothing here keeps value, valueUntranslated and isTranslated consistent
	 * with each other.
	 */
	private String valueUntranslated;
	private Date dtSent;
	private String photoFilename;
	private int status;
	/**
	 * Boxed, so null is a third state besides true and false, and null is the default.
	 */
	private Boolean isOnline;
	private String language;
	private boolean isTranslated;

	public int getLocalUid() {
		return this.localUid;
	}

	public void setLocalUid(int localUid) {
		this.localUid = localUid;
	}

	public int getUid() {
		return this.uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getBoyFromId() {
		return this.boyFromId;
	}

	public void setBoyFromId(int id) {
		this.boyFromId = id;
	}

	public int getBoyToId() {
		return this.boyToId;
	}

	public void setBoyToId(int id) {
		this.boyToId = id;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUsername() {
		return this.username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValueUntranslated() {
		return this.valueUntranslated;
	}

	public void setValueUntranslated(String value) {
		this.valueUntranslated = value;
	}

	public Date getDtSent() {
		return this.dtSent;
	}

	public void setDtSent(Date dtSent) {
		this.dtSent = dtSent;
	}

	public boolean getIsRead() {
		return this.isRead;
	}

	public void setIsRead(boolean value) {
		this.isRead = value;
	}

	public boolean getIsTranslated() {
		return this.isTranslated;
	}

	public void setIsTranslated(boolean value) {
		this.isTranslated = value;
	}

	public String getLanguage() {
		return this.language;
	}

	public void setLanguage(String value) {
		this.language = value;
	}

	public String getPhotoFilename() {
		return this.photoFilename;
	}

	public void setPhotoFilename(String photoFilename) {
		this.photoFilename = photoFilename;
	}

	public int getStatus() {
		return this.status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Boolean getIsOnline() {
		return this.isOnline;
	}

	public void setIsOnline(Boolean value) {
		this.isOnline = value;
	}

	/**
	 * Copies all fifteen fields from source while holding this message's lock, so two consume
	 * calls on the same target do not interleave. The setters are not synchronized, and source is
	 * read without taking its lock. Object fields such as dtSent are shared by reference, not
	 * cloned.
	 */
	public synchronized void consume(Message source) {
		this.boyFromId = source.getBoyFromId();
		this.boyToId = source.getBoyToId();
		this.dtSent = source.getDtSent();
		this.isRead = source.getIsRead();
		this.localUid = source.getLocalUid();
		this.photoFilename = source.getPhotoFilename();
		this.type = source.getType();
		this.uid = source.getUid();
		this.value = source.getValue();
		this.username = source.getUsername();
		this.isOnline = source.getIsOnline();
		this.status = source.getStatus();
		this.language = source.getLanguage();
		this.isTranslated = source.getIsTranslated();
		this.valueUntranslated = source.getValueUntranslated();
	}
}
