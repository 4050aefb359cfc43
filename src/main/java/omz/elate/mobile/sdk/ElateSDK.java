/*
 * Entry point of a singleton SDK that collects usage events and shows a rating prompt inside the
 * host app. The host calls init once with an Application or Context to register the crash manager
 * and create the preference store, then calls bind with each foreground Activity. bind downloads a
 * rating configuration on a background task, and when that task finishes a delayed runnable picks
 * the internal or the app store prompt. The push methods wrap events in JSON and hand them to
 * MyTaskService for delivery to the tracking host. The app context and activity are held only
 * weakly, so each use first checks that they are still alive.
 */
package omz.elate.mobile.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

import omz.elate.mobile.sdk.model.ColorScheme;
import omz.elate.mobile.sdk.model.RatingConfig;
import omz.elate.mobile.sdk.util.DialogHelper;
import omz.elate.mobile.sdk.util.NetworkUtils;
import omz.elate.mobile.sdk.util.PlayServicesChecker;
import omz.elate.mobile.sdk.util.PrefsStore;
import omz.elate.mobile.sdk.util.ReferenceUtils;
import omz.elate.mobile.sdk.gcm.RegistrationIntentService;
import omz.elate.mobile.sdk.managers.ActivityTracker;
import omz.elate.mobile.sdk.managers.CrashManager;
import omz.elate.mobile.sdk.services.MyTaskService;

import org.json.JSONException;
import org.json.JSONObject;

public class ElateSDK {
    public static final String TAG = ElateSDK.class.getSimpleName();
    // selects the rating dialog: 1 = internal rating, 2 = app store rating, anything else = none
    public static int HARD_CODED_STATUS = 0;
    // the SDK's server: configuration from SERVER_HOST + "/config/", events to the config's trackingHost
    // (to SERVER_HOST until the config is fetched); HTTPS, so the config can't be altered on the way
    public static String SERVER_HOST = "https://203.0.113.10:8081";

    /**
     * Created together with the singleton, so it posts to the looper of the thread that first
     * called getInstance; the delayed rating check runs there.
     */
    private Handler handler = new Handler();

    /**
     * Shared singleton, created lazily by getInstance and reused afterwards.
     */
    private static ElateSDK instance;
    private PrefsStore prefs;
    private WeakReference<Context> appContext;
    private WeakReference<Activity> activityRef;
    /**
     * Configuration from the latest fetch, written by ConfigFetchTask on its background thread;
     * while it is null, getTrackingHost falls back to SERVER_HOST.
     */
    private RatingConfig ratingConfig;
    private ColorScheme colors;
    /**
     * Display name of the default locale's language, captured at bind and sent as the l parameter
     * of the config request.
     */
    private String language;

    /**
     * Creates the instance on the first call and returns the same one afterwards; the constructor
     * sets nothing up, so init must still run before prefs or the context are read.
     */
    public static ElateSDK getInstance() {
        if (instance == null) {
            instance = new ElateSDK();
        }
        return instance;
    }

    /**
     * init elate from your application
     */
    public void init(Application application) {
        // The application context is stored, not the Application itself; it is held weakly, so
        // event methods silently skip sending once it is gone.
        appContext = new WeakReference<>(application.getApplicationContext());
        CrashManager.getInstance().register();

        // Creating the store seeds the package name and a random UUID on first run; it must exist
        // before initGcm, which reads the token-sent flag from it.
        prefs = new PrefsStore(application.getSharedPreferences(TAG, 0), application.getPackageName());
        initGcm(application);
    }

    private void initGcm(Application application) {
//        checking for right library on runtime
        boolean isPlayServicesAvailable = PlayServicesChecker.isAvailable(application);

        if (isPlayServicesAvailable) {
            // The registration service is started only while the stored gcmTokenSent flag is
            // false.
            if (!prefs.isGcmTokenSent()) {
                Intent intentService = new Intent(application, RegistrationIntentService.class);
                application.startService(intentService);
            }
        }
    }

    /**
     * Same setup as init(Application) but without push registration; the context is stored as
     * given, not converted to the application context.
     */
    public void init(Context context) {
        appContext = new WeakReference<>(context);
        CrashManager.getInstance().register();

        prefs = new PrefsStore(context.getSharedPreferences(TAG, 0), context.getPackageName());
    }

    /**
     * Returns null once unbind has cleared the reference or the activity has been collected.
     */
    public Activity getActivity() {
        if (ReferenceUtils.isAlive(activityRef)) {
            return activityRef.get();
        }
        return null;
    }

    public void bind(Activity activity) {
        activityRef = new WeakReference<>(activity);
        // Refreshed on every bind, so a locale change is picked up the next time an activity
        // binds.
        language = Locale.getDefault().getDisplayLanguage();

        colors = new ColorScheme(Color.WHITE, Color.BLACK, Color.BLUE);

        // Each bind starts a new download, and each finished download schedules its own rating
        // check; it returns at once when init has not stored a live context.
        fetchConfiguration();

        ActivityTracker.getInstance().init(activity.getApplication());
        ActivityTracker.getInstance().setActivity(activity);
    }

    /**
     * Reads the config back from prefs, where ConfigFetchTask has just saved it, and waits its
     * timeDelay in ms before deciding; with the fallback config that wait is 1000 ms.
     */
    private void fireRatingDialogProcess() {
        final RatingConfig config = prefs.loadRatingConfig();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity may have been unbound or collected during the delay; then no prompt
                // is shown and no rating time is recorded.
                if (!ReferenceUtils.isAlive(activityRef)) {
                    return;
                }
                // The branch comes from the static HARD_CODED_STATUS, not from the fetched status,
                // so with its initial 0 neither case runs.
                switch (HARD_CODED_STATUS) {
                    case 1:
                        // The due check uses the ratingConfig field while the message comes from
                        // the config loaded above; right after a fetch both hold the same values.
                        // For example, with minTime of one day and the last prompt 30 hours ago,
                        // the prompt is due.
                        if (ratingConfig.isRatingDue(prefs.getTimeOfLastRating())) {
                            activityRef.get().runOnUiThread(new InternalRatingTask(getInstance(), colors, config.getInternalMessage(), prefs));
                        }
                        break;
                    case 2:
                        if (ratingConfig.isRatingDue(prefs.getTimeOfLastRating())) {
                            activityRef.get().runOnUiThread(new AppStoreRatingTask(getInstance(), colors, config.getExternalMessage(), prefs));
                        }
                        break;
                }
            }
        }, config.getTimeDelay());
    }

    /**
     * unbind elate from your activity
     */
    public void unbind(Activity activity) {
        // Only the currently bound activity is cleared, so a late unbind from an older activity
        // leaves a newer binding in place.
        if (getActivity() == activity) {
            activityRef = null;
        }
    }

    /**
     * A JSONException while building the body drops the event without logging, and nothing is
     * scheduled once the app context is gone.
     */
    public void pushTrackingEvent(HashMap<String, Object> message) {
        Log.d(TAG, "pushTrackingEvent()");
        try {
            String body = buildRequestBody(message);
            if (ReferenceUtils.isAlive(appContext)) {
                MyTaskService.scheduleRequest(appContext.get(), getTrackingHost() + "/tracker/", body);
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Sends the one-entry event {"a": event}; the named methods below use it with share, crash,
     * noExternal, noInternal and yesExternal.
     */
    public void pushPowerEvent(String event) {
        HashMap<String, Object> message = new HashMap<>();
        message.put("a", event);
        try {
            String body = buildRequestBody(message);
            if (ReferenceUtils.isAlive(appContext)) {
                MyTaskService.scheduleRequest(appContext.get(), getTrackingHost() + "/tracker/", body);
            }
        } catch (JSONException ignored) {
        }
    }

    public void pushPowerActionShare() {
        Log.d(TAG, "pushPowerActionShare()");
        pushPowerEvent("share");
    }

    public void pushPowerEventCrash() {
        Log.d(TAG, "pushPowerEventCrash()");
        pushPowerEvent("crash");
    }

    public void pushNoToExternalRating() {
        Log.d(TAG, "pushNoToExternalRating()");
        pushPowerEvent("noExternal");
    }

    public void pushNoToInternalRating() {
        Log.d(TAG, "pushNoToInternalRating()");
        pushPowerEvent("noInternal");
    }

    public void pushYesToExternalRating() {
        Log.d(TAG, "pushYesToExternalRating()");
        pushPowerEvent("yesExternal");
    }

    /**
     * Wraps an event in the common envelope: u the stored UUID, p the package name, t the current
     * time in ms, and g the event serialized as a JSON string rather than a nested object. For
     * example, pushPowerEvent("share") yields g = "{\"a\":\"share\"}" inside the outer object.
     */
    private String buildRequestBody(HashMap<String, Object> message) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("u", prefs.getUuid());
        obj.put("p", prefs.getPackageName());
        obj.put("t", System.currentTimeMillis());

        JSONObject event = new JSONObject(message);

        obj.put("g", event.toString());
        return obj.toString();
    }

    /**
     * Unlike the event methods, adds v the app version name and r the star value, posts to
     * /rating/ and passes a JSONException on to the caller.
     */
    public void pushInternalRatingResult(float result) throws JSONException {
        Log.d(TAG, "pushInternalRatingResult()");

        JSONObject obj = new JSONObject();
        obj.put("u", prefs.getUuid());
        obj.put("p", prefs.getPackageName());
        obj.put("t", System.currentTimeMillis());
        obj.put("v", getAppVersionName());
        obj.put("r", result);

        if (ReferenceUtils.isAlive(appContext)) {
            MyTaskService.scheduleRequest(appContext.get(), getTrackingHost() + "/rating/", obj.toString());
        }
    }

    /**
     * Carries no timestamp; only u, p and the token under tk go to /push/config/.
     */
    public void pushPushDeviceToken(String token) throws JSONException {
        Log.d(TAG, "pushPushDeviceToken()");

        JSONObject obj = new JSONObject();
        obj.put("u", prefs.getUuid());
        obj.put("p", prefs.getPackageName());
        obj.put("tk", token);

        if (ReferenceUtils.isAlive(appContext)) {
            MyTaskService.scheduleRequest(appContext.get(), getTrackingHost() + "/push/config/", obj.toString());
        }
    }

    /**
     * Before the first fetch completes, requests go to SERVER_HOST; afterwards they go to the host
     * named in the fetched or fallback config.
     */
    private String getTrackingHost() {
        return ratingConfig == null ? SERVER_HOST : ratingConfig.getTrackingHost();
    }

    private void fetchConfiguration() {
        if (!ReferenceUtils.isAlive(appContext)) {
            return;
        }
        // The base URL and this query string are handed to the task as two separate parameters,
        // which fetchConfig reads back as params[0] and params[1].
        String params = "?l=" + language + "&u=" + prefs.getUuid() + "&p=" + prefs.getPackageName() + "&v=" + getAppVersionName();

        new ConfigFetchTask().execute(SERVER_HOST + "/config/", params);
    }

    /**
     * Returns versionName from the package manager, or an empty string when the package lookup
     * fails.
     */
    private String getAppVersionName() {
        Context context = appContext.get();
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return pInfo == null ? "" : pInfo.versionName;
    }

    /**
     * Runs through runOnUiThread and stamps the last rating time as soon as the dialog is shown,
     * so the minTime wait counts from display, whatever the user answers.
     */
    private static class AppStoreRatingTask extends RatingTaskBase implements Runnable {

        public AppStoreRatingTask(ElateSDK sdk, ColorScheme colors, String message, PrefsStore prefs) {
            super(sdk, colors, message, prefs);
        }

        @Override
        public void run() {
            Log.d(TAG, "App Store Rating dialog shown");
            // R.layout.dialog_layout must contain the bYes, bNo and tvText views that showDialog
            // looks up and uses.
            DialogHelper.showDialog(sdk.getActivity(), R.layout.dialog_layout, message);
            prefs.saveLastRatingTime();
        }


    }

    /**
     * Shows the snackbar star rating and, like the store task, stamps the last rating time when it
     * is shown.
     */
    private static class InternalRatingTask extends RatingTaskBase implements Runnable {
        public InternalRatingTask(ElateSDK sdk, ColorScheme colors, String message, PrefsStore prefs) {
            super(sdk, colors, message, prefs);
        }

        @Override
        public void run() {
            Log.d(TAG, "Internal Rating dialog shown");
            DialogHelper.showInternalRating(sdk, colors, message);
            prefs.saveLastRatingTime();
        }
    }

    /**
     * Holds the values both tasks need; they are captured when the delayed check creates the task.
     */
    private static class RatingTaskBase {
        protected ElateSDK sdk;
        protected ColorScheme colors;
        protected PrefsStore prefs;
        protected String message;

        public RatingTaskBase(ElateSDK sdk, ColorScheme colors, String message, PrefsStore prefs) {
            this.sdk = sdk;
            this.colors = colors;
            this.prefs = prefs;
            this.message = message;
        }
    }

    /**
     * An inner class rather than a static one, so it can write the outer ratingConfig field and
     * call fireRatingDialogProcess; doInBackground runs off the main thread, onPostExecute on it.
     */
    private class ConfigFetchTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            return fetchConfig(params);
        }

        protected Boolean fetchConfig(String... params) {
            JSONObject json;
            String url = params[0];
            String apiParams = params[1];

            try {
                String response = NetworkUtils.request(url, apiParams);
                json = new JSONObject(response);

                ratingConfig = new RatingConfig(json);
                // Saved before returning so that fireRatingDialogProcess, which reads from prefs,
                // sees this config.
                prefs.saveRatingConfig(ratingConfig);
                return true;
            } catch (Exception e) {
                e.printStackTrace();

                // Any failure, network or parsing, falls back to a built-in config: status
                // HARD_CODED_STATUS, 1000 ms delay, training on, SERVER_HOST as tracking host and
                // minTime 0, so a prompt is due whenever any time has passed since the last one.
                ratingConfig = new RatingConfig("Internal Wie findest Du unsere App?", "External Wie findest Du unsere App?", HARD_CODED_STATUS, 1000L, true,
                        SERVER_HOST,
                        0);
                prefs.saveRatingConfig(ratingConfig);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onConfigLoaded(result);
        }

        /**
         * The result is ignored: the rating check is scheduled whether the fetch succeeded or the
         * fallback was used.
         */
        protected void onConfigLoaded(Boolean result) {
            fireRatingDialogProcess();
        }
    }
}
