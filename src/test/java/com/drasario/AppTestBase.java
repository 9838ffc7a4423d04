/*
 * Base class for Robolectric tests. Once per class it starts WapoServer and installs a URL content
 * handler for images. Before each test it resets the server, grabs the application, gives it a
 * location, and puts WapoApplication's static flags back to their cold-start values. Static
 * helpers sign the seeded account in, pump the main looper until a condition holds or time runs
 * out, and search view trees for text. Tests call settle after any action that hands work to other
 * threads, because the main looper runs queued work only when it is pumped.
 */
package com.drasario;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drasario.server.WapoServer;
import com.drasario.utils.PrimitiveDataStorage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The device and the network around the app: the server stand-in, a location fix, the app's process-wide
 * flags as a cold start leaves them, and the seeded account when a test signs in. TLS is the JDK's own (Conscrypt,
 * Robolectric's default provider, can't set up the JDK's https client for the server stand-in's certificate).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestBase {

    /**
     * Assigned again before each test.
     */
    protected Application app;

    @BeforeClass
    public static void startServer() {
        // Runs once per test class. WapoServer.reset is called before each test instead.
        WapoServer.start();
    }

    /** As on Android, URL.getContent() of an image is its stream (the JDK's own handlers make AWT image sources). */
    @BeforeClass
    public static void imagesAsStreams() {
        try {
            // The JVM accepts this factory only once per process and throws an Error on later
            // calls. Catching it lets a second test class run. Returning null for other types
            // keeps the default handlers for them.
            URLConnection.setContentHandlerFactory(mime -> !mime.startsWith("image/") ? null : new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySet) {
        }
    }

    @Before
    public void setUpDevice() {
        WapoServer.reset();
        app = RuntimeEnvironment.getApplication();
        giveLocation(app);
        // These statics live for the whole JVM, so a previous test's values would otherwise carry
        // into this one.
        WapoApplication.gShouldCheckIsBanned = true;
        WapoApplication.gShouldShowSplashScreen = true;
        WapoApplication.gShouldPossiblyShowLockedScreen = true;
        WapoApplication.gHasShownLoginCreateView = false;
        WapoApplication.gLocLastKnown = null;
        WapoApplication.gDtLastGlobalOnPause = null;
    }

    /** The device's location provider has a fix near the seeded people. */
    public static void giveLocation(Application app) {
        // Permissions are granted first. The shadow LocationManager then reports an enabled
        // network provider whose last fix is at WapoServer's seeded coordinates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(WapoServer.LAT);
        fix.setLongitude(WapoServer.LON);
        // Stamped with the current time, so the fix is fresh when the app checks its age.
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    /** This device holds the seeded account, as after a login. */
    public static void signIn(Context context) {
        // Stores the seeded id and both udid strings under these keys, so the app behaves as
        // though it had already logged in.
        WapoApplication.setAccountId(context, WapoServer.TEST_ID);
        PrimitiveDataStorage.saveString(context, "keyAccountUdid", WapoServer.TEST_UDID);
        PrimitiveDataStorage.saveString(context, "kUdidSecure", WapoServer.TEST_UDID_SECURE);
    }

    /** Runs the main looper, its clock keeping pace, while the app's worker threads and the server answer, until the condition holds. */
    public static void settle(Callable<Boolean> until) {
        // A 15 second cap. When it is reached settle returns without failing, so callers assert
        // the result afterwards.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                // Advances the looper's clock by 50 ms and runs what falls due. The sleep below
                // then gives worker threads and the server real time to answer.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                if (until.call() || System.currentTimeMillis() > end) return;
                Thread.sleep(50);
            }
        } catch (Exception e) {
            // Any exception from the condition or from the sleep fails the test as an
            // AssertionError.
            throw new AssertionError(e);
        }
    }

    /** Lets the looper and the worker threads run for a while. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Built on the other settle, so a wait longer than 15 seconds still stops at the cap.
        settle(() -> System.currentTimeMillis() > end);
    }

    /** The first view below this one that shows exactly this text. */
    public static View findByText(View view, String text) {
        // Depth-first and pre-order, and returns null when nothing matches. contentEquals compares
        // with any CharSequence, so styled text also matches on its characters.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findByText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
