/*
 * Stand-in for the GCM client library (play-services-gcm), which no registry serves:
 * only the member that this SDK uses.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
