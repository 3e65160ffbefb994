// Stand-in for the map SDK's MarkerOptions (the map SDK is not served): what a marker shows.
package com.wz.location.map.model;

import android.graphics.Bitmap;

public class MarkerOptions {
    private String title;
    private LatLng position;
    private String snippet;
    private Bitmap icon;

    public MarkerOptions title(String title) { this.title = title; return this; }

    public MarkerOptions position(LatLng position) { this.position = position; return this; }

    public MarkerOptions snippet(String snippet) { this.snippet = snippet; return this; }

    public MarkerOptions icon(Bitmap icon) { this.icon = icon; return this; }

    public String getTitle() { return title; }

    public LatLng getPosition() { return position; }

    public String getSnippet() { return snippet; }

    public Bitmap getIcon() { return icon; }
}
