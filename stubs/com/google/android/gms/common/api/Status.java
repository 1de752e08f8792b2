/*
 * Stand-in for Google Play services (not served by a public registry): just the members the app
 * calls, so that it runs under Robolectric. See README.md, "Stand-ins".
 */
package com.google.android.gms.common.api;

public final class Status {
    public static final Status SUCCESS = new Status(0);
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == 0;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
