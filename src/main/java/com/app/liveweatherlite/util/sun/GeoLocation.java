package com.app.liveweatherlite.util.sun;

import java.io.Serializable;

/**
 * A named place. The name may be null for a bare position.
 */
public class GeoLocation implements Serializable {

    private String name;
    private double latitude;
    private double longitude;

    public GeoLocation(String name, double latitude, double longitude) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
