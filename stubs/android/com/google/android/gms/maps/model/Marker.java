// Stand-in for Google Maps' Marker: one row of the stand-in map's list.
package com.google.android.gms.maps.model;

public class Marker {
    private final String title;
    private Object tag;

    public Marker(MarkerOptions options) {
        title = options.title;
    }

    public String getTitle() {
        return title;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
    }
}
