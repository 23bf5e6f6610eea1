/*
 * Stand-in for AMap's SDK class com.amap.api.maps.TextureMapView (AMap's map drawn on a TextureView): like the
 * MapView stand-in, a plain FrameLayout (AMap's native renderer can not load on the JVM, so it stays blank) that
 * holds one AMap and passes it the lifecycle: the camera is saved in and restored from the instance state, and
 * onDestroy clears the map. Info windows are its children.
 */
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TextureMapView extends FrameLayout {
	private final AMap map = new AMap(this);

	public TextureMapView(Context context) {
		super(context);
	}

	public TextureMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AMap getMap() {
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
		map.restoreState(savedInstanceState);
	}

	/** Nothing to resume: no renderer runs. */
	public void onResume() {
	}

	/** Nothing to pause: no renderer runs. */
	public void onPause() {
	}

	public void onSaveInstanceState(Bundle outState) {
		map.saveState(outState);
	}

	public void onDestroy() {
		map.destroy();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0) {
			map.onMapViewSized();
		}
	}
}
