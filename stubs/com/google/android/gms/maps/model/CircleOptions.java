/*
 * Stand-in for Google Play services' CircleOptions. Radius, stroke colour and width only matter
 * to the renderer, which the stand-in has not.
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {

    LatLng center;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }
}
