package com.cymetra.rideabird.Response;

/**
 * Answer to unlock_device and lock_device; the callers read its fields directly.
 */
public class SmsStartRide {
    public String status;
    public String message;
}
