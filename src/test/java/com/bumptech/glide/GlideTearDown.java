package com.bumptech.glide;

/**
 * Forgets Glide's singleton: Robolectric drops the main looper's messages between tests, which
 * would leave an earlier test's load of the same URL pending in Glide's engine forever.
 */
public final class GlideTearDown {
    public static void run() {
        Glide.tearDown();
    }
}
