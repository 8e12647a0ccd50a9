/*
 * Stand-in for Google Play services' Circle: stays on its map until remove().
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Circle {

    private final GoogleMap map;
    private final LatLng center;

    public Circle(GoogleMap map, CircleOptions options) {
        this.map = map;
        center = options.center;
    }

    public LatLng getCenter() {
        return center;
    }

    public void remove() {
        map.getShapes().remove(this);
    }
}
