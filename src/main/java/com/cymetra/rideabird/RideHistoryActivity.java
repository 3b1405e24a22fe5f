/*
 * Shows the stored user's wallet transactions in a vertical RecyclerView. onCreate checks
 * connectivity once: offline it shows the animated footer and hides the list, online it calls
 * lodaRideHistoryData. That method requests "wallet_transactions" with the phone and key from the
 * "mypreference" preferences, and fetchResults pulls the transaction list out of the response for
 * a new RideHistoryAdapter. A network failure switches to the same footer view used when offline.
 */
package com.cymetra.rideabird;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.cymetra.rideabird.API.RequestInterface;
import com.cymetra.rideabird.Adapter.RideHistoryAdapter;
import com.cymetra.rideabird.Response.RideHistory;
import com.cymetra.rideabird.Utils.CheckinternetConnection;
import com.cymetra.rideabird.Utils.Constant;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RideHistoryActivity extends AppCompatActivity {

    RecyclerView listviewRideHistory;
    SharedPreferences preferences;

    RideHistoryAdapter mRideHistoryAdapter;
    RelativeLayout footer;
    boolean isConnected = false;
    KProgressHUD mProgress;
    String PRENAME_KEY = "mypreference";
    /**
     * Replaced by the list from each response rather than appended to.
     */
    List<RideHistory.Transactions> results;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_history);
        preferences = this.getSharedPreferences(PRENAME_KEY, Context.MODE_PRIVATE);
        isConnected = CheckinternetConnection.isConnectionAvailable(RideHistoryActivity.this);
        footer = (RelativeLayout) findViewById(R.id.footer);
        listviewRideHistory = (RecyclerView) findViewById(R.id.ride_history_recycler_view);
        mProgress = KProgressHUD.create(this);
        mProgress.setLabel(getResources().getString(R.string.wait));
        results = new ArrayList<>();
        getSupportActionBar().setTitle(getResources().getString(R.string.ride_history));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Connectivity is checked only here; the list isn't reloaded if the connection returns
        // later.
        if (!isConnected) {
            footer.setVisibility(View.VISIBLE);
            listviewRideHistory.setVisibility(View.INVISIBLE);
            Animation myAnim = AnimationUtils.loadAnimation(RideHistoryActivity.this, R.anim.translation_from_right_to_left);
            footer.setAnimation(myAnim);
        } else {
            footer.setVisibility(View.INVISIBLE);
            listviewRideHistory.setVisibility(View.VISIBLE);
            lodaRideHistoryData();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow acts like back; other items return false.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }


        return false;
    }

    private void lodaRideHistoryData() {
        mProgress.show();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constant.RESTROFIT_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        RequestInterface request = retrofit.create(RequestInterface.class);
        Call<RideHistory> call = request.RIDE_HISTORY_CALL("wallet_transactions", preferences.getString("phone", ""), preferences.getString("key", ""));
        call.enqueue(new Callback<RideHistory>() {
            @Override
            public void onResponse(Call<RideHistory> call, Response<RideHistory> response) {
                // The list is replaced by fetchResults; when that gives null, no adapter is set
                // and the list stays empty, but the HUD is still dismissed.
                results.clear();
                results = fetchResults(response);
                if (results != null) {
                    mRideHistoryAdapter = new RideHistoryAdapter(RideHistoryActivity.this, results);
                    // Layout manager, animator and a new adapter are attached on each successful
                    // response.
                    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(RideHistoryActivity.this, LinearLayoutManager.VERTICAL, false);
                    listviewRideHistory.setLayoutManager(mLayoutManager);
                    listviewRideHistory.setItemAnimator(new DefaultItemAnimator());
                    listviewRideHistory.setAdapter(mRideHistoryAdapter);

                }
                mProgress.dismiss();
            }

            @Override
            public void onFailure(Call<RideHistory> call, Throwable t) {
                // A failed call reuses the offline footer and hides the list.
                footer.setVisibility(View.VISIBLE);
                listviewRideHistory.setVisibility(View.INVISIBLE);
                mProgress.dismiss();
            }
        });
    }


    /**
     * Returns null for an empty response body, otherwise whatever getTransactions returns.
     */
    private List<RideHistory.Transactions> fetchResults(Response<RideHistory> response) {
        RideHistory data = response.body();
        return data == null ? null : data.getTransactions();
    }
}
