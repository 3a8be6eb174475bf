// Stand-in for the Google Maps SDK's com.google.android.gms.maps.GoogleMap: keeps the camera, the
// markers and the one shown info window (a child view of its MapView); no tiles are drawn. The real
// SDK needs Google Play services, so its maps never become ready here.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final Marker.Owner owner = new MarkerOwner();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private Marker shownMarker;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        mapView.requestLayout();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        float density = mapView.getResources().getDisplayMetrics().density;
        // Unlike the real SDK's Mercator projection, this one is linear in latitude and ignores
        // tilt and bearing, so points far from the camera target land elsewhere than on a real
        // map.
        return new Projection(camera, mapView.getWidth(), mapView.getHeight(), density);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, owner);
        markers.add(marker);
        return marker;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // The stub only records the flag. The real SDK also draws the location layer and throws
        // SecurityException when no location permission has been granted.
        myLocationEnabled = enabled;
    }

    /** Stand-in only: the markers now on the map, for tests. */
    public List<Marker> getMarkers() { return new ArrayList<>(markers); }

    /** Where the shown info window points to, in MapView pixels, or null when none is shown. */
    Point getInfoWindowAnchor() {
        return shownMarker == null ? null : getProjection().toScreenLocation(shownMarker.getPosition());
    }

    /** The adapter's window, else its contents in a white frame, else the title and snippet. */
    private View createInfoWindow(Marker marker) {
        if (infoWindowAdapter != null) {
            View window = infoWindowAdapter.getInfoWindow(marker);
            if (window != null) {
                return window;
            }
        }
        View contents = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(marker);
        if (contents == null) {
            if (marker.getTitle() == null) {
                return null;
            }
            TextView text = new TextView(mapView.getContext());
            text.setTextColor(Color.BLACK);
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            contents = text;
        }
        FrameLayout frame = new FrameLayout(mapView.getContext());
        int padding = Math.round(8 * mapView.getResources().getDisplayMetrics().density);
        frame.setPadding(padding, padding, padding, padding);
        frame.setBackgroundColor(Color.WHITE);
        frame.addView(contents, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        return frame;
    }

    private class MarkerOwner implements Marker.Owner {

        @Override
        public void showInfoWindow(final Marker marker) {
            if (!markers.contains(marker)) {
                return;
            }
            hideInfoWindow(shownMarker);
            View window = createInfoWindow(marker);
            if (window == null) {
                return;
            }
            window.setOnClickListener(v -> {
                if (onInfoWindowClickListener != null) {
                    onInfoWindowClickListener.onInfoWindowClick(marker);
                }
            });
            shownMarker = marker;
            // The real SDK draws an info window as a static image, so the views inside it get no
            // clicks of their own. Here the view itself becomes a live child of the MapView.
            mapView.setInfoWindow(window);
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (marker != null && marker == shownMarker) {
                shownMarker = null;
                mapView.setInfoWindow(null);
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return marker == shownMarker;
        }

        @Override
        public void remove(Marker marker) {
            hideInfoWindow(marker);
            markers.remove(marker);
        }
    }
}
