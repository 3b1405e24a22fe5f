/*
 * Shows a map screen from which the user starts, follows, locks, unlocks and stops a ride on a
 * device, talking to the server through Retrofit, Volley and polled RxJava sequences. Shared
 * preferences carry the state between steps: phone and key go with each server call,
 * device_address names the chosen device, and ride_id is "0" while no ride is active. With no
 * ride, location fixes reload the device list and its markers. The start button sends
 * unlock_device, then startRide polls start_ride until a ride id is stored, and getRideInfo then
 * polls every 5 seconds to draw the route, speed, battery and lock icon. The stop button checks
 * the user status, sends lock_device, then stopRide polls stop_ride until ride_id returns to "0",
 * while flags such as buttonPressed, isApi and the two success flags keep the overlapping
 * callbacks from acting twice.
 */
package com.cymetra.rideabird;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.cymetra.rideabird.API.RequestInterface;
import com.cymetra.rideabird.Adapter.DeviceRideListAdapter;
import com.cymetra.rideabird.Response.GetLocation;
import com.cymetra.rideabird.Response.LocData;
import com.cymetra.rideabird.Response.Ride;
import com.cymetra.rideabird.Response.RideInfo;
import com.cymetra.rideabird.Response.SmsStartRide;
import com.cymetra.rideabird.Response.StartRide;
import com.cymetra.rideabird.Response.StopRide;
import com.cymetra.rideabird.Response.UserStatus;
import com.cymetra.rideabird.Utils.Constant;
import com.cymetra.rideabird.Utils.NonScrollListView;
import com.tapadoo.alerter.Alerter;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements LocationListener so that the LocationManager updates requested in onConnected land in
 * onLocationChanged, and the GoogleApiClient callbacks so that onConnected runs once a client
 * built by buildGoogleApiClient connects. Its own onMapReady is empty; the map arrives through the
 * anonymous callbacks registered in onCreate.
 */
public class RideActivity extends AppCompatActivity implements LocationListener, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    TextView txt_meter, txt_time, txt_battery, deviceName, tvTime;
    Button btn_stop, btn_start;
    NonScrollListView device_listitem;
    LocationManager locationManager;
    ScrollView scroll;

    /**
     * Last fused position from onConnected, kept as numbers so it can be passed to
     * GetDeviceLocation.
     */
    double qlattitude;
    double qlongitude;

    boolean isGPSEnabled;
    boolean isCalling;

    /**
     * Text forms of the last fused position from onConnected, sent with each start_ride and
     * stop_ride call; they stay null until onConnected finds a location.
     */
    String lattitude;
    String longitude;

    MapView mMapView;
    private GoogleMap googleMap;
    /**
     * Holds the device most recently parsed in GetDeviceLocation; each parsed device is also added
     * to deviceList.
     */
    GetLocation getLocation;
    String mprovider;
    /**
     * Last known location from the best provider at creation; onConnected copies it into
     * mLastLocation and may be null when the provider has no fix yet.
     */
    Location location;

    Marker mCurrLocationMarker;
    GoogleApiClient mGoogleApiClient;
    LocationRequest mLocationRequest;
    Location mLastLocation;
    /**
     * Holds only the most recently added position or device marker, from onConnected,
     * onLocationChanged or GetDeviceLocation; the ride info handlers remove that one marker before
     * redrawing the route.
     */
    Marker currLocationMarker;
    /**
     * Set by onLocationChanged and by each device in GetDeviceLocation, so it ends up holding
     * whichever of those ran last.
     */
    LatLng latLng;

    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    /**
     * Name of the private preferences file that holds phone, key, email, ride_id and
     * device_address for this screen.
     */
    String PRENAME_KEY = "mypreference";
    String phone = "", key, email;

    /**
     * Refilled from scratch by each GetDeviceLocation answer; the list view's item positions index
     * straight into it, so the adapter must be built from this same list.
     */
    List<GetLocation> deviceList = new ArrayList<GetLocation>();
    /**
     * Lets timerTask start the one second clock only once per activity instance, however many ride
     * info answers arrive.
     */
    private boolean isTimer = false;
    /**
     * created_at of the first route point, read by rnd with the pattern yyyy-MM-dd HH:mm:ss; while
     * it is still empty the parse in rnd throws and the clock text is left unchanged.
     */
    private String start_time = "";
    /**
     * Set by the first start_ride answer with a usable ride id so later answers in the same
     * polling run are ignored; the end of the run resets it.
     */
    private boolean isStartRideSuccess = false;
    /**
     * Set by the first stop_ride success so later answers in the same polling run do not reset the
     * ride or open another dialog; the end of the run resets it.
     */
    private boolean isStopRideSuccess = false;
    RelativeLayout rlHowToRide;
    /**
     * Mirrors the device_status from ride info: true for "0", false for "1". When true, a tap on
     * the lock button calls lockRideButtonClick, which sends unlock_device; when false it calls
     * unlockButtonClick, which sends lock_device.
     */
    boolean isRideLock = false;
    boolean buttonPressed = false;
    /**
     * Becomes true when a ride info answer is applied, which tells the 30 second fallback in
     * onLockOrUnloackButtonClicked that it has nothing to do.
     */
    boolean isApi = false;
    private TextView tvStatus;
    RequestQueue queue;
    private MaterialProgressBar materialProgressBar;
    private LinearLayout mainLinearLayout;
    private ImageButton ivButtonLockUnlock;
    /**
     * Makes the Start Point marker appear once per activity, even though every ride info answer
     * walks the route from its first point.
     */
    private boolean start_point;
    /**
     * The route line currently on the map; each ride info answer removes it before adding the new
     * one so lines do not stack.
     */
    private Polyline polyline;
    /**
     * Created with the activity on the main thread, so the clock runnable rnd runs there and can
     * touch views; onDestroy removes rnd from it.
     */
    private Handler hnd = new Handler();
    /**
     * Kept as fields so they can be reattached after the buttons' listeners are cleared while a
     * start or stop request runs.
     */
    private View.OnClickListener onClickListenerStart;
    private View.OnClickListener onClickListenerStop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride);
        mainLinearLayout = findViewById(R.id.layout_main);
        materialProgressBar = findViewById(R.id.progress_bar_material);
        tvStatus = findViewById(R.id.tv_load_status);
        ivButtonLockUnlock = findViewById(R.id.ivButtonLockUnlock);
        ivButtonLockUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLockOrUnloackButtonClicked(v);
            }
        });
        // Reads the credentials and email once at creation; later changes to the file during this
        // screen's life are not picked up for phone and key.
        preferences = getSharedPreferences(PRENAME_KEY, Context.MODE_PRIVATE);
        editor = preferences.edit();
        phone = "" + preferences.getString("phone", "");
        key = "" + preferences.getString("key", "");
        email = "" + preferences.getString("email", "");

        queue = Volley.newRequestQueue(this);
        txt_meter = (TextView) findViewById(R.id.txt_meter);
        tvTime = (TextView) findViewById(R.id.tvTime);
        txt_battery = (TextView) findViewById(R.id.txt_battery);
        deviceName = (TextView) findViewById(R.id.deviceName);
        mMapView = (MapView) findViewById(R.id.map);
        btn_stop = (Button) findViewById(R.id.btn_stop);
        btn_start = (Button) findViewById(R.id.btn_start);
        rlHowToRide = (RelativeLayout) findViewById(R.id.rlHowToRide);
        device_listitem = (NonScrollListView) findViewById(R.id.device_listitem);
        // The bird picked here is the one that unlock_device, start_ride and lock_device send.
        device_listitem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editor.putString("device_address", deviceList.get(position).getDevice_address());
                editor.commit();
            }
        });
        // A stored ride_id other than "0" means a ride is still active, so the stop button is
        // shown in place of the start button.
        String ride_status = preferences.getString("ride_id", "0");
        if(ride_status.equalsIgnoreCase("0")){
            btn_start.setVisibility(View.VISIBLE);
            btn_stop.setVisibility(View.GONE);
        }else {
            btn_start.setVisibility(View.GONE);
            btn_stop.setVisibility(View.VISIBLE);
        }
        // The view with id txt_speed is bound to txt_time; rnd writes the elapsed ride time into
        // it, while speed goes to tvTime.
        txt_time = (TextView) findViewById(R.id.txt_speed);
        onClickListenerStart = new View.OnClickListener() {
            @Override
            public void onClick(
                    View v) {
                sendSmsToStartRide();
                // Removing the listener blocks repeated taps from sending more unlock requests;
                // sendSmsToStartRide's failure path or the end of startRide's polling puts it
                // back.
                btn_start.setOnClickListener(null);
            }
        };

        btn_start.setOnClickListener(onClickListenerStart);

        onClickListenerStop = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stopping always goes through check_user_status first, which may finish the ride
                // locally without any stop_ride call.
                getUserStatus();

            }
        };

        btn_stop.setOnClickListener(onClickListenerStop);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Read once here; it only decides whether the second map callback below is registered.
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // The client connects before the map may be ready; onConnected puts its map drawing inside
        // a try block, and the map callbacks below build and connect a fresh client again once
        // googleMap is set.
        buildGoogleApiClient();
        mGoogleApiClient.connect();

        Criteria criteria = new Criteria();

        // With enabledOnly set to false the best matching provider is returned even if it is
        // switched off, so getLastKnownLocation below may return null.
        mprovider = locationManager.getBestProvider(criteria, false);
        location = locationManager.getLastKnownLocation(mprovider);
        // Builds a high accuracy request asking for updates every 2 seconds and at most once per
        // second.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(2000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.getPriority();
        mprovider = locationManager.getBestProvider(criteria, false);
        rlHowToRide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                How_to_ride_dialog();
            }
        });

        // MapView needs the host's lifecycle forwarded; onCreate and onResume are passed here, and
        // onResume, onPause, onDestroy and onLowMemory below pass the rest.
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();

        try {
            MapsInitializer.initialize(this);
        } catch (Exception e) {
            e.printStackTrace();
        }



        // Every drawing method reads googleMap, which stays null until this callback runs. Without
        // either location permission it returns before enabling the my-location layer and before
        // resuming ride info polling for a stored ride.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                googleMap = mMap;

                // For showing a move to my location button
                if (ActivityCompat.checkSelfPermission(RideActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(RideActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                googleMap.setMyLocationEnabled(true);

                // Replaces the client built in onCreate and connects the new one, so onConnected
                // can run again now that googleMap exists and draw the position marker.
                buildGoogleApiClient();
                mGoogleApiClient.connect();
                // For a ride that was already running, polling restarts from here rather than from
                // onCreate because getRideInfo draws on googleMap.
                if(!preferences.getString("ride_id", "0").equalsIgnoreCase("0")) {
                    getRideInfo();
                }

            }
        });


        // When GPS was on at creation a second map callback is registered; it repeats the
        // permission check and reconnect but, unlike the first, does not start ride info.
        if (isGPSEnabled) {
            try {
                MapsInitializer.initialize(this);
            } catch (Exception e) {
                e.printStackTrace();

            }


            mMapView.getMapAsync(new OnMapReadyCallback() {
                @SuppressLint("LongLogTag")
                @Override
                public void onMapReady(GoogleMap mMap) {
                    googleMap = mMap;

                    // For showing a move to my location button
                    if (ActivityCompat.checkSelfPermission(RideActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(RideActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    googleMap.setMyLocationEnabled(true);

                    buildGoogleApiClient();
                    mGoogleApiClient.connect();

                }
            });
        }

    }

    /**
     * Chooses the server call from isRideLock: true leads to lockRideButtonClick, false to
     * unlockButtonClick. isApi is cleared first so the 30 second fallback below can tell whether
     * any ride info answer was applied after this tap.
     */
    public void onLockOrUnloackButtonClicked(View v) {
        // buttonPressed blocks further taps until one of three things clears it: a ride info
        // response, a failed or refused lock or unlock call, or the 30 second fallback. It also
        // pauses the 5 second polling in getRideInfo.
        if (!buttonPressed) {
            buttonPressed = true;
            isApi = false;

            if (isRideLock) {
                lockRideButtonClick();
            } else {

                unlockButtonClick();

            }
            // Refresh the ride state if no ride info arrived within 30 seconds
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Fallback 30 seconds after a lock or unlock tap. If no ride info has been
                    // applied since the tap, the tap guard is cleared, polling restarts and the
                    // icon goes back to the state held in isRideLock.
                    if (!isApi) {
                        isApi = false;
                        buttonPressed = false;
                        getRideInfo();
                        if (isRideLock)
                            ivButtonLockUnlock.setImageResource(R.drawable.padlock_blue);
                        else
                            ivButtonLockUnlock.setImageResource(R.drawable.padunlock_blue);
                    }
                }

            }, 30000);
        }


    }

    /**
     * Asks ride_info for the stored ride_id and applies a success answer to the labels, the lock
     * icon, the route line, the start and end markers, the distance label and the clock. The same
     * handling is copied in getRideInfo1, which is used after a lock or unlock call.
     */
    private void getRideInfo() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constant.RESTROFIT_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RequestInterface request = retrofit.create(RequestInterface.class);

        Call<RideInfo> call = request.RIDE_INFO("ride_info", phone, key, preferences.getString("ride_id","0"));
        call.enqueue(new Callback<RideInfo>() {
            @Override
            public void onResponse(Call<RideInfo> call, Response<RideInfo> response) {
                // A missing body or any status other than success is dropped silently, and no next
                // poll is scheduled for it.
                if (response.body() != null && response.body().getStatus().equalsIgnoreCase("success")) {

                    // Each successful response schedules the next call in 5 seconds. While
                    // buttonPressed is set, the chain stops. A non-success status, an answer with no
                    // body or a failed call also ends it, since none schedules another call.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing() && !buttonPressed)
                                getRideInfo();
                        }
                    },5000);

                    // Failures while filling the labels are swallowed so the route drawing in the
                    // next block still runs.
                    try {
                        deviceName.setVisibility(View.VISIBLE);
                        tvTime.setVisibility(View.VISIBLE);
                        String device_id = response.body().getDevice_name();

                        deviceName.setText(device_id);
                        tvTime.setText("Speed: " + response.body().getSpeed());
                        txt_battery.setText(response.body().getBattery_level() + "% battery");
                        // Reaching this point marks ride info as applied, so the pending 30 second
                        // fallback does nothing, and releases the tap guard set by a lock or
                        // unlock tap.
                        isApi = true;
                        buttonPressed = false;
                        // Any device_status other than "0" or "1" leaves the icon and isRideLock
                        // as they were.
                        if (response.body().getDevice_status().equals("0")) {
                            ivButtonLockUnlock.setVisibility(View.VISIBLE);
                            ivButtonLockUnlock.setImageResource(R.drawable.padlock_blue);
                            isRideLock = true;
                        } else if (response.body().getDevice_status().equals("1")) {
                            ivButtonLockUnlock.setVisibility(View.VISIBLE);
                            ivButtonLockUnlock.setImageResource(R.drawable.padunlock_blue);
                            isRideLock = false;
                        }
                    } catch (Exception e) {
                    }

                    try {

                        // Points with an empty lat or lang are left out of the line but still
                        // count as entries, so if such an entry is first or last, its marker and
                        // its end of the distance use 0, 0.
                        ArrayList<LatLng> latLangs = new ArrayList<>();

                        PolylineOptions options = new PolylineOptions();
                        Location prev = new Location("locationA");
                        Location current = new Location("locationA");
                        double distance = 0;
                        for (int i = 0; i < response.body().getRide_meta().size(); i++) {
                            LocData locData = response.body().getRide_meta().get(i);
                            double lat = 0, lang = 0;
                            LatLng newLatLng = new LatLng(0, 0);
                            if (!locData.getLat().isEmpty() && !locData.getLang().isEmpty()) {
                                lat = Double.parseDouble((locData.getLat()));
                                lang = Double.parseDouble((locData.getLang()));


                                newLatLng = new LatLng(lat, lang);
                                latLangs.add(newLatLng);
                            }

                            // prev is the first entry and current the last, so the distance is the
                            // straight line between them and not the length along the route; for
                            // entries A, B and C only A to C is measured.
                            if (i == 0) {
                                start_time = response.body().getRide_meta().get(i).getCreated_at();
                                prev = new Location("locationA");
                                prev.setLatitude(lat);
                                prev.setLongitude(lang);
                            }
                            if ((i != 0) && (i == response.body().getRide_meta().size() - 1)) {
                                current = new Location("locationA");
                                current.setLatitude(lat);
                                current.setLongitude(lang);
                            }

                            if (i == 0) {
                                if (!start_point) {
                                    start_point = true;

                                    MarkerOptions startMarkerOptions = new MarkerOptions();
                                    startMarkerOptions.position(newLatLng);
                                    startMarkerOptions.title("Start Point");

                                    // The marker icon is the app icon scaled to 100 by 100 pixels.
                                    startMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.mipmap.icon)).getBitmap(), 100, 100, false)));
                                    googleMap.addMarker(startMarkerOptions);
                                }

                            }
                            // The last entry gets the single End Point marker; the old one is
                            // removed first, and the camera follows it at zoom 15 on each poll.
                            if ((i != 0) && (i == response.body().getRide_meta().size() - 1)) {
                                MarkerOptions markerOptions = new MarkerOptions();
                                markerOptions.position(newLatLng);
                                markerOptions.title("End Point");
                                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.mipmap.dove_black)).getBitmap(), 100, 100, false)));

                                if (endMarker != null)
                                    endMarker.remove();
                                endMarker = googleMap.addMarker(markerOptions);

                                CameraPosition cameraPosition = new CameraPosition.Builder()
                                        .target(newLatLng)
                                        .zoom(15)                   // Sets the zoom
                                        .build();                   // Creates a CameraPosition from the builder
                                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                                // zoom to the current location
                            }

                        }
                        // Only the marker held in currLocationMarker is removed; other position or
                        // device markers added earlier stay on the map.
                        if (currLocationMarker != null)
                            currLocationMarker.remove();
                        options.addAll(latLangs);
                        options.width(10);
                        options.color(Color.BLACK);
                        if (options != null) {
                            if (polyline != null)
                                polyline.remove();
                            polyline = googleMap.addPolyline(options);
                        }

                        // The distance label is updated only when at least two entries had
                        // coordinates. DecimalFormat ##.## keeps at most two decimals, so 1234.567
                        // metres shows as 1234.57m and 12.0 shows as 12m.
                        if (latLangs.size() > 1) {
                            try {
                                distance = prev.distanceTo(current);

                                DecimalFormat df = new DecimalFormat("##.##");
                                String distance_in = df.format(distance) + "m";

                                txt_meter.setText(distance_in);
                            } catch (Exception e) {

                            }
                        }


                        // The clock starts on the first success answer and then ticks on its own
                        // every second until onDestroy.
                        if (!isTimer) {
                            isTimer = true;
                            timerTask();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<RideInfo> call, Throwable t) {

            }
        });
    }

    /**
     * Fetches and applies ride_info like getRideInfo but does not start the 5 second chain itself;
     * lockRideButtonClick and unlockButtonClick call it after a successful lock or unlock call.
     */
    private void getRideInfo1() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constant.RESTROFIT_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RequestInterface request = retrofit.create(RequestInterface.class);

        Call<RideInfo> call = request.RIDE_INFO("ride_info", phone, key, preferences.getString("ride_id","0"));
        call.enqueue(new Callback<RideInfo>() {
            @Override
            public void onResponse(Call<RideInfo> call, Response<RideInfo> response) {
                if (response.body() != null && response.body().getStatus().equalsIgnoreCase("success")) {

                    // buttonPressed is read here before the block below clears it. After a
                    // successful lock or unlock call the guard is still set, so getRideInfo runs 3
                    // seconds later and restarts the 5 second chain; if the guard was already
                    // cleared, no further call comes from here.
                    if(buttonPressed){

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing())
                                    getRideInfo();
                            }
                        },3000);
                    }

                    try {
                        deviceName.setVisibility(View.VISIBLE);
                        tvTime.setVisibility(View.VISIBLE);
                        String device_id = response.body().getDevice_name();

                        deviceName.setText(device_id);
                        tvTime.setText("Speed: " + response.body().getSpeed());
                        txt_battery.setText(response.body().getBattery_level() + "% battery");
                        isApi = true;
                        buttonPressed = false;
                        if (response.body().getDevice_status().equals("0")) {
                            ivButtonLockUnlock.setVisibility(View.VISIBLE);
                            ivButtonLockUnlock.setImageResource(R.drawable.padlock_blue);
                            isRideLock = true;
                        } else if (response.body().getDevice_status().equals("1")) {
                            ivButtonLockUnlock.setVisibility(View.VISIBLE);
                            ivButtonLockUnlock.setImageResource(R.drawable.padunlock_blue);
                            isRideLock = false;
                        }
                    } catch (Exception e) {
                    }

                    // Draws the route exactly as getRideInfo does and shares start_point,
                    // endMarker and polyline with it, so a change to either copy needs the same
                    // change in the other.
                    try {

                        ArrayList<LatLng> latLangs = new ArrayList<>();

                        PolylineOptions options = new PolylineOptions();
                        Location prev = new Location("locationA");
                        Location current = new Location("locationA");
                        double distance = 0;
                        for (int i = 0; i < response.body().getRide_meta().size(); i++) {
                            LocData locData = response.body().getRide_meta().get(i);
                            double lat = 0, lang = 0;
                            LatLng newLatLng = new LatLng(0, 0);
                            if (!locData.getLat().isEmpty() && !locData.getLang().isEmpty()) {
                                lat = Double.parseDouble((locData.getLat()));
                                lang = Double.parseDouble((locData.getLang()));


                                newLatLng = new LatLng(lat, lang);
                                latLangs.add(newLatLng);
                            }

                            if (i == 0) {
                                start_time = response.body().getRide_meta().get(i).getCreated_at();
                                prev = new Location("locationA");
                                prev.setLatitude(lat);
                                prev.setLongitude(lang);
                            }
                            if ((i != 0) && (i == response.body().getRide_meta().size() - 1)) {
                                current = new Location("locationA");
                                current.setLatitude(lat);
                                current.setLongitude(lang);
                            }

                            if (i == 0) {
                                if (!start_point) {
                                    start_point = true;

                                    MarkerOptions startMarkerOptions = new MarkerOptions();
                                    startMarkerOptions.position(newLatLng);
                                    startMarkerOptions.title("Start Point");

                                    startMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.mipmap.icon)).getBitmap(), 100, 100, false)));
                                    googleMap.addMarker(startMarkerOptions);
                                }

                            }
                            if ((i != 0) && (i == response.body().getRide_meta().size() - 1)) {
                                MarkerOptions markerOptions = new MarkerOptions();
                                markerOptions.position(newLatLng);
                                markerOptions.title("End Point");
                                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.mipmap.dove_black)).getBitmap(), 100, 100, false)));

                                if (endMarker != null)
                                    endMarker.remove();
                                endMarker = googleMap.addMarker(markerOptions);

                                CameraPosition cameraPosition = new CameraPosition.Builder()
                                        .target(newLatLng)
                                        .zoom(15)                   // Sets the zoom
                                        .build();                   // Creates a CameraPosition from the builder
                                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                                // zoom to the current location
                            }

                        }
                        if (currLocationMarker != null)
                            currLocationMarker.remove();
                        options.addAll(latLangs);
                        options.width(10);
                        options.color(Color.BLACK);
                        if (options != null) {
                            if (polyline != null)
                                polyline.remove();
                            polyline = googleMap.addPolyline(options);
                        }

                        if (latLangs.size() > 1) {
                            try {
                                distance = prev.distanceTo(current);

                                DecimalFormat df = new DecimalFormat("##.##");
                                String distance_in = df.format(distance) + "m";

                                txt_meter.setText(distance_in);
                            } catch (Exception e) {

                            }
                        }


                        if (!isTimer) {
                            isTimer = true;
                            timerTask();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<RideInfo> call, Throwable t) {

            }
        });
    }

    /**
     * The first tick comes one second after this call; rnd then reposts itself.
     */
    private void timerTask() {
        hnd.postDelayed(rnd, 1000);

    }

    /**
     * The End Point marker from the latest ride info answer, shared by getRideInfo and
     * getRideInfo1 so only one exists at a time.
     */
    private Marker endMarker;
    /**
     * Shows the time since start_time as hours, minutes and seconds, refreshed once a second.
     */
    private Runnable rnd = new Runnable() {

        @Override
        public void run() {
            // The next tick is posted before any parsing, so an exception below skips one update
            // but never stops the clock.
            hnd.postDelayed(rnd, 1000);
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                // Formatting the current time and parsing it back runs both dates through the same
                // pattern and local time zone and drops the milliseconds.
                String date_formate = sdf.format(Calendar.getInstance().getTime());
                Date date1 = sdf.parse(date_formate);
                Date date2 = sdf.parse(start_time);
                //milliseconds
                long different = Math.abs(date1.getTime() - date2.getTime());

                long secondsInMilli = 1000;
                long minutesInMilli = secondsInMilli * 60;
                long hoursInMilli = minutesInMilli * 60;

                long elapsedHours = different / hoursInMilli;
                different = different % hoursInMilli;

                long elapsedMinutes = different / minutesInMilli;
                different = different % minutesInMilli;

                long elapsedSeconds = different / secondsInMilli;
                String total_time = String.valueOf(elapsedHours) + ":" + String.valueOf(elapsedMinutes) + ":" + String.valueOf(elapsedSeconds);

                txt_time.setText(total_time);
            } catch (Exception e) {

            }
        }
    };

    /**
     * Each call builds a new client and replaces the field; connection callbacks and failures go
     * to this activity.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * The map used by this screen arrives through the anonymous callbacks in onCreate, not through
     * this method.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

    }

    /**
     * Receives the LocationManager updates requested in onConnected, at most every 2 seconds with
     * no minimum distance. Each update adds a new Current Position marker and moves the camera to
     * zoom 12; while no ride is active it also reloads the device list for the new position.
     * googleMap must already be set when this runs.
     */
    @Override
    public void onLocationChanged(Location location) {
        // The field keeps the position for other methods; the local of the same name below is what
        // the marker and camera use.
        latLng = new LatLng(location.getLatitude(), location.getLongitude());
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        MarkerOptions markers = new MarkerOptions();
        markers.position(latLng);
        markers.title("Current Position");
        markers.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.mipmap.dove_black)).getBitmap(), 100, 100, false)));
        // Adding Marker on the Google Map
        currLocationMarker = googleMap.addMarker(markers);
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)
                .zoom(12)                   // Sets the zoom
                .build();                   // Creates a CameraPosition from the builder
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        if (preferences.getString("ride_id", "0").equalsIgnoreCase("0"))
            GetDeviceLocation(location.getLatitude(), location.getLongitude());
    }


    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Takes the fused provider's last location, stores it in the position fields used by
     * start_ride and stop_ride, draws a marker, and with no active ride loads nearby devices. It
     * then asks the LocationManager for updates every 2000 ms from mprovider, which drive
     * onLocationChanged. Without either location permission it returns before any of this.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        mLastLocation = location;
        if (mCurrLocationMarker != null) {
            mCurrLocationMarker.remove();
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Location mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLocation != null) {
            longitude = "" + mLocation.getLongitude();
            lattitude = "" + mLocation.getLatitude();

            qlongitude = mLocation.getLongitude();
            qlattitude = mLocation.getLatitude();
            // googleMap may still be null when the client connects before the map is ready; the
            // exception is swallowed and the marker is drawn on a later connect.
            try {


                LatLng latLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                markerOptions.title("Current Position");
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.mipmap.dove_black)).getBitmap(), 100, 100, false)));
                currLocationMarker = googleMap.addMarker(markerOptions);
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(latLng)
                        .zoom(12)                   // Sets the zoom
                        .build();                   // Creates a CameraPosition from the builder
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            } catch (Exception e) {
            }

            if (preferences.getString("ride_id", "0").equalsIgnoreCase("0"))
                GetDeviceLocation(qlattitude, qlongitude);
        }
        locationManager.requestLocationUpdates(mprovider, 2000, 0, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    /**
     * Removing rnd stops the clock; the 5 second ride info chain checks isFinishing before each
     * new call.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        try {
            hnd.removeCallbacks(rnd);
        } catch (Exception e) {

        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * Loads the user's devices with a Volley GET and rebuilds deviceList, one marker per device
     * and the list adapter, then fits the camera to all markers with 80 pixels of padding. The
     * lattitude and longitude arguments are only passed on to the adapter. A failed request is
     * ignored and leaves the old list in place.
     */
    public void GetDeviceLocation(double lattitude, double longitude) {

        String url = Constant.URL + "action=device_address&phone=" + phone + "&key=" + key;
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                // The list is cleared before parsing, so the answer fully replaces it.
                deviceList.clear();
                try {
                    LatLngBounds.Builder bc = new LatLngBounds.Builder();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // Errors inside one entry are caught there, so the remaining entries still
                        // load.
                        try {
                            getLocation = new GetLocation();
                            getLocation.setDevice_id("" + jsonObject.getString("device_id"));
                            getLocation.setDevice_address("" + jsonObject.getString("device_address"));
                            getLocation.setLang("" + jsonObject.getString("lang"));
                            getLocation.setLat("" + jsonObject.getString("lat"));
                            getLocation.setUser_id("" + jsonObject.getString("user_id"));
                            getLocation.setSpeed("" + jsonObject.getString("speed"));
                            getLocation.setBattery_level("" + jsonObject.getString("battery_level"));
                            deviceList.add(getLocation);
                            latLng = new LatLng(Double.parseDouble(deviceList.get(i).getLat()), Double.parseDouble(deviceList.get(i).getLang()));


                            MarkerOptions markers = new MarkerOptions();
                            markers.position(latLng);
                            markers.title("" + deviceList.get(i).getDevice_address());
                            markers.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.mipmap.dove_black)).getBitmap(), 100, 100, false)));
                            // Adding Marker on the Google Map
                            currLocationMarker = googleMap.addMarker(markers);

                            bc.include(markers.getPosition());

                        } catch (Exception e) {
                        }

                    }
                    device_listitem.setAdapter(new DeviceRideListAdapter(RideActivity.this, deviceList, lattitude, longitude));

                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bc.build(), 80);
                    googleMap.animateCamera(cu);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        // Waits up to 30 seconds with no retries.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);

    }

    /**
     * Runs when isRideLock is true and sends unlock_device for the stored device_address. The icon
     * is greyed out and disabled while the call runs. A non-fail answer sets isRideLock to false
     * and refreshes through getRideInfo1, while a fail answer, a missing body or a network failure
     * only release the tap guard.
     */
    private void lockRideButtonClick() {
        ivButtonLockUnlock.setImageResource(R.drawable.lock_disable);
        ivButtonLockUnlock.setEnabled(false);
        showProgress(true, "Lock ride...");
        tvStatus.setText("Un Locking ride...");

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constant.RESTROFIT_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RequestInterface request = retrofit.create(RequestInterface.class);

        materialProgressBar.setProgress(5);
        Call<SmsStartRide> call = request.SEND_SMS("unlock_device", phone, key,preferences.getString("device_address", ""));

        call.enqueue(new Callback<SmsStartRide>() {
            @Override
            public void onResponse(Call<SmsStartRide> call, Response<SmsStartRide> response) {

               materialProgressBar.setProgress(10);
               showProgress(false, "");
                ivButtonLockUnlock.setEnabled(true);
                // The server's message is shown either way. Only a non-"fail" status changes
                // isRideLock and refreshes the ride info. A "fail" status releases the tap guard,
                // and an answer with no body is handled as a failed call.
                if (response.body() == null) {
                    onFailure(call, null);
                } else if(response.body().status.equals("fail")){
                    buttonPressed = false;
                    Toast.makeText(RideActivity.this, ""+response.body().message,Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(RideActivity.this, ""+response.body().message, Toast.LENGTH_LONG).show();
                    isRideLock = false;
                    getRideInfo1();


                }
            }

            @Override
            public void onFailure(Call<SmsStartRide> call, Throwable t) {
                showProgress(false, "");
                buttonPressed = false;

            }
        });



    }

    /**
     * Runs when isRideLock is false and sends lock_device for the stored device_address, handling
     * answers as lockRideButtonClick does but setting isRideLock to true on success. After a
     * failure the greyed icon stays until a ride info answer or the 30 second fallback redraws it.
     */
    private void unlockButtonClick() {
        ivButtonLockUnlock.setImageResource(R.drawable.unlock_disable);
        ivButtonLockUnlock.setEnabled(false);
        showProgress(true, "Unlock ride");
        tvStatus.setText("Locking ride...");
        materialProgressBar.setProgress(5);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constant.RESTROFIT_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RequestInterface request = retrofit.create(RequestInterface.class);

        Call<SmsStartRide> call = request.SEND_SMS("lock_device", phone, key,preferences.getString("device_address", ""));
        call.enqueue(new Callback<SmsStartRide>() {
            @Override
            public void onResponse(Call<SmsStartRide> call, Response<SmsStartRide> response) {
                materialProgressBar.setProgress(5);
                showProgress(false,"");
                ivButtonLockUnlock.setEnabled(true);
                if (response.body() == null) {
                    onFailure(call, null);
                } else if(response.body().status.equals("fail")){
                    buttonPressed = false;
                    Toast.makeText(RideActivity.this, ""+response.body().message,Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(RideActivity.this, ""+response.body().message, Toast.LENGTH_LONG).show();
                    isRideLock = true;
                    getRideInfo1();

                }
            }

            @Override
            public void onFailure(Call<SmsStartRide> call, Throwable t) {
                showProgress(false, "");
                buttonPressed = false;
            }
        });




    }

    /**
     * Sends unlock_device for the chosen device, then moves on to startRide on any answer,
     * including one with no body or a fail status. Only a network failure ends the attempt here,
     * restoring the button's look and listener.
     */
    private void sendSmsToStartRide() {
        showProgress(true, "Starting ride...");
        btn_start.setBackgroundResource(R.drawable.blue_corner_white_round);
        tvStatus.setText("Starting ride...");

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constant.RESTROFIT_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RequestInterface request = retrofit.create(RequestInterface.class);

        Call<SmsStartRide> call = request.SEND_SMS("unlock_device", phone, key,preferences.getString("device_address", ""));

        call.enqueue(new Callback<SmsStartRide>() {
            @Override
            public void onResponse(Call<SmsStartRide> call, Response<SmsStartRide> response) {

                isStartRideSuccess = false;

                startRide();
            }

            @Override
            public void onFailure(Call<SmsStartRide> call, Throwable t) {
                showProgress(false, "");
                btn_start.setBackgroundResource(R.drawable.button_ripple);
                btn_start.setOnClickListener(onClickListenerStart);

            }
        });
    }

    /**
     * Polls start_ride up to ten times and stores the first usable ride id. The sequence is not
     * cancelled on success, so all ten calls are sent; isStartRideSuccess only decides which
     * answers count. When the sequence ends without a success, the last rejection message is
     * shown.
     */
    @SuppressLint("CheckResult")
    private void startRide() {

        final String[] msg = new String[1];
        isStartRideSuccess = false;
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constant.RESTROFIT_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RequestInterface request = retrofit.create(RequestInterface.class);

        // intervalRange(1, 10, 1, 3, SECONDS) emits 1 to 10, the first after 1 second and the rest
        // 3 seconds apart, so calls go out at 1, 4, 7 up to 28 seconds; the count also sets the
        // progress bar.
        Observable.intervalRange(1, 10, 1, 3, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribeOn(AndroidSchedulers.mainThread()).
                subscribe(

                        aLong -> {
                            materialProgressBar.setProgress(aLong.intValue());

                            isCalling = true;
                            Call<StartRide> call = request.START_RIDE_CALL("start_ride", phone, key, preferences.getString("device_address", ""), longitude, lattitude);

                            call.enqueue(new Callback<StartRide>() {
                                @Override
                                public void onResponse(Call<StartRide> call, Response<StartRide> response) {

                                    StartRide body = response.body();
                                    isCalling = false;
                                    // Answers that arrive after a ride id has been stored are
                                    // ignored, so ride_id is written and getRideInfo started only
                                    // once per attempt. An answer with no body is ignored too.
                                    if (!isStartRideSuccess && body != null) {
                                        // A ride id counts only if it is non-null, not blank and
                                        // not "0", matching the "0" meaning no ride used across
                                        // this screen.
                                        if (body.getRide_id() != null && body.getRide_id().trim().length() != 0 && !body.getRide_id().equals("0")) {
                                            showProgress(false, "");
                                            isStartRideSuccess = true;
                                            Toast.makeText(RideActivity.this, "Your ride started", Toast.LENGTH_SHORT).show();
                                            editor.putString("ride_id", body.getRide_id());
                                            editor.commit();
                                            btn_start.setVisibility(View.GONE);
                                            btn_stop.setVisibility(View.VISIBLE);
                                            getRideInfo();

                                        } else {
                                            isStartRideSuccess = false;
                                            // Keeps the latest rejection message for the alert
                                            // shown when the polling ends without a success.
                                            msg[0] = body.getMessage();
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<StartRide> call, Throwable t) {
                                    isCalling = false;
                                    isStartRideSuccess = false;
                                }
                            });

                        },
                        throwable -> {
                        },
                        () -> {
                            // After a success the start button is already hidden, so restoring its
                            // look and listener only matters when no ride id arrived.
                            if (!isStartRideSuccess) {
                                Alerter.create(this)
                                        .setText(msg[0])
                                        .setBackgroundColorRes(R.color.colorPrimary)
                                        .enableSwipeToDismiss()
                                        .setDuration(5000)
                                        .show();
                            }
                            isStartRideSuccess = false;
                            showProgress(false, "");
                            btn_start.setBackgroundResource(R.drawable.button_ripple);
                            btn_start.setOnClickListener(onClickListenerStart);
                        }
                );


    }

    /**
     * Checks the user's status with the server before stopping. A response with no body or no
     * balance is ignored.
     */
    private void getUserStatus() {

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constant.RESTROFIT_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RequestInterface request = retrofit.create(RequestInterface.class);

        Call<UserStatus> call = request.USER_STATUS("check_user_status", phone, key);
        call.enqueue(new Callback<UserStatus>() {
            @Override
            public void onResponse(Call<UserStatus> call, Response<UserStatus> response) {
                UserStatus userstatus = response.body();
                if (userstatus != null && userstatus.getBalance() != null) {
                    // A fail status is treated as the ride being over: ride_id goes back to "0"
                    // and MainActivity starts in a cleared task without any stop call.
                    if (userstatus.getStatus().equalsIgnoreCase("fail")) {

                        Toast.makeText(RideActivity.this, "Your ride is completed.", Toast.LENGTH_SHORT).show();
                        editor.putString("ride_id", "0");
                        editor.commit();
                        Intent intent = new Intent(RideActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } else if (userstatus.getStatus().equalsIgnoreCase("success")) {

                        ArrayList<Ride> actRide = userstatus.getRide();
                        // Only the first ride in the list is checked; if it is still started, its
                        // id replaces the stored one so stop_ride ends the ride the server
                        // reports. A network failure does nothing, and the stop listener stays
                        // attached so the user can tap again.
                        if (actRide != null && actRide.size() > 0 && actRide.get(0).getStatus().equalsIgnoreCase("start")) {
                            editor.putString("ride_id", actRide.get(0).getRide_id());
                            editor.commit();
                            sendSmsToStopRide();

                        } else {
                            Toast.makeText(RideActivity.this, "Your ride is completed.", Toast.LENGTH_SHORT).show();
                            editor.putString("ride_id", "0");
                            editor.commit();
                            Intent intent = new Intent(RideActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }

                    }
                }

            }

            @Override
            public void onFailure(Call<UserStatus> call, Throwable t) {
            }
        });


    }

    /**
     * Removes the stop listener, sends lock_device for the chosen device, then moves on to
     * stopRide on any answer. Only a network failure restores the button here.
     */
    private void sendSmsToStopRide() {
        btn_stop.setBackgroundResource(R.drawable.blue_corner_white_round);

        btn_stop.setOnClickListener(null);
        showProgress(true, "stopping ride");
        tvStatus.setText("stopping ride");

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constant.RESTROFIT_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RequestInterface request = retrofit.create(RequestInterface.class);

        Call<SmsStartRide> call = request.SEND_SMS("lock_device", phone, key,preferences.getString("device_address", ""));

        call.enqueue(new Callback<SmsStartRide>() {
            @Override
            public void onResponse(Call<SmsStartRide> call, Response<SmsStartRide> response) {
                stopRide();
            }

            @Override
            public void onFailure(Call<SmsStartRide> call, Throwable t) {
                showProgress(false, "");
                btn_stop.setBackgroundResource(R.drawable.button_ripple);
                btn_stop.setOnClickListener(onClickListenerStop);
            }
        });

    }

    /**
     * Polls stop_ride with the stored ride_id on the same schedule as startRide, at 1, 4, 7 up to
     * 28 seconds. The first success resets ride_id to "0" and opens a dialog that cannot be
     * cancelled, whose ok button returns to MainActivity in a cleared task. Statuses other than
     * fail and success are ignored.
     */
    @SuppressLint("CheckResult")
    private void stopRide() {

        final String[] msg = new String[1];

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constant.RESTROFIT_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RequestInterface request = retrofit.create(RequestInterface.class);

        Observable.intervalRange(1, 10, 1, 3, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(AndroidSchedulers.mainThread()).
                subscribe(

                        aLong -> {
                            materialProgressBar.setProgress(aLong.intValue());

                            Call<StopRide> call = request.STOP_RIDE_CALL("stop_ride", phone, key, longitude, lattitude, preferences.getString("ride_id", ""));
                            call.enqueue(new Callback<StopRide>() {
                                @Override
                                public void onResponse(Call<StopRide> call, Response<StopRide> response) {
                                    StopRide body = response.body();
                                    // After a success, later answers are skipped, so the ride id
                                    // is reset and the end dialog shown only once. An answer with
                                    // no body is skipped too.
                                    if (!isStopRideSuccess && body != null) {
                                        if (body.getStatus().equalsIgnoreCase("fail")) {
                                            isStopRideSuccess = false;
                                            msg[0] = body.getMessage();
                                        } else if (body.getStatus().equalsIgnoreCase("success")) {
                                            showProgress(false, "");
                                            isStopRideSuccess = true;
                                            Toast.makeText(RideActivity.this, "Your ride ended", Toast.LENGTH_SHORT).show();
                                            editor.putString("ride_id", "0");
                                            editor.commit();

                                            String msg_ = "";
                                            // The balance from the answer is appended to the
                                            // finish message when present.
                                            if (body.getBalance() != null) {
                                                msg_ = getString(R.string.finish_ride_message) + "\nYour current Balance is: Rs" + body.getBalance();
                                            } else {
                                                msg_ = getString(R.string.finish_ride_message) + "You have no balance";
                                            }
                                            AlertDialog.Builder builder = new AlertDialog.Builder(RideActivity.this);
                                            builder.setMessage(msg_);

                                            builder.setCancelable(false);
                                            builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent(RideActivity.this, MainActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    startActivity(intent);

                                                }
                                            });
                                            AlertDialog dig = builder.create();
                                            dig.show();
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<StopRide> call, Throwable t) {
                                }
                            });
                        },
                        throwable -> {
                        },
                        () -> {
                            // The end of the polling always restores the stop button; after a
                            // success the dialog stays on top until ok is tapped.
                            if (!isStopRideSuccess) {
                                Alerter.create(this)
                                        .setText(msg[0])
                                        .setBackgroundColorRes(R.color.colorPrimary)
                                        .enableSwipeToDismiss()
                                        .setDuration(5000)
                                        .show();
                            }
                            isStopRideSuccess = false;
                            showProgress(false, "");
                            btn_stop.setBackgroundResource(R.drawable.button_ripple);
                            btn_stop.setOnClickListener(onClickListenerStop);
                        }
                );

    }



    /**
     * Back does not go through the default handling; it starts MainActivity with NEW_TASK and
     * CLEAR_TASK, which clears the existing task, this screen included.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
    /**
     * Shows the how to ride dialog; its ready button closes it and opens MainActivity in a cleared
     * task.
     */
    private void How_to_ride_dialog() {
        final Dialog dialog = new Dialog(this,R.style.NewDialog);
        dialog.setContentView(R.layout.how_to_ride_dialog);
        RelativeLayout relativeLayout = dialog.findViewById(R.id.btn_ready_to_ride);

        dialog.show();


        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(RideActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });


    }
    /**
     * Showing makes the bar and status label visible without touching their values, so callers set
     * tvStatus and the progress themselves. Hiding also resets the progress to 0 and empties the
     * label for the next run.
     */
    private void showProgress(boolean isProgress, String msg) {
        if (isProgress) {
            materialProgressBar.setVisibility(View.VISIBLE);
            tvStatus.setVisibility(View.VISIBLE);
        } else {
            materialProgressBar.setProgress(0);
            materialProgressBar.setVisibility(View.GONE);
            tvStatus.setVisibility(View.GONE);
            tvStatus.setText("");
        }
    }

}
