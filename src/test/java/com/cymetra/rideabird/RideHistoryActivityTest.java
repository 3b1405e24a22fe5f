/*
 * Robolectric tests of RideHistoryActivity against the local ride server that Server.start()
 * brings up, each signing in a fresh rider whose phone and key are stored as the app stores them
 * before the activity is built. One test pays money in, plays a ride and reads the credit and fare
 * rows; one has the server fail the wallet request; one removes the network. Server.until steps
 * the main looper and the app's clock until the asynchronous request has filled the list or its
 * error is seen.
 */
package com.cymetra.rideabird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RideHistoryActivityTest {
    @Before
    public void setUp() throws Exception {
        // Resets the broken action and the error count for each test; the server itself starts
        // only once and keeps its riders, which is why each test uses its own phone number.
        Server.start();
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheRidersWalletTransactions() throws Exception {
        String key = Server.signIn("9300000001");
        String rider = "phone=9300000001&key=" + key;
        // A credit of 50 with txnid t-7, then a ride on bird RH:01 started and stopped at one
        // point; the test expects a fare of 2.00, leaving 50 - 2 = 48.00.
        Server.get("actions.php?action=add_balance&" + rider + "&payment_by=Payu&txnid=t-7&amount=50");
        Server.get("bird.php?device_address=RH:01&lat=12.0&lang=77.0&speed=0&battery_level=90");
        String ride = Server.get("actions.php?action=start_ride&" + rider + "&device_address=RH:01&lat=12.0&lang=77.0").getString("ride_id");
        Server.get("actions.php?action=stop_ride&" + rider + "&ride_id=" + ride + "&lat=12.0&lang=77.0");

        RideHistoryActivity activity = Robolectric.buildActivity(RideHistoryActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.ride_history_recycler_view);
        // The rows arrive only after the activity's request returns, so the test waits for both of
        // them.
        Server.until(() -> list.getChildCount() == 2);
        // The credit row is expected first and the fare row second.
        View credit = list.getChildAt(0), fare = list.getChildAt(1);
        assertEquals("Credit", text(credit, R.id.row_ride_history_tv_type));
        assertEquals("Paid by Payu, t-7", text(credit, R.id.row_ride_history_tv_detail));
        assertEquals("50.00 Rs", text(credit, R.id.row_ride_history_tv_balance));
        assertEquals("Debit", text(fare, R.id.row_ride_history_tv_type));
        assertEquals("2.00 Rs", text(fare, R.id.row_ride_history_tv_amount));
        assertEquals("48.00 Rs", text(fare, R.id.row_ride_history_tv_balance));
        // A date such as 2000-01-31 09:05:00, in yyyy-MM-dd HH:mm:ss form.
        assertTrue(text(fare, R.id.row_ride_history_tv_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // The home button in the action bar is expected to finish the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anHttpErrorLeavesAnEmptyListAndNoProgress() throws Exception {
        Server.signIn("9300000003");
        // The relay answers the next wallet_transactions request with HTTP 500 and no body.
        Server.broken = "wallet_transactions";
        RideHistoryActivity activity = Robolectric.buildActivity(RideHistoryActivity.class).setup().get();
        // Done once exactly one error has been served and the latest dialog, the progress HUD, has
        // been dismissed.
        Server.until(() -> Server.errors.get() == 1 && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.ride_history_recycler_view)).getChildCount());
    }

    @Test
    public void withNoNetworkTheFooterShows() throws Exception {
        Server.signIn("9300000002");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RideHistoryActivity activity = Robolectric.buildActivity(RideHistoryActivity.class).setup().get();
        // Checked straight after setup with no stepping, so the footer shows before any request
        // could return.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.footer).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ride_history_recycler_view).getVisibility());
    }
}
