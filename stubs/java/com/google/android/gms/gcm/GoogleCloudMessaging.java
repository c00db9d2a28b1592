/*
 * Stand-in for Google Cloud Messaging (a push service, not rebuilt here): register hands back an
 * id made from the app's package and the sender ids.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        // Makes no network call and never throws, unlike GCM's register.
        return "stub:" + context.getPackageName() + ":" + TextUtils.join(",", senderIds);
    }
}
