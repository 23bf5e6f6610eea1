/*
 * Stand-in for AMap's SDK class com.amap.api.maps.AMap: the map behind a MapView/TextureMapView. Nothing is drawn
 * (AMap's renderer is native): it keeps what the code adds (markers, polylines, circles), the camera position, the
 * map type, the traffic flag, the listeners and the info window adapter, and reports them back. A marker's info
 * window is the adapter's view (or a title/snippet box when there is no adapter) added as a child of the map view,
 * so its buttons can be clicked. The map counts as loaded once its view has a size (OnMapLoadedListener is then
 * called on the main thread). performMarkerClick/performMapClick are what a tap on a marker or on the map does.
 */
package com.amap.api.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	private static final float MIN_ZOOM = 3;
	private static final float MAX_ZOOM = 19;

	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);
	}

	public interface OnMarkerClickListener {
		/** true: the tap is handled; false: the map also does its default (shows the marker's info window). */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();
	}

	private final FrameLayout mapView;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<Object> overlays = new ArrayList<Object>();
	// AMap's default camera: Tiananmen, zoom 10
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(39.90923, 116.397428), 10, 0, 0);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean trafficEnabled;
	private boolean loaded;
	private OnMapLoadedListener mapLoadedListener;
	private OnMapClickListener mapClickListener;
	private OnMarkerClickListener markerClickListener;
	private OnCameraChangeListener cameraChangeListener;
	private InfoWindowAdapter infoWindowAdapter;
	private Marker infoWindowMarker;
	private View infoWindowView;

	AMap(FrameLayout mapView) {
		this.mapView = mapView;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	public boolean isTrafficEnabled() {
		return trafficEnabled;
	}

	public void setTrafficEnabled(boolean enabled) {
		trafficEnabled = enabled;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void moveCamera(CameraUpdate update) {
		CameraPosition position = update.apply(cameraPosition, mapView.getWidth(), mapView.getHeight());
		float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
		cameraPosition = new CameraPosition(position.target, zoom, position.tilt, position.bearing);
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(cameraPosition);
			cameraChangeListener.onCameraChangeFinish(cameraPosition);
		}
	}

	/** Moves the camera at once: with nothing drawn there is no animation to watch. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		overlays.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(this, options);
		overlays.add(polyline);
		return polyline;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(this, options);
		overlays.add(circle);
		return circle;
	}

	/** The markers on the map, in the order they were added. */
	public List<Marker> getMapScreenMarkers() {
		List<Marker> markers = new ArrayList<Marker>();
		for (Object overlay : overlays) {
			if (overlay instanceof Marker) {
				markers.add((Marker) overlay);
			}
		}
		return markers;
	}

	/** The polylines on the map, in the order they were added. */
	public List<Polyline> getPolylines() {
		List<Polyline> polylines = new ArrayList<Polyline>();
		for (Object overlay : overlays) {
			if (overlay instanceof Polyline) {
				polylines.add((Polyline) overlay);
			}
		}
		return polylines;
	}

	/** Removes every marker, polyline and circle (and the info window). */
	public void clear() {
		showInfoWindow(null);
		overlays.clear();
	}

	public void setOnMapLoadedListener(OnMapLoadedListener listener) {
		mapLoadedListener = listener;
		if (loaded) {
			postMapLoaded();
		}
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	/**
	 * What a tap on the marker does on a device: the OnMarkerClickListener gets it; unless the listener returns
	 * true, the map then shows the marker's info window (if it is not shown yet).
	 */
	public void performMarkerClick(Marker marker) {
		if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
			return;
		}
		if (!marker.isInfoWindowShown()) {
			marker.showInfoWindow();
		}
	}

	/** What a tap on the map (not on a marker) at the given point does on a device: the OnMapClickListener gets it. */
	public void performMapClick(LatLng latLng) {
		if (mapClickListener != null) {
			mapClickListener.onMapClick(latLng);
		}
	}

	/**
	 * Shows the marker's info window, replacing the one shown (null: hides it). Called by Marker (the real SDK
	 * goes through internal delegates).
	 */
	public void showInfoWindow(Marker marker) {
		if (infoWindowView != null) {
			mapView.removeView(infoWindowView);
		}
		infoWindowView = null;
		infoWindowMarker = null;
		if (marker == null || !overlays.contains(marker)) {
			return;
		}
		View view = null;
		if (infoWindowAdapter != null) {
			view = infoWindowAdapter.getInfoWindow(marker);
			if (view == null) {
				view = infoWindowAdapter.getInfoContents(marker);
			}
		}
		if (view == null) {
			view = defaultInfoWindow(marker);
		}
		if (view == null) {
			return;
		}
		mapView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		infoWindowMarker = marker;
		infoWindowView = view;
	}

	/** The marker whose info window is shown, or null. Called by Marker. */
	public Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}

	/** Takes a marker, polyline or circle off the map. Called by their remove(). */
	public void removeOverlay(Object overlay) {
		if (overlay == infoWindowMarker) {
			showInfoWindow(null);
		}
		overlays.remove(overlay);
	}

	private View defaultInfoWindow(Marker marker) {
		if (marker.getTitle() == null && marker.getSnippet() == null) {
			return null;
		}
		LinearLayout box = new LinearLayout(mapView.getContext());
		box.setOrientation(LinearLayout.VERTICAL);
		box.setBackgroundColor(0xffffffff);
		for (String text : new String[] { marker.getTitle(), marker.getSnippet() }) {
			if (text != null) {
				TextView line = new TextView(mapView.getContext());
				line.setText(text);
				box.addView(line);
			}
		}
		return box;
	}

	/** The map view has got a size: the map counts as loaded. */
	void onMapViewSized() {
		if (!loaded) {
			loaded = true;
			postMapLoaded();
		}
	}

	private void postMapLoaded() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (mapLoadedListener != null) {
					mapLoadedListener.onMapLoaded();
				}
			}
		});
	}

	void saveState(Bundle outState) {
		outState.putDoubleArray("amap.camera", new double[] { cameraPosition.target.latitude,
				cameraPosition.target.longitude, cameraPosition.zoom, cameraPosition.tilt, cameraPosition.bearing });
	}

	void restoreState(Bundle savedState) {
		double[] camera = savedState == null ? null : savedState.getDoubleArray("amap.camera");
		if (camera != null) {
			cameraPosition = new CameraPosition(new LatLng(camera[0], camera[1]), (float) camera[2], (float) camera[3],
					(float) camera[4]);
		}
	}

	/** The map view is destroyed: everything on the map goes, and no listener is called any more. */
	void destroy() {
		clear();
		mapLoadedListener = null;
		mapClickListener = null;
		markerClickListener = null;
		cameraChangeListener = null;
		infoWindowAdapter = null;
	}
}
