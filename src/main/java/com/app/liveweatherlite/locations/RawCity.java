package com.app.liveweatherlite.locations;

/**
 * A city found by the weather service's search.
 */
public class RawCity {
    public String name;
    public String country;
}
