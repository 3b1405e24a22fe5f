package com.cymetra.rideabird;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import io.reactivex.schedulers.TestScheduler;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import retrofit2.Retrofit;
import rideserver.RideServer;

/**
 * The ride server stand-in, started once on a free loopback port that the app is pointed at, and
 * the steps that the tests share: the rider's SMS, signing in, playing a bird, waiting for the app,
 * an HTTP error for one request.
 */
class Server {
    static String sms = "";
    static RideServer server;
    static final TestScheduler ticks = new TestScheduler();
    /** The queries of the requests that reached the server since the last clear, each between '&'s. */
    static final List<String> asked = new CopyOnWriteArrayList<>();
    /** The next request with this action is answered with an HTTP 500 error with no body. */
    static volatile String broken = "";
    static final AtomicInteger errors = new AtomicInteger();

    static void start() throws Exception {
        broken = "";
        errors.set(0);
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
            // The app's requests to the server pass a relay, which answers the broken action itself.
            HttpServer relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            relay.createContext("/", exchange -> {
                String query = "&" + exchange.getRequestURI().getRawQuery() + "&";
                asked.add(query);
                if (query.contains("&action=" + broken + "&")) {
                    broken = "";
                    errors.incrementAndGet();
                    exchange.sendResponseHeaders(500, -1);
                } else {
                    URL direct = new URL("http://127.0.0.1:" + server.port() + exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery());
                    byte[] body = read(direct.openConnection(Proxy.NO_PROXY).getInputStream()).getBytes("UTF-8");
                    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            relay.start();
            List<Proxy> toRelay = Collections.singletonList(new Proxy(Proxy.Type.HTTP, relay.getAddress()));
            ProxySelector system = ProxySelector.getDefault();
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    return "http".equals(uri.getScheme()) && uri.getPort() == server.port() ? toRelay : system.select(uri);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress address, IOException e) {
                    system.connectFailed(uri, address, e);
                }
            });
        }
    }

    static String otp() {
        return sms.substring(sms.length() - 4);
    }

    static JSONObject get(String path) throws Exception {
        return new JSONObject(read(new URL("http://127.0.0.1:" + server.port() + "/api/" + path).openStream()));
    }

    private static String read(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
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
            step();
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("the app did not get there");
        }
    }

    /** Lets the app's clocks and the server's answers run for this many seconds of the app's clock. */
    static void idle(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            step();
        }
    }

    private static void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ticks.advanceTimeBy(100, TimeUnit.MILLISECONDS);
        Thread.sleep(5);
    }

    /** The text of the Alerter banner on top of the activity, if one shows. */
    static String alert(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View top = decor.getChildAt(decor.getChildCount() - 1);
        return top instanceof TextView ? ((TextView) top).getText().toString() : null;
    }
}
