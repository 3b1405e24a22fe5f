/*
 * Lets the user pick a payment package from a spinner, pays for it through the PayUmoney SDK, then
 * reports the payment to the app's backend and shows the wallet balance. onCreate wires the
 * spinner and button and starts getUserStatus, which fetches the balance with Retrofit. The
 * spinner listener writes the shared fields time and totalamount. The button reads time and the
 * connectivity flag captured in onCreate, then calls makePayment. makePayment builds the SDK
 * parameters, calculateServerSideHashAndInitiatePayment fetches a hash over Volley and launches
 * the SDK screen, and onActivityResult passes a successful result to callPaymentSuccess, which
 * posts the transaction id and amount to the backend.
 */
package com.cymetra.rideabird;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.cymetra.rideabird.API.RequestInterface;
import com.cymetra.rideabird.Response.PaymentSuccess;
import com.cymetra.rideabird.Response.UserStatus;
import com.cymetra.rideabird.Utils.CheckinternetConnection;
import com.cymetra.rideabird.Utils.Constant;
import com.payUMoney.sdk.PayUmoneySdkInitilizer;
import com.tapadoo.alerter.Alerter;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PaymentActivity extends AppCompatActivity {


    /**
     * Opened in onCreate; its "phone" and "key" entries are sent with every backend call made
     * here.
     */
    SharedPreferences preferences;
    RelativeLayout btn_enter;
    Spinner time_apinner;
    /**
     * Filled from R.array.time_list in onCreate; onItemSelected indexes it by spinner position, so
     * the array needs an entry at every position it handles.
     */
    String[] timeList = {};
    /**
     * Empty means no package is chosen, and the click handler refuses to pay while it stays empty.
     */
    String time = "";
    /**
     * Kept as text and parsed by getAmount; the spinner listener overwrites it on each handled
     * selection.
     */
    String totalamount = "50";
    RelativeLayout footer;
    private TextView tvTotalAmount;
    /**
     * Read once in onCreate and not refreshed, so the button acts on connectivity as it was when
     * the screen opened.
     */
    boolean isConnected = false;
    KProgressHUD mProgress;
    /**
     * RideHistoryActivity opens preferences under the same name and reads the same "phone" and
     * "key" entries.
     */
    String PRENAME_KEY = "mypreference";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        preferences = this.getSharedPreferences(PRENAME_KEY, Context.MODE_PRIVATE);
        isConnected = CheckinternetConnection.isConnectionAvailable(PaymentActivity.this);
        footer = (RelativeLayout) findViewById(R.id.footer);
        tvTotalAmount = (TextView) findViewById(R.id.tvTotalAmount);
        mProgress = KProgressHUD.create(this);
        mProgress.setLabel(getResources().getString(R.string.wait));
        getSupportActionBar().setTitle(getResources().getString(R.string.payment));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        btn_enter = (RelativeLayout) findViewById(R.id.btn_enter);
        time_apinner = (Spinner) findViewById(R.id.time_apinner);
        timeList = getResources().getStringArray(R.array.time_list);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(PaymentActivity.this, android.R.layout.simple_spinner_item, timeList);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        time_apinner.setAdapter(spinnerArrayAdapter);

        time_apinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 clears the choice (time "" and amount "0"); positions 1 to 4 step the
                // amount by 50, so picking position 3 sets time to timeList[3] and totalamount to
                // "150". Positions above 4 leave both fields as they were.
                if (position == 0) {
                    time = "";
                    totalamount = "0";
                } else if (position == 1) {
                    time = "" + timeList[position].toString();
                    totalamount = "50";
                } else if (position == 2) {
                    time = "" + timeList[position].toString();
                    totalamount = "100";
                } else if (position == 3) {
                    time = "" + timeList[position].toString();
                    totalamount = "150";
                } else if (position == 4) {
                    time = "" + timeList[position].toString();
                    totalamount = "200";
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btn_enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only time gates payment here; a non-numeric totalamount is caught later by
                // getAmount.
                if (time.toString().equals("")) {
                    com.tapadoo.alerter.Alerter.create(PaymentActivity.this)
                            .setText("Please select payment package.")
                            .setBackgroundColorRes(R.color.colorPrimary)
                            .enableSwipeToDismiss()
                            .setDuration(5000)
                            .show();

                } else {
                    // Offline, the footer slides in from the right instead of starting a payment.
                    if (!isConnected) {
                        footer.setVisibility(View.VISIBLE);
                        Animation myAnim = AnimationUtils.loadAnimation(PaymentActivity.this, R.anim.translation_from_right_to_left);
                        footer.setAnimation(myAnim);
                    } else {

                        makePayment();


                    }
                }


            }
        });
        // The balance request runs on every create, whatever the connectivity flag says.
        getUserStatus();

    }

    public void makePayment() {
        // The id is a fixed prefix followed by the current epoch milliseconds, so two payments
        // started in the same millisecond would share an id.
        String txnId = "0nf7" + System.currentTimeMillis();
        PayUmoneySdkInitilizer.PaymentParam.Builder builder = new PayUmoneySdkInitilizer.PaymentParam.Builder();
        // The amount comes from getAmount, which yields 0.0 when totalamount doesn't parse; the
        // customer fields are fixed values and are not read from preferences.
        builder.setAmount(getAmount())
                .setTnxId(txnId)
                .setPhone("0000000000")
                .setProductName("RideaBird")
                .setFirstName("sample")
                .setEmail("user@mail.example")
                .setsUrl("https://www.payumoney.com/mobileapp/PayUmoney/success.php")
                .setfUrl("https://www.PayUmoney.com/mobileapp/PayUmoney/failure.php")
                .setUdf1("")
                .setUdf2("")
                .setUdf3("")
                .setUdf4("")
                .setUdf5("")
                .setIsDebug(true)
                .setKey("YOUR_MERCHANT_KEY")
                .setMerchantId("YOUR_MERCHANT_ID");
        PayUmoneySdkInitilizer.PaymentParam mPaymentParams = builder.build();

        // The params are not sent to the SDK until the server returns a hash for them.
        calculateServerSideHashAndInitiatePayment(mPaymentParams);
    }

    /**
     * Posts the payment params as form fields to the hash endpoint. Only a response whose "status"
     * is "1" sets the merchant hash and launches the SDK; any other status shows the "result"
     * text. A response without "status" does nothing, and malformed JSON is only printed.
     */
    private void calculateServerSideHashAndInitiatePayment(final PayUmoneySdkInitilizer.PaymentParam paymentParam) {

        Toast.makeText(this, "Please wait... Generating hash from server ... ", Toast.LENGTH_LONG).show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://payumoney.com/payment/op/calculateHashForTest",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has("status")) {
                                String status = jsonObject.optString("status");
                                if (status == null || !status.equals("1")) {

                                    Toast.makeText(PaymentActivity.this, jsonObject.getString("result"), Toast.LENGTH_SHORT).show();
                                } else {
                                    String merchantHash = jsonObject.getString("result");
                                    paymentParam.setMerchantHash(merchantHash);
                                    // The SDK reports back through onActivityResult under
                                    // PAYU_SDK_PAYMENT_REQUEST_CODE.
                                    PayUmoneySdkInitilizer.startPaymentActivityForResult(PaymentActivity.this, paymentParam);
                                }


                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A missing connection gets the localized message; other errors show
                        // Volley's own message.
                        if (error instanceof NoConnectionError) {
                            Toast.makeText(PaymentActivity.this, getString(R.string.connect_to_internet), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(PaymentActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return paymentParam.getParams();
            }
        };

        // A new request queue is created on each call.
        com.android.volley.RequestQueue requestQueue = Volley.newRequestQueue(PaymentActivity.this);
        requestQueue.add(stringRequest);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result-code checks below are separate ifs, each handling one code.
        if (requestCode == PayUmoneySdkInitilizer.PAYU_SDK_PAYMENT_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String paymentId = data.getStringExtra("paymentId");
                // A result flagged with isHistoryCall returns without recording any payment.
                if (data != null && data.hasExtra("isHistoryCall")) {
                    return;
                }
                // The amount is recomputed from totalamount at this point, so it reflects the
                // spinner's current value, formatted like "150.0".
                callPaymentSuccess(paymentId, String.valueOf(getAmount()));
            }

            if (resultCode == RESULT_CANCELED) {
                com.tapadoo.alerter.Alerter.create(PaymentActivity.this)
                        .setText("Transaction cancelled, please recharge again")
                        .setBackgroundColorRes(R.color.colorPrimary)
                        .enableSwipeToDismiss()
                        .setDuration(5000)
                        .show();
            }
            // Code 90 shows the failure alert unless the "result" extra equals "cancel".
            if (resultCode == 90) {
                if (data != null && !data.getStringExtra("result").equals("cancel")) {
                    com.tapadoo.alerter.Alerter.create(PaymentActivity.this)
                            .setText("Transaction failed, please recharge again")
                            .setBackgroundColorRes(R.color.colorPrimary)
                            .enableSwipeToDismiss()
                            .setDuration(5000)
                            .show();
                }
            }
            // Code 8 only shows the userreturned message.
            if (resultCode == 8) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.userreturned), Toast.LENGTH_LONG).show();
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action-bar up arrow behaves like back; any other item returns false and is left
        // unhandled here.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }


        return false;
    }

    /**
     * True when Double.parseDouble accepts the text, e.g. "150" gives true and "" gives false.
     */
    private boolean isDouble(String value) {

        try {
            Double.parseDouble(value);
        } catch (NumberFormatException nfe) {
            return false;
        }

        return true;
    }

    /**
     * Returns the parsed totalamount, e.g. "100" gives 100.0; otherwise shows the defualt_pay
     * message and returns 0.0.
     */
    private double getAmount() {
        Double amount = 0.0;
        if (isDouble(totalamount.toString())) {
            return Double.valueOf(totalamount.toString());
        }
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.defualt_pay), Toast.LENGTH_LONG).show();
        return amount;
    }

    /**
     * Sends "add_balance" with phone, key, the fixed method name "Payu", the SDK payment id and
     * the amount. On a "success" status it shows a confirmation and reopens this screen; any other
     * status shows the failure alert. The progress HUD is dismissed on both paths, and a network
     * failure only dismisses it, with no message.
     */
    private void callPaymentSuccess(String my_TRANSID, final String amount) {
        mProgress.show();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constant.RESTROFIT_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        RequestInterface request = retrofit.create(RequestInterface.class);
        Call<PaymentSuccess> call = request.PAYMENT_SUCCESS_CALL("add_balance", preferences.getString("phone", ""), preferences.getString("key", ""), "Payu", my_TRANSID, amount);
        call.enqueue(new retrofit2.Callback<PaymentSuccess>() {
            @Override
            public void onResponse(Call<PaymentSuccess> call, retrofit2.Response<PaymentSuccess> response) {

                if (response.body().getStatus().equalsIgnoreCase("success")) {
                    com.tapadoo.alerter.Alerter.create(PaymentActivity.this)
                            .setText("Payment of " + amount + " has become done successfully")
                            .setBackgroundColorRes(R.color.colorPrimary)
                            .enableSwipeToDismiss()
                            .setDuration(5000)
                            .show();
                    // Starting a fresh instance and finishing this one runs onCreate again, so
                    // getUserStatus reloads the new balance.
                    Intent intent = new Intent(PaymentActivity.this, PaymentActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    com.tapadoo.alerter.Alerter.create(PaymentActivity.this)
                            .setText("Transaction failed, please recharge again")
                            .setBackgroundColorRes(R.color.colorPrimary)
                            .enableSwipeToDismiss()
                            .setDuration(5000)
                            .show();
                }
                mProgress.dismiss();

            }

            @Override
            public void onFailure(Call<PaymentSuccess> call, Throwable t) {
                mProgress.dismiss();
            }
        });


    }

    /**
     * Asks "check_user_status" for the balance with the stored phone and key. "fail" shows a
     * toast, "success" with a non-null balance updates the label (a balance of 250 reads "Total
     * Balance :  Rs250"), and any other status changes nothing.
     */
    private void getUserStatus() {
        mProgress.show();

        String mobile = "" + preferences.getString("phone", "");
        String key = "" + preferences.getString("key", "");
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constant.RESTROFIT_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        RequestInterface request = retrofit.create(RequestInterface.class);
        Call<UserStatus> call = request.USER_STATUS("check_user_status", mobile, key);
        call.enqueue(new retrofit2.Callback<UserStatus>() {
            @Override
            public void onResponse(Call<UserStatus> call, retrofit2.Response<UserStatus> response) {
                UserStatus tableResponse = response.body();
                mProgress.dismiss();
                // The HUD is dismissed above before the status is read, so it closes whatever the
                // outcome.
                if (tableResponse.getStatus().equalsIgnoreCase("fail")) {
                    Toast.makeText(PaymentActivity.this, "Something went wrong please try after sometime.", Toast.LENGTH_SHORT).show();
                } else {
                    if (tableResponse.getStatus().equalsIgnoreCase("success")) {

                        if (tableResponse.getBalance() != null) {

                            tvTotalAmount.setText("Total Balance :  Rs" + tableResponse.getBalance());
                        }
                    }

                }


            }

            @Override
            public void onFailure(Call<UserStatus> call, Throwable t) {
                mProgress.dismiss();

            }
        });
    }
}
