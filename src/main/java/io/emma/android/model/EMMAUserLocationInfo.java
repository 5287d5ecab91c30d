/*
 * Holds a user's position as an Android Location plus city, country and state strings, each read
 * and written through a plain getter and setter pair with no validation.
 */
package io.emma.android.model;

import android.location.Location;

public class EMMAUserLocationInfo {

    /**
     * Kept as the reference passed to setLocation, so caller and holder share one Location
     * instance.
     */
    private Location location;
    private String city;
    private String country;
    private String state;

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
