// Stand-in for Google Play services' SupportMapFragment: its view shows the markers of a GoogleMap
// stand-in on a plain background, turns a tap into a map click at that spot, and a drag that starts
// on a draggable marker into the marker drag calls.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.Marker;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapView(inflater.getContext(), map);
    }

    static final class MapView extends View {
        private static final float MARKER_RADIUS = 24f;
        private final GoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Marker dragged;

        MapView(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            // The real map draws map tiles; this view draws only the visible markers, as red
            // circles on a plain green background.
            setBackgroundColor(Color.rgb(0xC8, 0xE6, 0xC9));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            paint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
            for (Marker marker : map.markers) {
                if (!marker.isVisible()) continue;
                float[] p = map.toPoint(marker.getPosition(), getWidth(), getHeight());
                canvas.drawCircle(p[0], p[1], MARKER_RADIUS, paint);
            }
        }

        private Marker markerAt(float x, float y) {
            for (Marker marker : map.markers) {
                if (!marker.isVisible() || !marker.isDraggable()) continue;
                float[] p = map.toPoint(marker.getPosition(), getWidth(), getHeight());
                if (Math.hypot(p[0] - x, p[1] - y) <= MARKER_RADIUS) return marker;
            }
            return null;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX(), y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The real map starts a marker drag on a long press; here it starts on touch
                    // down, and only on draggable markers.
                    dragged = markerAt(x, y);
                    if (dragged != null && map.dragListener != null) map.dragListener.onMarkerDragStart(dragged);
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    if (dragged != null) {
                        dragged.setPosition(map.toLatLng(x, y, getWidth(), getHeight()));
                        if (map.dragListener != null) {
                            if (event.getAction() == MotionEvent.ACTION_MOVE) map.dragListener.onMarkerDrag(dragged);
                            else map.dragListener.onMarkerDragEnd(dragged);
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP && map.clickListener != null) {
                        map.clickListener.onMapClick(map.toLatLng(x, y, getWidth(), getHeight()));
                    }
                    invalidate();
                    break;
            }
            return true;
        }
    }
}
