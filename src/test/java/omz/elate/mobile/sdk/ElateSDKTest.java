/*
 * Robolectric tests that drive the SDK against a local ElateServer. setUp resets the ElateSDK
 * singleton, points SERVER_HOST at a fresh server on a free port, and makes AsyncTasks run inline
 * so the config fetch finishes inside bind. Helpers bind an activity and take the config request
 * off the server queue, advance the main looper past the prompt delay, and run queued services
 * until the server records a request. Tests cover config loading and its fallback, both prompt
 * kinds, tracking, crash and push events, unbinding, and the minTime rule.
 */
package omz.elate.mobile.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import omz.elate.mobile.sdk.gcm.RegistrationIntentService;
import omz.elate.mobile.sdk.model.RatingConfig;
import omz.elate.mobile.sdk.util.PrefsStore;
import server.ElateServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ElateSDKTest {
    /**
     * This list is static, and setUp resets only ElateSDK, not CrashManager, so across tests the
     * crash handler keeps passing throwables to the handler installed below.
     */
    private static final List<Throwable> handedOn = new ArrayList<>();

    static {
        // the app's own handler, there before the SDK's init
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
    }

    private ElateServer server;
    private Application app;
    private String configQuery;

    public static class TestActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
            setContentView(new FrameLayout(this));
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and address() reports the port actually
        // bound.
        server = new ElateServer(0);
        ElateSDK.SERVER_HOST = server.address();
        // As the tests below show, status 2 leads to the app-store dialog and status 1 to the
        // in-app rating snackbar.
        ElateSDK.HARD_CODED_STATUS = 2;
        // AsyncTask work runs on the calling thread, so the config request has reached the server
        // before bind returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        Field instance = ElateSDK.class.getDeclaredField("instance");   // a fresh SDK, as in a new process
        instance.setAccessible(true);
        instance.set(null, null);
        ElateSDK.getInstance().init(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ActivityController<TestActivity> bind() {
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
        ElateSDK.getInstance().bind(controller.get());
        // This poll does not wait. It gives null when no config request arrived, as when the host
        // is unreachable.
        configQuery = server.received.poll();
        return controller;
    }

    private void passDelay() {
        // This assumes the prompt delay of both the served config and the default config is under
        // three seconds.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(ElateSDK.TAG, 0);
    }

    private String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when no dialog was shown or it has been dismissed.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.tvText)).getText().toString() : null;
    }

    /** starts each service the app asked for, as Android would, until the server gets a request; returns its body */
    private String serve(String path) throws Exception {
        for (int i = 0; i < 100; i++) {
            // Robolectric only records startService calls, so each recorded intent is built into
            // its service by class name and started here, letting MyTaskService post.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                Class<?> service = Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(service.asSubclass(Service.class), intent).create().startCommand(0, 1);
            }
            // Waits up to 100 rounds of 50 ms each, about five seconds, because the server logs
            // requests on its own thread.
            String line = server.received.poll(50, TimeUnit.MILLISECONDS);
            if (line != null) {
                assertTrue(line, line.startsWith(path + " "));
                // Lines have the form "path body". For example, "/tracker/ {...}" with path
                // "/tracker/" gives "{...}".
                return line.substring(path.length() + 1);
            }
        }
        throw new AssertionError("nothing reached " + path);
    }

    @Test
    public void bindFetchesConfigAndShowsAppStoreDialog() {
        bind();
        // The query must carry l, a 36-character UUID u, the package name and a version.
        assertTrue(configQuery, configQuery.matches("/config/ l=\\w+&u=[-0-9a-f]{36}&p=" + app.getPackageName() + "&v=.*"));
        // The served config sets trackingHost to the server's own address, and the SDK saves it.
        assertEquals(server.address(), prefs().getString("trackingHost", null));
        passDelay();
        assertEquals("Do you like our app? Rate it in the store!", dialogText());
    }

    @Test
    public void serverDownSavesDefaultConfigAndStillPrompts() {
        // Nothing listens on port 1, so the config fetch fails.
        ElateSDK.SERVER_HOST = "http://127.0.0.1:1";
        bind();
        // With no served config, the saved trackingHost is SERVER_HOST itself.
        assertEquals("http://127.0.0.1:1", prefs().getString("trackingHost", null));
        passDelay();
        assertEquals("External Wie findest Du unsere App?", dialogText());
    }

    @Test
    public void appStoreDialogYesOpensStoreNoDismissesAndNotShownAgain() throws Exception {
        TestActivity activity = bind().get();
        passDelay();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.bYes).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(serve("/tracker/").contains("yesExternal"));
        dialog.findViewById(R.id.bNo).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(serve("/tracker/").contains("noExternal"));
        // After No, a new bind shows no further dialog, so the latest dialog is still the first
        // one.
        bind();
        passDelay();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void internalRatingSendsRatingOrNo() throws Exception {
        ElateSDK.HARD_CODED_STATUS = 1;
        TestActivity activity = bind().get();
        passDelay();
        assertEquals("How do you like our app?", ((TextView) activity.findViewById(R.id.sb_text)).getText().toString());
        ((RatingBar) activity.findViewById(R.id.ratingBar)).setRating(4);
        assertTrue(serve("/rating/").contains("\"r\":4"));
        passDelay();
        assertNull(activity.findViewById(R.id.sb_text));

        // Clearing timeOfLastRating lets the prompt appear again on the next bind.
        prefs().edit().remove("timeOfLastRating").commit();
        activity = bind().get();
        passDelay();
        activity.findViewById(R.id.sb_action).performClick();
        assertTrue(serve("/tracker/").contains("noInternal"));
        passDelay();
        assertNull(activity.findViewById(R.id.sb_text));
    }

    @Test
    public void trackingAndPowerEventsReachTracker() throws Exception {
        HashMap<String, Object> event = new HashMap<>();
        event.put("screen", "home");
        ElateSDK.getInstance().pushTrackingEvent(event);   // before the config is fetched
        JSONObject body = new JSONObject(serve("/tracker/"));
        assertEquals(prefs().getString("uuid", null), body.getString("u"));
        assertEquals(app.getPackageName(), body.getString("p"));
        assertTrue(body.getLong("t") > 0);
        // g holds the event as a JSON string inside the body, so it is parsed a second time.
        assertEquals("home", new JSONObject(body.getString("g")).getString("screen"));
        bind();
        ElateSDK.getInstance().pushPowerActionShare();
        assertEquals("share", new JSONObject(new JSONObject(serve("/tracker/")).getString("g")).getString("a"));
    }

    @Test
    public void uncaughtExceptionSendsCrashAndReachesPreviousHandler() throws Exception {
        bind();
        RuntimeException crash = new RuntimeException("crash");
        // The installed handler is called directly rather than by throwing, so the test thread
        // keeps running.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // The quotes are escaped because the crash event sits as a string inside the JSON body.
        assertTrue(serve("/tracker/").contains("\\\"a\\\":\\\"crash\\\""));
        // Passing this check shows the SDK's handler passed the same throwable on to the handler
        // installed in the static block.
        assertSame(crash, handedOn.get(handedOn.size() - 1));
    }

    @Test
    public void registrationSendsTokenAndMarksItSent() throws Exception {
        assertNull("no Play services: no registration", shadowOf(app).getNextStartedService());
        bind();
        // The service is started by hand, and the stub InstanceID makes a UUID token without any
        // network call.
        Robolectric.buildService(RegistrationIntentService.class).create().startCommand(0, 1);
        assertFalse(new JSONObject(serve("/push/config/")).getString("tk").isEmpty());
        assertTrue(new PrefsStore(prefs()).isGcmTokenSent());
    }

    @Test
    public void unbindOrDestroyBeforeDelayShowsNoPrompt() {
        TestActivity first = bind().get();
        TestActivity second = bind().get();
        ElateSDK.getInstance().unbind(first);
        assertSame("unbinding an earlier activity keeps the later one", second, ElateSDK.getInstance().getActivity());
        ActivityController<TestActivity> controller = bind();
        // Destroying the bound activity reaches ActivityTracker.onActivityDestroyed, which clears
        // the SDK's activity.
        controller.pause().stop().destroy();
        assertNull(ElateSDK.getInstance().getActivity());
        // Unbinding straight after bind means no dialog exists once the delay has passed.
        ElateSDK.getInstance().unbind(bind().get());
        passDelay();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void ratingIsDueOnlyAfterMinTimeInDays() throws Exception {
        RatingConfig config = new RatingConfig(new JSONObject("{\"messageInternal\":\"i\",\"messageExternal\":\"e\","
                + "\"minTime\":2,\"status\":1,\"timeDelay\":5,\"isTraining\":1,\"trackingHost\":\"h\"}"));
        long day = 24L * 60 * 60 * 1000;
        // minTime is 2 days, so a rating one day ago is not yet due while one three days ago is.
        assertFalse(config.isRatingDue(System.currentTimeMillis() - day));
        assertTrue(config.isRatingDue(System.currentTimeMillis() - 3 * day));
    }
}
