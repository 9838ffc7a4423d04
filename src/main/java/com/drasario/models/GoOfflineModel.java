/*
 * Declares no members of its own; all behaviour comes from SimpleObservable.
 */
package com.drasario.models;

public class GoOfflineModel extends SimpleObservable {
}
