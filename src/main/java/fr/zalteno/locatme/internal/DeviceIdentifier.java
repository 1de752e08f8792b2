/*
 * Looks up two device identifiers: the Android ID from secure settings and the advertising ID from
 * Google Play services. The advertising ID has two lookups: one queries on the calling thread, and
 * the other runs the query on a new thread and waits for it.
 */
package fr.zalteno.locatme.internal;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GoogleApiAvailability;

import fr.zalteno.locatme.config.Config;

public class DeviceIdentifier {
    /**
     * Never returns null: a missing Android ID is returned as the four-letter string "null".
     */
    public static String get(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if ( androidId == null ) {
            androidId = "null";
        }

        return androidId;
    }

    /**
     * Queries on the calling thread. Any failure is logged and gives null, as does a lookup that
     * returns no info.
     */
    public static String getAdvertisingIdentifierInMainUI(final Context context) {
        String advertisingId = null;

        AdvertisingIdClient.Info advertisingIdInfo = null;

        try {
            advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch ( Exception e ) {
            AppLog.e(Config.TAG, "Could not get advertising ID", e);
        }

        if ( advertisingIdInfo != null ) {
            advertisingId = advertisingIdInfo.getId();
        }

        return advertisingId;
    }

    public static String getAdvertisingIdentifier(final Context context) {
        GoogleApiAvailability.getInstance();

        // The lookup may not run on the main thread, so a worker thread fills the array
        final AdvertisingIdClient.Info[] advertisingIdInfo = new AdvertisingIdClient.Info[] { null };
        Thread lookup = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    advertisingIdInfo[0] = AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch ( Exception e ) {
                    AppLog.e(Config.TAG, "Could not get advertising ID", e);
                }
            }
        });
        lookup.start();
        try {
            // join blocks the caller until the lookup ends, so the call is still synchronous. If
            // interrupted, the method returns whatever the worker has stored so far, which may
            // still be null.
            lookup.join();
        } catch ( InterruptedException e ) {
            AppLog.e(Config.TAG, "Could not get advertising ID", e);
        }

        return advertisingIdInfo[0] != null ? advertisingIdInfo[0].getId() : null;
    }

}
