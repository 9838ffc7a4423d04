/*
 * Holds the travel search results, starting as an empty list, and notifies observers when
 * setLocations replaces them. Edits to the returned list notify no one.
 */
package com.drasario.models;

import android.location.Location;

import java.util.ArrayList;

/**
 * Places found by a travel search; each Location carries its "description" in its extras.
 */
public class TravelModel extends SimpleObservable<TravelModel> {
    private ArrayList<Location> locations = new ArrayList<Location>();

    public ArrayList<Location> getLocations() {
        return locations;
    }

    public void setLocations(ArrayList<Location> locations) {
        this.locations = locations;
        notifyObservers(this);
    }
}
