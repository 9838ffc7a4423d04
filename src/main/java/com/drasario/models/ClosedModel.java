/*
 * Plain holder for a closed-state message: title, body text, button list, a cancel button title
 * and a repeat delay in hours. Unlike the other models here, its setters only assign and never
 * notify observers.
 */
package com.drasario.models;

import java.util.ArrayList;

public class ClosedModel extends SimpleObservable {
	public ClosedModel() {}
	
	private String cancelButtonTitle;
	public String getCancelButtonTitle() {
		return cancelButtonTitle;
	}
	public void setCancelButtonTitle(String cancelButtonTitle) {
		this.cancelButtonTitle = cancelButtonTitle;
	}

	private int cancelButtonDelayBeforeRepeatHours;
	public int getCancelButtonDelayBeforeRepeatHours() {
		return cancelButtonDelayBeforeRepeatHours;
	}
	public void setCancelButtonDelayBeforeRepeatHours(int cancelButtonDelayBeforeRepeatHours) {
		this.cancelButtonDelayBeforeRepeatHours = cancelButtonDelayBeforeRepeatHours;
	}
	
	private String titleText;
	public String getTitleText() {
		return titleText;
	}
	public void setTitleText(String titleText) {
		this.titleText = titleText;
	}

	private String message;
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	
	/**
	 * Stays null until setButtons is called, and getButtons returns the stored list itself, so
	 * callers must check for null.
	 */
	private ArrayList<ClosedButtonModel> buttons;
	public ArrayList<ClosedButtonModel> getButtons() {
		return buttons;
	}
	public void setButtons(ArrayList<ClosedButtonModel> buttons) {
		this.buttons = buttons;
	}
}
