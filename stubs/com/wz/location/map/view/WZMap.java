// Stand-in for the map SDK's WZMap view (the map SDK is not served; its tile renderer is not rebuilt).
// A plain View that keeps its markers, polylines, camera and zoom, draws them as dots and lines on a
// flat projection around the camera target, and reports marker taps to the click listener.
package com.wz.location.map.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.wz.location.map.model.Marker;
import com.wz.location.map.model.MarkerOptions;
import com.wz.location.map.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

public class WZMap extends View {

    public interface OnMapReadyListener { void onMapReady(); }

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }

    private static final double MIN_ZOOM = 0, MAX_ZOOM = 22;

    private final List<Marker> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private final MapboxMap mapboxMap = new MapboxMap(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Runnable notifyReady = this::notifyReady;
    private OnMapReadyListener mapReadyListener;
    private OnMarkerClickListener markerClickListener;
    private boolean created;
    private boolean ready;
    private double zoom = 12;

    public WZMap(Context context) { super(context); }

    public WZMap(Context context, AttributeSet attrs) { super(context, attrs); }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        handler.post(notifyReady);
    }

    // Lifecycle of the (absent) renderer: nothing to start or stop.
    public void onStart() {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onLowMemory() {}

    public void onDestroy() {
        handler.removeCallbacks(notifyReady);
        mapReadyListener = null;
    }

    /** Ready is reported once, on the main looper, after onCreate. */
    public void setMapReadyListener(OnMapReadyListener listener) {
        mapReadyListener = listener;
        if (created) handler.post(notifyReady);
    }

    private void notifyReady() {
        if (ready || mapReadyListener == null) return;
        ready = true;
        mapReadyListener.onMapReady();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        invalidate();
        return marker;
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
        invalidate();
    }

    /** Clears every marker and polyline. */
    public void removeLayer() {
        markers.clear();
        polylines.clear();
        invalidate();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }

    public void zoomIn() { setZoom(zoom + 1); }

    public void zoomOut() { setZoom(zoom - 1); }

    private void setZoom(double value) {
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, value));
        invalidate();
    }

    public MapboxMap getMapboxMap() { return mapboxMap; }

    public List<Marker> getMarkers() { return markers; }

    public List<PolylineOptions> getPolylines() { return polylines; }

    public double getZoom() { return zoom; }

    // Flat projection: pixels per degree as at the web-map tile scale of the zoom level.
    private float x(double lon) {
        LatLng c = mapboxMap.getCameraTarget();
        return (float) ((lon - (c == null ? 0 : c.getLongitude())) * scale() + getWidth() / 2.0);
    }

    private float y(double lat) {
        LatLng c = mapboxMap.getCameraTarget();
        return (float) (((c == null ? 0 : c.getLatitude()) - lat) * scale() + getHeight() / 2.0);
    }

    private double scale() {
        return 256 * Math.pow(2, zoom) / 360 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        for (PolylineOptions line : polylines) {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth() * density);
            for (int i = 1; i < line.getPoints().size(); i++) {
                com.wz.location.map.model.LatLng a = line.getPoints().get(i - 1), b = line.getPoints().get(i);
                canvas.drawLine(x(a.getLon()), y(a.getLat()), x(b.getLon()), y(b.getLat()), paint);
            }
        }
        paint.setColor(0xFF1E88E5);
        paint.setTextSize(14 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        for (Marker m : markers) {
            if (m.getPosition() == null) continue;
            float px = x(m.getPosition().getLon()), py = y(m.getPosition().getLat());
            if (m.getIcon() != null) {
                canvas.drawBitmap(m.getIcon(), px - m.getIcon().getWidth() / 2f, py - m.getIcon().getHeight(), null);
            } else {
                canvas.drawCircle(px, py, 6 * density, paint);
            }
            if (m.isInfoWindowShown() && m.getTitle() != null) {
                canvas.drawText(m.getTitle(), px, py - 40 * density, paint);
            }
        }
    }

    /** A tap within 24dp of a marker goes to the marker click listener. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        float radius = 24 * getResources().getDisplayMetrics().density;
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker m = markers.get(i);
            if (m.getPosition() == null) continue;
            double d = Math.hypot(x(m.getPosition().getLon()) - event.getX(), y(m.getPosition().getLat()) - event.getY());
            if (d <= radius) return markerClickListener == null || markerClickListener.onMarkerClick(m);
        }
        return true;
    }
}
