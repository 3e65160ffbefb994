// Stand-in for the Mapbox SDK's MapboxMap (the map SDK is not served): keeps the camera target and
// redraws its view when the camera moves.
package com.mapbox.mapboxsdk.maps;

import android.view.View;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class MapboxMap {
    private final View view;
    private LatLng cameraTarget;

    public MapboxMap(View view) { this.view = view; }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.getTarget();
        view.invalidate();
    }

    /** Where the camera looks, or null before the first move. */
    public LatLng getCameraTarget() { return cameraTarget; }
}
