/*
 * Fetches a GCM token for the sender id held in the app's resources, hands it to
 * ElateSDK.pushPushDeviceToken, and then records in the SDK's preferences that the token was sent.
 * Any exception along the way is only logged.
 */
package omz.elate.mobile.sdk.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import omz.elate.mobile.sdk.ElateSDK;
import omz.elate.mobile.sdk.R;
import omz.elate.mobile.sdk.util.PrefsStore;

/**
 * gets the GCM token and hands it to the SDK to send; marks it sent once that is scheduled
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = RegistrationIntentService.class.getSimpleName();

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            ElateSDK.getInstance().pushPushDeviceToken(token);
            // This line is reached only when the token fetch and pushPushDeviceToken both return
            // without throwing, so a failure leaves the sent flag unset.
            new PrefsStore(getSharedPreferences(ElateSDK.TAG, 0)).setGcmTokenSent(true);
        } catch (Exception e) {
            Log.e(TAG, "GCM registration failed", e);
        }
    }
}
