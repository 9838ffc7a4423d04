/*
 * Declares the calls a controller offers: dispose, and handleMessage with or without a data
 * object.
 */
package com.drasario.controllers;

public interface ControllerState {
	void dispose();
	boolean handleMessage(int what, Object data);
	boolean handleMessage(int what);
}
