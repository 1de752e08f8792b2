/*
 * Stand-in for Google Play services (not served by a public registry): just the members the app
 * calls, so that it runs under Robolectric. See README.md, "Stand-ins".
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** The advertising id: a UUID made from the device's ANDROID_ID, as no ad service runs here. */
public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return new Info(UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes(StandardCharsets.UTF_8)).toString());
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
