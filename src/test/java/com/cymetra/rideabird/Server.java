package com.cymetra.rideabird;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Scanner;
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

    static void start() throws Exception {
        if (server == null) {
            System.setOut(new PrintStream(System.out, true) {
                @Override
                public void println(String line) {
                    sms = line;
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

    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("the app did not get there in 5 s");
        }
    }
}
