/*
 * Queries the package manager for activities that answer a custom action. It reports their package
 * names as an array of {"package": name} objects under "apps.installed".
 */
package fr.zalteno.locatme.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstalledAppsCollector extends Collector {
    InstalledAppsCollector(Delegate delegate, JSONObject config) {
        super(delegate, config);
    }

    /**
     * Lists only apps that declare an activity for the "fr.zalteno.locatme.action.detection"
     * action, not every installed app. A null context reports nothing at all.
     */
    @Override void collect() throws CollectException {
        super.collect();

        Context context = getContext();

        if ( context != null ) {
            Intent mainIntent = new Intent("fr.zalteno.locatme.action.detection", null);

            PackageManager pm = context.getPackageManager();
            // Flags 0 applies no extra filtering. The list holds one entry per matching activity,
            // so an app with two such activities is listed twice.
            List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, 0);

            JSONArray apps = new JSONArray();

            for(ResolveInfo rInfo : list){
                // Entries without activity info or a package name are skipped rather than reported
                // half-empty.
                if ( rInfo.activityInfo != null && rInfo.activityInfo.packageName != null ) {
                    JSONObject app = new JSONObject();

                    try {
                        app.put("package", rInfo.activityInfo.packageName);
                    } catch (JSONException e) {
                        throw new CollectException(e);
                    }

                    apps.put(app);
                }
            }

            // An empty array is still reported when no app matches, unlike the null-context case.
            collected("apps.installed", apps);
        }
    }
}
