/*
 * Stand-in for Crashlytics (not served by a public registry): a kit that reports nothing, so that
 * the app starts. See README.md, "Stand-ins".
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
