package fr.zalteno.locatme.config;

/**
 * Constants of the LocatMe SDK.
 */
public class Config {
    /** Logcat tag of the SDK. */
    public static final String TAG = "LocatMe";
}
