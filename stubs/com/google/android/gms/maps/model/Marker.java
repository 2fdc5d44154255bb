// Stand-in for Google Play services' Marker: a place on the stand-in map.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private boolean visible = true;
    /**
     * Fixed when the marker is made here; the real Marker has setDraggable.
     */
    private final boolean draggable;

    public Marker(MarkerOptions options) {
        position = options.position;
        draggable = options.draggable;
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isDraggable() { return draggable; }
}
