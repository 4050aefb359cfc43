/*
 * Holds the rating prompt settings: the two messages, a status, the delay before the check, a
 * training flag, the tracking host and the minimum wait between prompts in ms. It is built from
 * the server's JSON, from explicit values for the fallback, or from the keys
 * PrefsStore.saveRatingConfig writes, and isRatingDue compares the elapsed time with minTime.
 */
package omz.elate.mobile.sdk.model;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingConfig {
    private boolean isTraining;
    private String internalMessage = "";
    private String externalMessage = "";
    private int status;
    private long timeDelay;
    private String trackingHost;
    private long minTime;
    private long timestampLastRatingShown;

    public RatingConfig(JSONObject json) {
        // Fields are read in order, so the first missing or mistyped key stops the rest and later
        // fields keep their defaults ("" for messages, 0 for numbers, false, a null host). The
        // days-to-ms conversion multiplies by a long, so for example 30 days gives 2,592,000,000
        // ms without int overflow.
        try {
            internalMessage = json.getString("messageInternal");
            externalMessage = json.getString("messageExternal");
            // minTime is sent in days
            minTime = json.getInt("minTime") * 24L * 60 * 60 * 1000;
            status = json.getInt("status");
            timeDelay = json.getLong("timeDelay");
            isTraining = json.getInt("isTraining") == 1;
            trackingHost = json.getString("trackingHost");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public RatingConfig(String internalMessage, String externalMessage, int status, long timeDelay, boolean isTraining, String trackingHost, long minTime) {
        this.externalMessage = externalMessage;
        this.internalMessage = internalMessage;
        this.status = status;
        this.timeDelay = timeDelay;
        this.isTraining = isTraining;
        this.trackingHost = trackingHost;
        this.minTime = minTime;
    }

    /**
     * Reads the same keys that PrefsStore.saveRatingConfig writes; when nothing is stored, status
     * and timeDelay are -1, training is on, the host is empty and minTime is one day (86,400,000
     * ms).
     */
    public RatingConfig(SharedPreferences prefs) {
        internalMessage = prefs.getString("messageInternal", "");
        externalMessage = prefs.getString("messageExternal", "");
        status = prefs.getInt("status", -1);
        timeDelay = prefs.getLong("timeDelay", -1L);
        isTraining = prefs.getBoolean("isTraining", true);
        trackingHost = prefs.getString("trackingHost", "");
        minTime = prefs.getLong("minTime", 24 * 60 * 60 * 1000);
        timestampLastRatingShown = prefs.getLong("timestampLastRatingShown", 0);
    }

    public int getStatus() {
        return status;
    }

    public long getTimeDelay() {
        return timeDelay;
    }

    public String getInternalMessage() {
        return internalMessage;
    }

    public String getExternalMessage() {
        return externalMessage;
    }

    public boolean isTraining() {
        return isTraining;
    }

    public String getTrackingHost() {
        return trackingHost;
    }

    /**
     * Strictly greater: with minTime 0 a prompt is due once at least 1 ms has passed, and with a
     * last time of 0 and minTime of one day it is due at once.
     */
    public boolean isRatingDue(long timeLastRatingShown) {
        return (System.currentTimeMillis() - timeLastRatingShown) > minTime;
    }

    public long getMinTime() {
        return minTime;
    }
}
