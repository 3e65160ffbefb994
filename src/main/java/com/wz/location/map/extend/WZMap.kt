/*
 * An extension that moves the WZMap camera to a longitude/latitude pair without animation, and
 * does nothing while mapboxMap is null.
 */
package com.wz.location.map.extend

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.wz.location.map.view.WZMap

fun WZMap.kAnimateCamera(lon: Double, lat: Double) {
    // LatLng takes latitude first, so the arguments are passed in the reverse of the function's
    // order.
    mapboxMap?.moveCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lon)))
}
