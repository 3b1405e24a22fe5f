/*
 * Gson fills these fields from the server's JSON keys of the same names, so renaming a field drops
 * its value. The id and user fields have setters but no getters here. RideActivityTest reads
 * getDevice_address from the items of the bird list's adapter.
 */
package com.cymetra.rideabird.Response;

/**
 * A device from the device_address list, filled field by field from its JSON.
 */
public class GetLocation {
    private String device_id;
    private String device_address;
    /**
     * The coordinates stay strings as received, so any caller parses them before using them as
     * numbers.
     */
    private String lang;
    private String lat;
    private String user_id;
    private String speed;
    private String battery_level;

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getDevice_address() {
        return device_address;
    }

    public void setDevice_address(String device_address) {
        this.device_address = device_address;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getBattery_level() {
        return battery_level;
    }

    public void setBattery_level(String battery_level) {
        this.battery_level = battery_level;
    }
}
