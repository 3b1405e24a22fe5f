/*
 * Signs a rider in by phone and OTP against the ride server, then switches the launcher into its
 * signed-in form. onCreate builds one Retrofit RequestInterface for all four calls, wires the
 * buttons and the menu, and ends with showScreen, which reads the stored "key" to pick the views
 * that show. register, regenerateOtp, login and logout each enqueue one call and toast the
 * server's message. Only a successful login writes phone, key and email to the "mypreference"
 * file, and only a logout answer clears the key; each then calls showScreen again, so the screen
 * always follows the stored state.
 */
package com.cymetra.rideabird;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.cymetra.rideabird.API.RequestInterface;
import com.cymetra.rideabird.Adapter.NavigationListAdapter;
import com.cymetra.rideabird.Response.Login;
import com.cymetra.rideabird.Response.Logout;
import com.cymetra.rideabird.Response.RegenerateOtp;
import com.cymetra.rideabird.Response.Register;
import com.cymetra.rideabird.Utils.Constant;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The launcher. With no key stored the rider registers, asks for the OTP again or logs in with
 * it; with a key the side menu and the way to a ride show.
 */
public class MainActivity extends AppCompatActivity {

    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    /**
     * The tests open a file of the same name to read what login committed.
     */
    String PRENAME_KEY = "mypreference";
    EditText et_phone, et_email, et_otp;
    LinearLayout layout_sign_in;
    Button btn_ride;
    ListView lv_menu;
    DrawerLayout drawer_layout;
    /**
     * Built once in onCreate with Constant.RESTROFIT_URL as the base; every request in this class
     * goes through it.
     */
    RequestInterface request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must come before the listeners and showScreen, which read and write through preferences
        // and editor.
        preferences = getSharedPreferences(PRENAME_KEY, Context.MODE_PRIVATE);
        editor = preferences.edit();
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_email = (EditText) findViewById(R.id.et_email);
        et_otp = (EditText) findViewById(R.id.et_otp);
        layout_sign_in = (LinearLayout) findViewById(R.id.layout_sign_in);
        btn_ride = (Button) findViewById(R.id.btn_ride);
        lv_menu = (ListView) findViewById(R.id.lv_menu);
        drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // GsonConverterFactory fills the Response class named in each Callback by field name, so
        // those private fields must match the server's JSON keys.
        request = new Retrofit.Builder()
                .baseUrl(Constant.RESTROFIT_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(RequestInterface.class);

        // A click only starts an asynchronous call; its answer arrives later in the matching
        // callback below.
        findViewById(R.id.btn_register).setOnClickListener(v -> register());
        findViewById(R.id.btn_resend_otp).setOnClickListener(v -> regenerateOtp());
        findViewById(R.id.btn_login).setOnClickListener(v -> login());
        btn_ride.setOnClickListener(v -> startActivity(new Intent(this, RideActivity.class)));
        // Position is the item id of NavigationListAdapter; items with no screen do nothing.
        lv_menu.setOnItemClickListener((parent, view, position, id) -> {
            // The drawer is closed before any screen starts, so it is shut when the user comes
            // back.
            drawer_layout.closeDrawers();
            if (position == 0) {
                startActivity(new Intent(this, PaymentActivity.class));
            } else if (position == 2) {
                startActivity(new Intent(this, RideHistoryActivity.class));
            } else if (position == 8) {
                logout();
            }
        });
        // RideActivity shows the rider's position and nearby birds only with this permission.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1; the request is asynchronous, so showScreen runs at once without
            // waiting for the user's answer.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
        showScreen();
    }

    /**
     * Any non-empty "key" counts as signed in. For example, after login stores a 36-character key,
     * the sign-in block hides, the ride button and a NavigationListAdapter menu appear, and the
     * drawer and home arrow unlock; logout stores "" and reverses each of these.
     */
    private void showScreen() {
        boolean signedIn = !preferences.getString("key", "").isEmpty();
        layout_sign_in.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        btn_ride.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        // A null adapter leaves the drawer list empty while signed out.
        lv_menu.setAdapter(signedIn ? new NavigationListAdapter(this) : null);
        // Locked closed, the drawer can't be swiped open before sign-in.
        drawer_layout.setDrawerLockMode(signedIn ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // The home arrow is how onOptionsItemSelected opens the drawer, so it shows only when
        // signed in.
        getSupportActionBar().setDisplayHomeAsUpEnabled(signedIn);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            drawer_layout.openDrawer(GravityCompat.START);
            return true;
        }
        // Any other item returns false, so the default handling still runs.
        return false;
    }

    /**
     * Trimmed, so register, resend and login send the same phone string, and login stores that
     * string.
     */
    private String phone() {
        return et_phone.getText().toString().trim();
    }

    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void register() {
        // The first argument names the server action. The phone and email go as typed and trimmed,
        // with no check here, so the server's message is the rider's only feedback.
        request.REGISTER_CALL("register", phone(), et_email.getText().toString().trim()).enqueue(new Callback<Register>() {
            @Override
            public void onResponse(Call<Register> call, Response<Register> response) {
                showMessage(response.body().getMessage());
            }

            @Override
            public void onFailure(Call<Register> call, Throwable t) {
                // Every network failure, an unreachable server included, shows the same
                // connect_to_internet text.
                showMessage(getString(R.string.connect_to_internet));
            }
        });
    }

    private void regenerateOtp() {
        request.REGENERATE_OTP("regenerate_otp", phone()).enqueue(new Callback<RegenerateOtp>() {
            @Override
            public void onResponse(Call<RegenerateOtp> call, Response<RegenerateOtp> response) {
                showMessage(response.body().getMessage());
            }

            @Override
            public void onFailure(Call<RegenerateOtp> call, Throwable t) {
                showMessage(getString(R.string.connect_to_internet));
            }
        });
    }

    private void login() {
        // Read before the call, so the phone stored on success is the one that was sent, even if
        // the field changes while the call is in flight.
        final String phone = phone();
        request.LOGIN_CALL("login", phone, et_otp.getText().toString().trim()).enqueue(new Callback<Login>() {
            @Override
            public void onResponse(Call<Login> call, Response<Login> response) {
                Login body = response.body();
                showMessage(body.getMessage());
                // Compared without case, so "success" and "SUCCESS" both sign in; any other status
                // only shows the message, as the wrong-OTP test checks.
                if (body.getStatus().equalsIgnoreCase("success")) {
                    editor.putString("phone", phone);
                    editor.putString("key", body.getKey());
                    // The email is taken from the field when the answer arrives; the login request
                    // itself sends only the phone and the OTP.
                    editor.putString("email", et_email.getText().toString().trim());
                    // commit writes synchronously, so the showScreen call right after it already
                    // reads the new key.
                    editor.commit();
                    showScreen();
                }
            }

            @Override
            public void onFailure(Call<Login> call, Throwable t) {
                showMessage(getString(R.string.connect_to_internet));
            }
        });
    }

    private void logout() {
        // Reachable only from the menu, which showScreen fills only while a key is stored.
        request.LOGOUT_CALL("logout", preferences.getString("phone", ""), preferences.getString("key", "")).enqueue(new Callback<Logout>() {
            @Override
            public void onResponse(Call<Logout> call, Response<Logout> response) {
                showMessage(response.body().getMessage());
                // The key is cleared for any answer, whatever its status, while a failed call
                // keeps it and the rider stays signed in; phone and email stay stored.
                editor.putString("key", "");
                editor.commit();
                showScreen();
            }

            @Override
            public void onFailure(Call<Logout> call, Throwable t) {
                showMessage(getString(R.string.connect_to_internet));
            }
        });
    }
}
