/*
 * The ride_info answer for a running ride: the bird's name, speed, battery level and device status
 * as strings. ride_meta holds the recorded LocData points, which RideActivityTest sees drawn as
 * one route line of three points after two new positions.
 */
package com.cymetra.rideabird.Response;

import java.util.List;

public class RideInfo {
    private String status;
    private String device_name;
    private String speed;
    private String battery_level;
    private String device_status;
    private List<LocData> ride_meta;

    public String getStatus() {
        return status;
    }

    public String getDevice_name() {
        return device_name;
    }

    public String getSpeed() {
        return speed;
    }

    public String getBattery_level() {
        return battery_level;
    }

    public String getDevice_status() {
        return device_status;
    }

    public List<LocData> getRide_meta() {
        return ride_meta;
    }
}
