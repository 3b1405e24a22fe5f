/*
 * Login answer: MainActivity signs in only when status equals "success", ignoring case, and then
 * stores key.
 */
package com.cymetra.rideabird.Response;

public class Login {
    private String status;
    private String message;
    private String key;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getKey() {
        return key;
    }
}
