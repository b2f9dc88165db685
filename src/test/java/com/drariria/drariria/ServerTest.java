package com.drariria.drariria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.drariria.drariria.Activities.MainActivity;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Starts the server stand-in for each test and points the app at it through "server_url", as a
 * fresh install would be; the app's singletons start anew, as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        Field appData = AppDataManager.class.getDeclaredField("instance");
        appData.setAccessible(true);
        appData.set(null, null);
        AppDatabase.instance = null;
        prefs().edit().putString("server_url", server.url()).apply();
        // The host creates Picasso's provider before any activity, as a device does.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Opens MainActivity as on a later launch and waits until it has the categories. */
    protected static MainActivity startWithCategories() {
        prefs().edit().putString("first_launch", "false").apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> AppDataManager.getInstance().getCategoryNames(main) != null);
        return main;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper, where Volley answers, until the condition holds (a slow answer takes 11 s). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out");
    }

    /** Sends the body (none: a GET) to the server stand-in with the token; the caller reads the answer. */
    protected HttpURLConnection call(String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        return c;
    }

    /** The server's answer to signing in. */
    protected JSONObject login(String email, String password) throws Exception {
        return new JSONObject(new String(call("/api/login", "", "{\"email\":\"" + email + "\",\"password\":\""
                + password + "\"}").getInputStream().readAllBytes(), "UTF-8"));
    }

    /** Starts the activity that the given one has just started, as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
