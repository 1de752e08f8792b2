/*
 * Holds one lazily created Volley request queue, lets callers add tagged requests to it, and lets
 * them later cancel those requests by tag.
 */
package com.daldatro.daldatro;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class GestionRequestVolley {

    RequestQueue mRequestQueue;

    /**
     * A null or empty tag is replaced with the shared default tag, so such requests can still be
     * cancelled together through cancelPendingRequests.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag, Context context) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? AppController.TAG : tag);
        getRequestQueue(context).add(req);
    }

    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    public RequestQueue getRequestQueue(Context applicationContext) {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(applicationContext);
        }

        return mRequestQueue;
    }

}
