// Plain stand-in for Google's push service client, which no registry serves: register hands out
// a new token, as the service would, so the app's registration can run without the service.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("No sender id given");
        }
        return UUID.randomUUID().toString().replace("-", "");
    }
}
