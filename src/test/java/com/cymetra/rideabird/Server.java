package com.cymetra.rideabird;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.reactivex.schedulers.TestScheduler;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import retrofit2.Retrofit;
import rideserver.RideServer;

/**
 * The ride server stand-in, started once on a free loopback port that the app is pointed at, and
 * the steps that the tests share: the rider's SMS, signing in, playing a bird, waiting for the app.
 */
class Server {
    static String sms = "";
    static RideServer server;
    static final TestScheduler ticks = new TestScheduler();

    static void start() throws Exception {
        if (server == null) {
            System.setOut(new PrintStream(System.out, true) {
                @Override
                public void println(String line) {
                    sms = line.startsWith("SMS to ") ? line : sms;
                    super.println(line);
                }
            });
            // Retrofit answers on the main thread only on Android's VM; Robolectric runs on the JVM.
            String vm = System.getProperty("java.vm.name");
            System.setProperty("java.vm.name", "Dalvik");
            new Retrofit.Builder();
            System.setProperty("java.vm.name", vm);
            server = RideServer.start(0);
            System.setProperty("rideabird.server", "http://127.0.0.1:" + server.port() + "/");
        }
    }

    static String otp() {
        return sms.substring(sms.length() - 4);
    }

    static JSONObject get(String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + server.port() + "/api/" + path).openStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /** Registers and logs in a new rider through the server, with the answers stored as the app stores them. */
    static String signIn(String phone) throws Exception {
        get("actions.php?action=register&phone=" + phone + "&email=rider@mail.example");
        String key = get("actions.php?action=login&phone=" + phone + "&otp=" + otp()).getString("key");
        RuntimeEnvironment.getApplication().getSharedPreferences("mypreference", Context.MODE_PRIVATE).edit()
                .putString("phone", phone).putString("key", key).putString("email", "rider@mail.example").commit();
        return key;
    }

    /** Lets the app's clocks and the server's answers run until done, for at most 60 s of the app's clock. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ticks.advanceTimeBy(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("the app did not get there");
        }
    }

    /** The text of the Alerter banner on top of the activity, if one shows. */
    static String alert(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View top = decor.getChildAt(decor.getChildCount() - 1);
        return top instanceof TextView ? ((TextView) top).getText().toString() : null;
    }
}
