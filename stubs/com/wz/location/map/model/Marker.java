// Stand-in for the map SDK's Marker (the map SDK is not served): a marker on a WZMap with an info
// window (title and snippet) that can be shown or hidden.
package com.wz.location.map.model;

import android.graphics.Bitmap;
import com.wz.location.map.view.WZMap;

public class Marker {
    private final WZMap map;
    private final MarkerOptions options;
    private boolean infoWindowShown;

    public Marker(WZMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public void remove() {
        map.getMarkers().remove(this);
        map.invalidate();
    }

    public void showInfoWindow() { infoWindowShown = true; map.invalidate(); }

    public void hideInfoWindow() { infoWindowShown = false; map.invalidate(); }

    public boolean isInfoWindowShown() { return infoWindowShown; }

    public String getTitle() { return options.getTitle(); }

    public String getSnippet() { return options.getSnippet(); }

    public LatLng getPosition() { return options.getPosition(); }

    public Bitmap getIcon() { return options.getIcon(); }
}
