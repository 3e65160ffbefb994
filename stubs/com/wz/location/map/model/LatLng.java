// Stand-in for the map SDK's model LatLng (the map SDK is not served): a latitude/longitude pair.
package com.wz.location.map.model;

public class LatLng {
    private final double lat;
    private final double lon;

    public LatLng(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() { return lat; }

    public double getLon() { return lon; }
}
