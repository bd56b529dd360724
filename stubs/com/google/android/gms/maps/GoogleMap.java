// Stand-in for Google Maps' GoogleMap (the map renderer is not served): keeps the camera and the
// markers and shows them as text in the stand-in map view; a click on that view is a click on the
// map at the camera's target.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    final ArrayList<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    LatLng target = new LatLng(0, 0);
    float zoom;
    OnMapClickListener clickListener;
    final TextView view;

    GoogleMap(TextView view) {
        this.view = view;
        show();
    }

    public void clear() {
        markers.clear();
        show();
    }

    public void addMarker(MarkerOptions marker) {
        markers.add(marker);
        show();
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
        show();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    void click() {
        if (clickListener != null)
            clickListener.onMapClick(target);
    }

    private void show() {
        StringBuilder text = new StringBuilder("Карта: " + target + " (" + zoom + ")");
        for (MarkerOptions m : markers)
            text.append("\nМетка: ").append(m.getPosition());
        view.setText(text);
    }
}
