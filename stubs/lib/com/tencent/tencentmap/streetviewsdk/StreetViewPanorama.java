/*
 * Stand-in for the Tencent street view SDK's StreetViewPanorama (the SDK is not served; its panoramas come from
 * Tencent's servers and a native renderer). It keeps the position and the settings StreetActivity gives and
 * answers through the listeners like the SDK: after setPosition the change listener gets the panorama id and the
 * finish listener whether a panorama exists there, both posted on the main looper.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

public class StreetViewPanorama {

	public interface OnStreetViewPanoramaChangeListener {
		void onStreetViewPanoramaChange(String panoId);
	}

	public interface OnStreetViewPanoramaFinishListner {
		void OnStreetViewPanoramaFinish(boolean isSuccess);
	}

	public interface OnStreetViewPanoramaCameraChangeListener {
		void onStreetViewPanoramaCameraChange(StreetViewPanoramaCamera camera);
	}

	private final StreetViewPanoramaView mView;
	private OnStreetViewPanoramaChangeListener mChangeListener;
	private OnStreetViewPanoramaFinishListner mFinishListener;
	private OnStreetViewPanoramaCameraChangeListener mCameraChangeListener;

	String panoId;
	boolean panningGesturesEnabled;
	boolean indoorGuidanceEnabled;
	boolean streetGalleryEnabled;
	boolean scenceNameEnabled;
	boolean indoorLinkPoiEnabled;
	boolean userNavigationEnabled;
	boolean zoomGesturesEnabled;
	boolean streetNamesEnabled;
	float bearing;
	float tilt;

	StreetViewPanorama(StreetViewPanoramaView view) {
		mView = view;
	}

	/** Loads the panorama at the position: a valid coordinate has one. */
	public void setPosition(double latitude, double longitude) {
		final boolean isSuccess = latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
		panoId = isSuccess ? String.format(Locale.US, "%.6f,%.6f", latitude, longitude) : null;
		bearing = 0;
		tilt = 0;
		mView.invalidate();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mChangeListener != null) {
					mChangeListener.onStreetViewPanoramaChange(panoId);
				}
				if (mFinishListener != null) {
					mFinishListener.OnStreetViewPanoramaFinish(isSuccess);
				}
			}
		});
	}

	/** Turns the view by a drag (called by StreetViewPanoramaView) and tells the camera listener. */
	void moveCamera(float deltaBearing, float deltaTilt) {
		bearing = ((bearing + deltaBearing) % 360 + 360) % 360;
		tilt = Math.max(-90, Math.min(90, tilt + deltaTilt));
		mView.invalidate();
		if (mCameraChangeListener != null) {
			mCameraChangeListener.onStreetViewPanoramaCameraChange(new StreetViewPanoramaCamera(bearing, tilt));
		}
	}

	public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
		mChangeListener = listener;
	}

	public void setOnStreetViewPanoramaFinishListener(OnStreetViewPanoramaFinishListner listener) {
		mFinishListener = listener;
	}

	public void setOnStreetViewPanoramaCameraChangeListener(OnStreetViewPanoramaCameraChangeListener listener) {
		mCameraChangeListener = listener;
	}

	public void setPanningGesturesEnabled(boolean enabled) {
		panningGesturesEnabled = enabled;
	}

	public void setIndoorGuidanceEnabled(boolean enabled) {
		indoorGuidanceEnabled = enabled;
	}

	public void setStreetGalleryEnabled(boolean enabled) {
		streetGalleryEnabled = enabled;
	}

	public void setScenceNameEnabled(boolean enabled) {
		scenceNameEnabled = enabled;
	}

	public void setIndoorLinkPoiEnabled(boolean enabled) {
		indoorLinkPoiEnabled = enabled;
	}

	public void setUserNavigationEnabled(boolean enabled) {
		userNavigationEnabled = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGesturesEnabled = enabled;
	}

	public void setStreetNamesEnabled(boolean enabled) {
		streetNamesEnabled = enabled;
		mView.invalidate();
	}
}
