package fr.zalteno.locatme.internal;

import fr.zalteno.locatme.config.Config;
import fr.zalteno.locatme.jsondata.JSONData;

import org.json.JSONException;

public abstract class DeviceState {
    static private JSONData.Manager sManager;

    /**
     * On first use the manager is created and seeded with "os" = "Android". A failed write is
     * logged and the manager is still returned.
     */
    static JSONData.Manager getManager() {
        if (sManager == null) {
            sManager = new JSONData.Manager();

            try {
                JSONData.Manager.Updater updater = sManager.getUpdater();
                System.out.println("$$$$$$$$$$$$$$$$$$ DeviceState updater.commit() $$$$$$$$$$$$$$" + updater.getManager());
                updater.put("os", "Android");
                updater.commit();
            } catch (JSONException e) {
                AppLog.e(Config.TAG, "Could not set os", e);
            }
        }

        return sManager;
    }

    /**
     * Each call commits its own single-key update. A rejected key or value propagates as
     * JSONException.
     */
    public static void setUserVariable(String key, Object value) throws JSONException {
        JSONData.Manager.Updater updater = DeviceState.getManager().getUpdater();

        updater.put(key, value);
        updater.commit();
    }
}
