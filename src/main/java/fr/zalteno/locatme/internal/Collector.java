package fr.zalteno.locatme.internal;

import android.content.Context;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Base of every collector: it collects one kind of data, described by its spec, and hands each
 * value to its delegate under a key path.
 */
abstract class Collector {

    /** Receives what the collectors collect, and gives them their context. */
    interface Delegate {
        Context getContext();

        void collected(Collector collector, String keyPath, Object value);
    }

    /** A collect that failed. */
    static class CollectException extends Exception {
        CollectException(Throwable cause) {
            super(cause);
        }
    }

    final WeakReference<Delegate> mDelegateReference;
    final JSONObject mSpec;
    private boolean mCollecting;

    Collector(Delegate delegate, JSONObject spec) {
        mDelegateReference = new WeakReference<>(delegate);
        mSpec = spec;
    }

    Context getContext() {
        Delegate delegate = mDelegateReference.get();
        return delegate != null ? delegate.getContext() : null;
    }

    boolean isCollecting() {
        return mCollecting;
    }

    /** Starts a collection; subclasses call it first, then collect. */
    void collect() throws CollectException {
        mCollecting = true;
    }

    /** Hands a collected value to the delegate, which ends the collection. */
    void collected(String keyPath, Object value) {
        mCollecting = false;
        Delegate delegate = mDelegateReference.get();
        if (delegate != null) {
            delegate.collected(this, keyPath, value);
        }
    }

    /** The collector is no longer used: nothing it collects later reaches the delegate. */
    void invalidate() {
        mCollecting = false;
        mDelegateReference.clear();
    }
}
