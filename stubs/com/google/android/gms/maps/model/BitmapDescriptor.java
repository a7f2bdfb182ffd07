// Plain stand-in for the Google Maps Android API, written for this project from its callers. It draws nothing.
package com.google.android.gms.maps.model;

/** Holds only the hue it was made with. */
public final class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    /** Stand-in extra. */
    public float getHue() {
        return hue;
    }
}
