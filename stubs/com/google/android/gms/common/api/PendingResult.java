/*
 * Stand-in for Google Play services (not served by a public registry): just the members the app
 * calls, so that it runs under Robolectric. See README.md, "Stand-ins".
 */
package com.google.android.gms.common.api;

/** A result that is already there: the callback gets it at once. */
public final class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
