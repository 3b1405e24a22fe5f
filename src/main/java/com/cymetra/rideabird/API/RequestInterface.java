/*
 * Declares the HTTP calls the app makes to its backend, using Retrofit: each method describes one
 * GET request whose arguments become query-string parameters. All but one of these requests go to
 * /api/actions.php, and the server chooses the operation from the "action" parameter, which every
 * method takes as its first argument. Because the paths begin with "/", Retrofit resolves them
 * from the root of the base URL's host. Each returned Call does nothing until it is executed or
 * enqueued, and a Call can be run only once.
 */
package com.cymetra.rideabird.API;

import com.cymetra.rideabird.Response.Login;
import com.cymetra.rideabird.Response.Logout;
import com.cymetra.rideabird.Response.PaymentSuccess;
import com.cymetra.rideabird.Response.RegenerateOtp;
import com.cymetra.rideabird.Response.Register;
import com.cymetra.rideabird.Response.RideHistory;
import com.cymetra.rideabird.Response.RideInfo;
import com.cymetra.rideabird.Response.SmsStartRide;
import com.cymetra.rideabird.Response.StartRide;
import com.cymetra.rideabird.Response.StopRide;
import com.cymetra.rideabird.Response.UserStatus;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface RequestInterface {
    /**
     * Logs in with a phone number and the one-time code that goes with it.
     */
    @GET("/api/actions.php")
    Call<Login> LOGIN_CALL(
            @Query("action") String action,
            @Query("phone") String phone,
            @Query("otp") String otp
    );
    /**
     * Sends the phone together with the "key" value, the same pairing that most of the calls below
     * also need.
     */
    @GET("/api/actions.php")
    Call<Logout> LOGOUT_CALL(
            @Query("action") String action,
            @Query("phone") String phone,
            @Query("key") String key
    );


    @GET("/api/actions.php")
    Call<Register> REGISTER_CALL(
            @Query("action") String action,
            @Query("phone") String phone,
            @Query("email") String email
    );



    /**
     * Needs only the phone, so it can run before any key is held.
     */
    @GET("/api/actions.php")
    Call<RegenerateOtp> REGENERATE_OTP(
            @Query("action") String action,
            @Query("phone") String phone
    );
    /**
     * The only request that goes to /api/wallet.php rather than /api/actions.php.
     */
    @GET("/api/wallet.php")
    Call<RideHistory> RIDE_HISTORY_CALL(
            @Query("action") String action,
            @Query("phone") String phone,
            @Query("key") String key
    );


    /**
     * Every value, the coordinates included, is passed as a String, so callers must format the
     * numbers themselves.
     */
    @GET("/api/actions.php")
    Call<StartRide> START_RIDE_CALL(
            @Query("action") String action,
            @Query("phone") String phone,
            @Query("key") String key,
            @Query("device_address") String device_address,
            @Query("lang") String lang,
            @Query("lat") String lat
    );

    /**
     * Names the ride to end by ride_id and reports the coordinates where it ends.
     */
    @GET("/api/actions.php")
    Call<StopRide> STOP_RIDE_CALL(
            @Query("action") String action,
            @Query("phone") String phone,
            @Query("key") String key,
            @Query("lang") String lang,
            @Query("lat") String lat,
            @Query("ride_id") String ride_id
    );
    @GET("/api/actions.php")
    Call<UserStatus> USER_STATUS(
            @Query("action") String action,
            @Query("phone") String phone,
            @Query("key") String key
    );


    /**
     * Looks up a single ride by ride_id for this phone and key.
     */
    @GET("/api/actions.php")
    Call<RideInfo> RIDE_INFO(
            @Query("action") String action,
            @Query("phone") String phone,
            @Query("key") String key,
            @Query("ride_id") String ride_id
    );

    /**
     * The amount and transaction id go to the server as plain strings, exactly as given.
     */
    @GET("/api/actions.php")
    Call<PaymentSuccess> PAYMENT_SUCCESS_CALL(
            @Query("action") String action,
            @Query("phone") String phone,
            @Query("key") String key,
            @Query("payment_by") String payment_by,
            @Query("txnid") String txnid,
            @Query("amount") String amount
    );

    /**
     * Names the device by the same device_address parameter that START_RIDE_CALL uses.
     */
    @GET("/api/actions.php")
    Call<SmsStartRide> SEND_SMS(
            @Query("action") String action,
            @Query("phone") String phone,
            @Query("key") String key,
            @Query("device_address") String device_address
    );


}
