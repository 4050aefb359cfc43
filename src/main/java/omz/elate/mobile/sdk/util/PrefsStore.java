/*
 * Keeps the SDK's persistent values in one SharedPreferences file: the UUID, the package name, the
 * push-token flag, the last rating time and the rating config fields. The file is held weakly;
 * each accessor checks it first and falls back when it is gone, to an empty string, false, null
 * for the config, or the current time for the last rating. Writes use apply, which updates memory
 * at once and saves to disk in the background.
 */
package omz.elate.mobile.sdk.util;

import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.UUID;

import omz.elate.mobile.sdk.model.RatingConfig;

public class PrefsStore {
	WeakReference<SharedPreferences> prefsRef;

	/**
	 * On first run stores the given package name and a random UUID; later runs keep the stored
	 * values, so the UUID stays the same across launches.
	 */
	public PrefsStore(SharedPreferences sharedPrefs, String packageName) {
		prefsRef = new WeakReference<>(sharedPrefs);

		if (getPackageName().isEmpty()) {
			setPackageName(packageName);
		}

		if (getUuid().isEmpty()) {
			resetUuid();
		}
	}

	/**
	 * Skips the seeding, so getUuid and getPackageName return empty strings until something sets
	 * them.
	 */
	public PrefsStore(SharedPreferences sharedPrefs) {
		prefsRef = new WeakReference<>(sharedPrefs);
	}

	public void setGcmTokenSent(boolean sent){
		if(ReferenceUtils.isAlive(prefsRef)){
			prefsRef.get().edit().putBoolean("gcmTokenSent", sent).apply();
		}
	}

	public boolean isGcmTokenSent(){
		if(ReferenceUtils.isAlive(prefsRef)){
			return prefsRef.get().getBoolean("gcmTokenSent", false);
		}
		return false;
	}

	public String getUuid() {
		if (ReferenceUtils.isAlive(prefsRef)) {
			return prefsRef.get().getString("uuid", "");
		}
		return "";
	}

	public void saveLastRatingTime() {
		if (ReferenceUtils.isAlive(prefsRef)) {
			prefsRef.get().edit().putLong("timeOfLastRating", System.currentTimeMillis()).apply();
		}
	}

	public long getTimeOfLastRating() {
		if (ReferenceUtils.isAlive(prefsRef)) {
			return prefsRef.get().getLong("timeOfLastRating", 0);
		}
		// When the preferences are gone, the current time is returned, so isRatingDue sees about 0
		// ms elapsed and does not fire for any minTime of 0 or more.
		return System.currentTimeMillis();
	}

	public String getPackageName() {
		if (ReferenceUtils.isAlive(prefsRef)) {
			return prefsRef.get().getString("packageName", "");
		}
		return "";
	}

	public void resetUuid() {
		if (ReferenceUtils.isAlive(prefsRef)) {
			prefsRef.get().edit().putString("uuid", UUID.randomUUID().toString()).apply();
		}
	}

	public void setPackageName(String packageName) {
		if (ReferenceUtils.isAlive(prefsRef)) {
			prefsRef.get().edit().putString("packageName", packageName).apply();
		}
	}

	/**
	 * The keys must match those read by RatingConfig(SharedPreferences); minTime is stored in ms,
	 * already converted from days.
	 */
	public void saveRatingConfig(RatingConfig ratingConfig) {
		if (ReferenceUtils.isAlive(prefsRef)) {
			SharedPreferences.Editor editor = prefsRef.get().edit();
			editor.putLong("timeDelay", ratingConfig.getTimeDelay());
			editor.putString("messageExternal", ratingConfig.getExternalMessage());
			editor.putString("messageInternal", ratingConfig.getInternalMessage());
			editor.putInt("status", ratingConfig.getStatus());
			editor.putBoolean("isTraining", ratingConfig.isTraining());
			editor.putString("trackingHost", ratingConfig.getTrackingHost());
			editor.putLong("minTime", ratingConfig.getMinTime());
			editor.apply();
		}
	}

	public RatingConfig loadRatingConfig() {
		if (ReferenceUtils.isAlive(prefsRef)) {
			return new RatingConfig(prefsRef.get());
		}
		return null;
	}
}
