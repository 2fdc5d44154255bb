// Stand-in for Google Play services' GoogleMap (the real map is drawn and served by Google Play
// services, which this host lacks): it keeps the camera, the markers and the listeners, and turns a
// spot of its view into a place with a plain equirectangular projection around the camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }

    final List<Marker> markers = new ArrayList<>();
    OnMapClickListener clickListener;
    OnMarkerDragListener dragListener;
    private final UiSettings uiSettings = new UiSettings();
    private boolean myLocationEnabled;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2f;

    public UiSettings getUiSettings() { return uiSettings; }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
    public void setOnMapClickListener(OnMapClickListener listener) { clickListener = listener; }
    public void setOnMarkerDragListener(OnMarkerDragListener listener) { dragListener = listener; }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        target = update.target;
        if (update.zoom != null) zoom = update.zoom;
    }

    /** Degrees a pixel spans: the world is 256 pixels wide at zoom 0 and doubles with each step. */
    private double degreesPerPixel() {
        return 360.0 / (256.0 * Math.pow(2, zoom));
    }

    LatLng toLatLng(float x, float y, int width, int height) {
        double d = degreesPerPixel();
        return new LatLng(target.latitude - (y - height / 2.0) * d, target.longitude + (x - width / 2.0) * d);
    }

    float[] toPoint(LatLng place, int width, int height) {
        double d = degreesPerPixel();
        return new float[] {(float) (width / 2.0 + (place.longitude - target.longitude) / d),
                            (float) (height / 2.0 - (place.latitude - target.latitude) / d)};
    }
}
