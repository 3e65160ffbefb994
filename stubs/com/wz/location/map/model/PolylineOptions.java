// Stand-in for the map SDK's PolylineOptions (the map SDK is not served): the points and style of a line.
package com.wz.location.map.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private int color = 0xFF000000;
    private float width = 1f;

    public PolylineOptions addAll(List<LatLng> points) { this.points.addAll(points); return this; }

    public PolylineOptions color(int color) { this.color = color; return this; }

    public PolylineOptions width(float width) { this.width = width; return this; }

    public List<LatLng> getPoints() { return points; }

    public int getColor() { return color; }

    public float getWidth() { return width; }
}
