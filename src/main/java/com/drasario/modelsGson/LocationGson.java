/*
 * Immutable latitude and longitude pair; the no-argument constructor uses -1 for both, and the
 * constructor takes latitude first.
 */
package com.drasario.modelsGson;

public class LocationGson {
    private final double Longitude;
    private final double Latitude;

    public LocationGson() {
        this(-1, -1);
    }

    public LocationGson(double latitude, double longitude) {
        this.Latitude = latitude;
        this.Longitude = longitude;
    }
}
