// Stand-in for Google Cloud Messaging (push sign-in service, not served): only the scope constant
// that the app passes to InstanceID.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
