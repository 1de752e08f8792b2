package com.daldatro.daldatro.Utils;

import android.content.Context;

import fr.zalteno.locatme.internal.AppLog;
import fr.zalteno.locatme.internal.DeviceState;

/**
 * Starts the bundled LocatMe SDK: its log, then its collectors.
 */
public class SdkInitialUtil {

    public void initLocatmeSDK(Context context) {
        AppLog.initialize(context);
        DeviceState.startCollectors(context);
    }
}
