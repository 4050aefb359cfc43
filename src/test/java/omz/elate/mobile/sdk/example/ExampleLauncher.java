/*
 * Runs a small example app under Robolectric against a separately started server. The app takes
 * the SDK's host and status from system properties and calls init. The activity binds in onCreate
 * and unbinds in onDestroy. The test then waits past the saved prompt delay, runs the services the
 * SDK queued, and prints which prompt, if any, appeared.
 */
package omz.elate.mobile.sdk.example;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import omz.elate.mobile.sdk.ElateSDK;
import omz.elate.mobile.sdk.R;
import omz.elate.mobile.sdk.util.PrefsStore;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: an example app, with Robolectric as its Android host; not part of the default test run.
 * Start the server stand-in first (java stubs/server/ElateServer.java 8081), then
 * mvn -B -q test -Dtest=ExampleLauncher -Delate.host=http://127.0.0.1:8081 -Delate.status=1
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleLauncher.ExampleApp.class)
public class ExampleLauncher {

    public static class ExampleApp extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            // The -Delate.host and -Delate.status properties override these defaults. Status
            // defaults to 2, the app-store dialog.
            ElateSDK.SERVER_HOST = System.getProperty("elate.host", "http://127.0.0.1:8081");
            ElateSDK.HARD_CODED_STATUS = Integer.getInteger("elate.status", 2);
            // Init runs in Application.onCreate, so it is done before any activity calls bind.
            ElateSDK.getInstance().init(this);
        }
    }

    public static class ExampleActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
            TextView content = new TextView(this);
            content.setText("Example app");
            setContentView(content);
            ElateSDK.getInstance().bind(this);
        }

        @Override
        protected void onDestroy() {
            // This pairs with bind in onCreate, so the SDK does not keep this activity once it is
            // destroyed.
            ElateSDK.getInstance().unbind(this);
            super.onDestroy();
        }
    }

    @Test
    public void start() throws Exception {
        // the host runs the SDK's background work (the config request) at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Reads back the config that bind just saved. The delay is used as milliseconds, and one
        // extra second ensures the delayed prompt has run.
        long delay = new PrefsStore(app.getSharedPreferences(ElateSDK.TAG, 0)).loadRatingConfig().getTimeDelay();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(delay + 1000));
        // Robolectric only records started services, so each one is built and run here, which lets
        // MyTaskService post to the server.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("starting " + intent.getComponent().getShortClassName());
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(service.asSubclass(Service.class), intent).create().startCommand(0, 1);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no snackbar was attached to this activity.
        TextView snackbarText = activity.findViewById(R.id.sb_text);
        if (dialog != null && dialog.isShowing()) {
            System.out.println("app-store dialog: " + ((TextView) dialog.findViewById(R.id.tvText)).getText());
        } else if (snackbarText != null) {
            System.out.println("in-app rating snackbar: " + snackbarText.getText());
        } else {
            System.out.println("no prompt");
        }
    }
}
