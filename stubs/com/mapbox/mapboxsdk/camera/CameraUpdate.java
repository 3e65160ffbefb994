// Stand-in for the Mapbox SDK's CameraUpdate (the map SDK is not served): a camera move to a target.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class CameraUpdate {
    private final LatLng target;

    CameraUpdate(LatLng target) { this.target = target; }

    public LatLng getTarget() { return target; }
}
