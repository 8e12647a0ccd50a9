/*
 * Stand-in for Google Play services' BitmapDescriptor: names a marker's image, a default pin of a
 * hue or a drawable resource, so the host can tell the markers apart.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    /** The default pin's hue, or -1 for a resource image. */
    public final float hue;
    /** The drawable resource id, or 0 for a default pin. */
    public final int resourceId;

    BitmapDescriptor(float hue, int resourceId) {
        this.hue = hue;
        this.resourceId = resourceId;
    }
}
