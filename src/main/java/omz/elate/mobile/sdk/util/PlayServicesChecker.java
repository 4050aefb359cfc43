/*
 * Reports whether Google Play services are ready, returning true only for SUCCESS.
 */
package omz.elate.mobile.sdk.util;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class PlayServicesChecker {
	private final static String TAG = GooglePlayServicesUtil.class.getSimpleName();

	public static boolean isAvailable(Context context) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (resultCode != ConnectionResult.SUCCESS) {
			// A user-recoverable error also yields false, only without the log line; no resolution
			// dialog is offered.
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				return false;
			} else {
				Log.e(TAG, "Google play services are not available on this device");
				return false;
			}
		}
		return true;
	}
}
