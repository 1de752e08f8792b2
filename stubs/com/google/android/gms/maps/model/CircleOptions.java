/*
 * Stand-in for Google Play services (not served by a public registry): just the members the app
 * calls, so that it runs under Robolectric. See README.md, "Stand-ins".
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng center;
    double radius;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }

    public CircleOptions clickable(boolean clickable) {
        return this;
    }
}
