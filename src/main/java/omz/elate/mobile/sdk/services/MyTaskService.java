/*
 * scheduleRequest packs a URL and a JSON body into an intent and starts this service.
 * onHandleIntent then posts the body with NetworkUtils.post on the IntentService worker thread. A
 * failed request is logged and dropped.
 */
package omz.elate.mobile.sdk.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

import omz.elate.mobile.sdk.util.NetworkUtils;

/**
 * sends the SDK's events to its server in the background
 */
public class MyTaskService extends IntentService {
    private static final String TAG = MyTaskService.class.getSimpleName();
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_BODY = "body";

    public MyTaskService() {
        super(TAG);
    }

    /**
     * Returns at once. Requests run later, one intent at a time in start order, off the caller's
     * thread.
     */
    public static void scheduleRequest(Context context, String url, String body) {
        Intent intent = new Intent(context, MyTaskService.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_BODY, body);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        try {
            // The response body is discarded. HTTP statuses of 400 and above arrive here as an
            // IOException thrown by NetworkUtils.read.
            NetworkUtils.post(url, intent.getStringExtra(EXTRA_BODY));
        } catch (IOException e) {
            Log.e(TAG, "request to " + url + " failed", e);
        }
    }
}
