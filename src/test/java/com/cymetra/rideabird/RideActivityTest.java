/*
 * Exercises RideActivity against the server from setUp: nearby birds, starting, locking and
 * stopping a ride, its ride_info polling and the ways back to MainActivity. The helpers are called
 * in order: moveTo feeds a GPS position, bird posts a device position to the server, open builds
 * the screen and waits for its map, and startRide chains sign-in, a 50 top-up, picking the bird
 * and pressing start. Server.broken names an action whose next answer is an HTTP error, and
 * Server.errors counts those errors, so a test can check that a flow recovers from one.
 */
package com.cymetra.rideabird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RideActivityTest {
    ActivityController<RideActivity> controller;
    RideActivity activity;
    SharedPreferences preferences;
    GoogleMap map;

    @Before
    public void setUp() throws Exception {
        Server.start();
        // The ten start_ride and stop_ride ticks run on a clock that Server.until moves on.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> Server.ticks);
        // Granted before open, so the screen can read the simulated location as soon as it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The same file MainActivity uses; the device_address and ride_id that RideActivity writes
        // are read from it here.
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("mypreference", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // Restores RxJava's default schedulers, so the swapped clock can't leak into later tests.
        RxJavaPlugins.reset();
    }

    /** A rider at 12.0, 77.0 opens the ride screen, as MainActivity opens it. */
    private void open() throws Exception {
        // The position is set before the build, so the screen starts with the rider at 12.0, 77.0.
        moveTo(12.0);
        controller = Robolectric.buildActivity(RideActivity.class).setup();
        activity = controller.get();
        ((MapView) activity.findViewById(R.id.map)).getMapAsync(googleMap -> map = googleMap);
        // getMapAsync answers later, so open returns only once the map is held for the marker and
        // polyline checks.
        Server.until(() -> map != null);
    }

    private void moveTo(double lat) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(77.0);
        here.setTime(System.currentTimeMillis());
        // simulateLocation also reaches registered listeners, which is how moveTo moves the rider
        // while the screen is open.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    private ListView birds() {
        return activity.findViewById(R.id.device_listitem);
    }

    private List<String> markerTitles() {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.markers) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    private List<String> distances() {
        List<String> distances = new ArrayList<>();
        // The adapter check comes first because the list has none until the server's bird list
        // arrives; getView builds each row so that its txt_meter text can be read.
        for (int row = 0; birds().getAdapter() != null && row < birds().getCount(); row++) {
            distances.add(((TextView) birds().getAdapter().getView(row, null, birds()).findViewById(R.id.txt_meter)).getText().toString());
        }
        return distances;
    }

    private int lockIcon() {
        // Compares the resource id the drawable was created from, so the icon is checked without
        // comparing images.
        return shadowOf(((ImageButton) activity.findViewById(R.id.ivButtonLockUnlock)).getDrawable()).getCreatedFromResId();
    }

    private void bird(String address, double lat) throws Exception {
        // Each call posts one position for the address, so a second call for the same bird adds a
        // point to its track.
        Server.get("bird.php?device_address=" + address + "&lat=" + lat + "&lang=77.0&speed=4&battery_level=70");
    }

    /** Signs in a rider with money in the wallet, picks the bird and starts a ride on it. */
    private void startRide(String phone, String address) throws Exception {
        String key = Server.signIn(phone);
        // A ride needs money; anEmptyWalletShowsTheServersMessage shows the case without this
        // top-up.
        Server.get("actions.php?action=add_balance&phone=" + phone + "&key=" + key + "&payment_by=Payu&txnid=t&amount=50");
        bird(address, 12.0);
        open();
        // Rows appear only after the server answers, and the search below needs at least one.
        Server.until(() -> birds().getAdapter() != null && birds().getCount() > 0);
        int row = 0;
        // The row is found by its address instead of being assumed to be row 0.
        while (!address.equals(((com.cymetra.rideabird.Response.GetLocation) birds().getAdapter().getItem(row)).getDevice_address())) {
            row++;
        }
        birds().performItemClick(null, row, row);
        // Picking a row stores its address, which the start and lock buttons then use.
        assertEquals(address, preferences.getString("device_address", ""));
        activity.findViewById(R.id.btn_start).performClick();
        // The stop button becoming visible marks a started ride.
        Server.until(() -> activity.findViewById(R.id.btn_stop).getVisibility() == View.VISIBLE);
    }

    @Test
    public void nearbyBirdsShowAsMarkersAndRowsWithTheirDistanceInMiles() throws Exception {
        Server.signIn("9100000001");
        bird("NB:01", 13.0);
        bird("NB:02", 12.5);
        open();
        // One degree of latitude reads 69.09 mi and half a degree 34.54 mi: the rows for NB:01 at
        // 13.0 and NB:02 at 12.5 seen from a rider at 12.0.
        Server.until(() -> distances().containsAll(Arrays.asList("69.09 mi", "34.54 mi")));
        // The marker titles are the device addresses.
        assertTrue(markerTitles().containsAll(Arrays.asList("NB:01", "NB:02")));
        // A new position of the rider shows on the map, and the birds are measured from it.
        moveTo(12.75);
        // From 12.75 both birds lie a quarter degree away, so two rows read 17.27 mi, and one
        // marker now sits at the rider's new latitude.
        Server.until(() -> Collections.frequency(distances(), "17.27 mi") == 2
                && map.markers.stream().anyMatch(marker -> marker.getPosition().latitude == 12.75));
    }

    @Test
    public void aPickedBirdStartsARide() throws Exception {
        // The first start_ride answer is an HTTP error; the next one starts the ride.
        Server.broken = "start_ride";
        startRide("9100000002", "ST:01");
        // Exactly one error shows that the broken answer was met and that the retry then started
        // the ride.
        assertEquals(1, Server.errors.get());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_start).getVisibility());
        // A positive ride_id shows that the id from start_ride was stored; the default "0" means
        // none.
        assertTrue(Integer.parseInt(preferences.getString("ride_id", "0")) > 0);
    }

    @Test
    public void anEmptyWalletShowsTheServersMessage() throws Exception {
        Server.signIn("9100000003");
        bird("ST:02", 12.0);
        open();
        Server.until(() -> birds().getAdapter() != null && birds().getCount() > 0);
        // Written directly instead of tapping a row, since start reads only the stored address.
        preferences.edit().putString("device_address", "ST:02").commit();
        activity.findViewById(R.id.btn_start).performClick();
        Server.until(() -> "Your wallet is empty. Please add money to ride.".equals(Server.alert(activity)));
        // ride_id keeps its default of "0" and start stays visible, so the refused start stored
        // nothing.
        assertEquals("0", preferences.getString("ride_id", "0"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_start).getVisibility());
    }

    @Test
    public void rideInfoShowsTheRouteDistanceBirdAndLock() throws Exception {
        startRide("9100000004", "RI:01");
        // Two new positions after the start, each 0.0005 degrees further north.
        bird("RI:01", 12.0005);
        bird("RI:01", 12.001);
        // The start point plus two moves gives the three points of one polyline.
        Server.until(() -> map.polylines.size() == 1 && map.polylines.get(0).getPoints().size() == 3);
        assertTrue(markerTitles().containsAll(Arrays.asList("Start Point", "End Point")));
        String meters = ((TextView) activity.findViewById(R.id.txt_meter)).getText().toString();
        double distance = Double.parseDouble(meters.replace("m", ""));
        // 0.001 degrees of latitude is about 111 m, so the shown distance must fall between 100
        // and 120.
        assertTrue(meters, distance > 100 && distance < 120);
        assertTrue(((TextView) activity.findViewById(R.id.deviceName)).getText().toString().startsWith("Bird "));
        // battery_level=70 from bird shows as "70% battery".
        assertEquals("70% battery", ((TextView) activity.findViewById(R.id.txt_battery)).getText().toString());
        // The unlocked padlock shows while the ride runs.
        assertEquals(R.drawable.padunlock_blue, lockIcon());
        // txt_speed holds a 0:m:s text here, so the check waits for that pattern instead of a
        // fixed value.
        Server.until(() -> ((TextView) activity.findViewById(R.id.txt_speed)).getText().toString().matches("0:\\d+:\\d+"));
    }

    @Test
    public void theLockButtonLocksAndUnlocksTheBird() throws Exception {
        startRide("9100000005", "LU:01");
        Server.until(() -> activity.findViewById(R.id.ivButtonLockUnlock).getVisibility() == View.VISIBLE);
        // Each tap flips the lock; the icon changes only after the server answers, so each change
        // is awaited.
        activity.findViewById(R.id.ivButtonLockUnlock).performClick();
        Server.until(() -> lockIcon() == R.drawable.padlock_blue);
        activity.findViewById(R.id.ivButtonLockUnlock).performClick();
        Server.until(() -> lockIcon() == R.drawable.padunlock_blue);
    }

    @Test
    public void aRefusedOrFailedLockLeavesTheButtonFreeForTheNextTap() throws Exception {
        startRide("9100000006", "LU:02");
        Server.until(() -> activity.findViewById(R.id.ivButtonLockUnlock).getVisibility() == View.VISIBLE);
        // An unknown address makes the server refuse; its message shows and the button must stay
        // usable.
        preferences.edit().putString("device_address", "LU:99").commit();
        activity.findViewById(R.id.ivButtonLockUnlock).performClick();
        Server.until(() -> "No such bird.".equals(ShadowToast.getTextOfLatestToast()));
        preferences.edit().putString("device_address", "LU:02").commit();
        // Next comes one HTTP error on lock_device, after which the button must be enabled again.
        Server.broken = "lock_device";
        activity.findViewById(R.id.ivButtonLockUnlock).performClick();
        Server.until(() -> Server.errors.get() == 1 && activity.findViewById(R.id.ivButtonLockUnlock).isEnabled());
        activity.findViewById(R.id.ivButtonLockUnlock).performClick();
        // The third tap, with the right address and no error, locks the bird.
        Server.until(() -> lockIcon() == R.drawable.padlock_blue);
    }

    @Test
    public void anHttpErrorEndsTheRideInfoPollingAndTheLockFallbackStartsItAgain() throws Exception {
        startRide("9100000010", "LU:03");
        Server.until(() -> activity.findViewById(R.id.ivButtonLockUnlock).getVisibility() == View.VISIBLE);
        Server.broken = "ride_info";
        // The polling meets this error before the lock tap below.
        Server.until(() -> Server.errors.get() == 1);
        // The same error for the ride info after a lock leaves it to the 30 second fallback.
        Server.broken = "ride_info";
        activity.findViewById(R.id.ivButtonLockUnlock).performClick();
        Server.until(() -> lockIcon() == R.drawable.padlock_blue);
        // Two errors in all, one from polling and one from the request after the lock, and still
        // the icon changed.
        assertEquals(2, Server.errors.get());
    }

    @Test
    public void leavingTheRideScreenEndsItsRideInfoPolling() throws Exception {
        startRide("9100000011", "LV:01");
        Server.until(() -> activity.findViewById(R.id.ivButtonLockUnlock).getVisibility() == View.VISIBLE);
        // Back opens MainActivity on a cleared task, so the system finishes and destroys this screen.
        activity.onBackPressed();
        activity.finish();
        controller.pause().stop().destroy();
        // The log of asked queries is cleared after the first idle, so the check below sees only
        // what comes later.
        Server.idle(1);
        Server.asked.clear();
        Server.idle(12);
        // The fragment matches only this rider's ride_info requests, so other traffic can't fail
        // the check.
        assertFalse(Server.asked.stream().anyMatch(query -> query.contains("&action=ride_info&phone=9100000011&")));
    }

    @Test
    public void stoppingTheRideShowsTheBalanceAndLeadsToMainActivity() throws Exception {
        startRide("9100000007", "SP:01");
        // The first stop_ride answer is an HTTP error; the next one stops the ride.
        Server.broken = "stop_ride";
        activity.findViewById(R.id.btn_stop).performClick();
        Server.until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // From the 50 top-up, Rs48.00 means the ride cost 2.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().endsWith("Your current Balance is: Rs48.00"));
        assertEquals(1, Server.errors.get());
        // ride_id back at "0" marks no ride in progress, the default the other tests read.
        assertEquals("0", preferences.getString("ride_id", ""));
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's button click runs as posted work, so the main looper is idled before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertStartsMainActivityOnAClearedTask();
    }

    @Test
    public void stoppingARideThatTheServerHasNotIsAlreadyCompleted() throws Exception {
        Server.signIn("9100000008");
        // A ride id for which the server has no running ride.
        preferences.edit().putString("ride_id", "9999").commit();
        open();
        // An HTTP error for the user status leaves the tap without effect; the next tap goes on.
        Server.broken = "check_user_status";
        activity.findViewById(R.id.btn_stop).performClick();
        Server.until(() -> Server.errors.get() == 1);
        activity.findViewById(R.id.btn_stop).performClick();
        // On the second tap the status check succeeds, the screen reports the ride completed and
        // clears ride_id.
        Server.until(() -> "Your ride is completed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", preferences.getString("ride_id", ""));
        assertStartsMainActivityOnAClearedTask();
    }

    @Test
    public void howToRideAndBackLeadToMainActivity() throws Exception {
        Server.signIn("9100000009");
        open();
        activity.findViewById(R.id.rlHowToRide).performClick();
        // The How to ride dialog has its own ready button, which leads back as well.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ready_to_ride).performClick();
        assertStartsMainActivityOnAClearedTask();
        // Back also starts MainActivity instead of only finishing.
        activity.onBackPressed();
        assertStartsMainActivityOnAClearedTask();
    }

    private void assertStartsMainActivityOnAClearedTask() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Masked, so other flags on the intent don't affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
}
