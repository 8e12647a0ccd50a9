/*
 * Stand-in for Google Play services' GoogleMap. No map renderer is rebuilt: the map draws no
 * tiles, but keeps its camera, what is on it and its listeners, and takes the user's gestures
 * (click, clickMarker, dragMarker; dragging the camera is moveCamera) from the host, calling the
 * listeners as the real map does on touch.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_TERRAIN = 3;

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final Context context;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Object> shapes = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private View infoWindow;
    private boolean myLocationEnabled;
    private OnCameraMoveListener onCameraMove;
    private OnCameraIdleListener onCameraIdle;
    private OnMapClickListener onMapClick;
    private OnMarkerClickListener onMarkerClick;
    private OnMarkerDragListener onMarkerDrag;
    private InfoWindowAdapter infoWindowAdapter;

    public GoogleMap(Context context) {
        this.context = context;
    }

    /** Sets the camera, then reports the move and the idle camera, as a real camera change does. */
    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
        if (onCameraMove != null) {
            onCameraMove.onCameraMove();
        }
        if (onCameraIdle != null) {
            onCameraIdle.onCameraIdle();
        }
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        shapes.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        shapes.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        shapes.add(polyline);
        return polyline;
    }

    /** The markers, circles and polylines on the map, in the order they were added. */
    public List<Object> getShapes() {
        return shapes;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Map types only matter to the renderer, which the stand-in has not. */
    public void setMapType(int type) {
    }

    /** The my-location layer is only kept on or off: the stand-in draws nothing. */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMove = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdle = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClick = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClick = listener;
    }

    /** The host takes no info window taps, so the listener is never called. */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDrag = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** The user taps the map at a point. */
    public void click(LatLng point) {
        if (onMapClick != null) {
            onMapClick.onMapClick(point);
        }
    }

    /**
     * The user taps a marker. Unless the listener consumes the tap, the map centres on the marker
     * and shows its info window.
     */
    public void clickMarker(Marker marker) {
        if (onMarkerClick == null || !onMarkerClick.onMarkerClick(marker)) {
            moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), cameraPosition.zoom));
            marker.showInfoWindow();
        }
    }

    /** The user drags a draggable marker to a point. */
    public void dragMarker(Marker marker, LatLng to) {
        if (!marker.isDraggable()) {
            return;
        }
        if (onMarkerDrag != null) {
            onMarkerDrag.onMarkerDragStart(marker);
        }
        marker.setPosition(to);
        if (onMarkerDrag != null) {
            onMarkerDrag.onMarkerDrag(marker);
            onMarkerDrag.onMarkerDragEnd(marker);
        }
    }

    /** The view of the info window shown last, or null while none is shown. */
    public View getInfoWindow() {
        return infoWindow;
    }

    /**
     * Builds the marker's info window: the adapter's window, else its contents, else a default of
     * title and snippet.
     */
    public void showInfoWindow(Marker marker) {
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (view == null) {
            LinearLayout window = new LinearLayout(context);
            window.setOrientation(LinearLayout.VERTICAL);
            for (String line : new String[] {marker.getTitle(), marker.getSnippet()}) {
                TextView text = new TextView(context);
                text.setText(line);
                window.addView(text);
            }
            view = window;
        }
        infoWindow = view;
    }
}
