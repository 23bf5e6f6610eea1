/*
 * Stand-in for AMap's SDK class com.amap.api.maps.MapView: a plain FrameLayout (AMap's native renderer can not
 * load on the JVM, so it stays blank) that holds one AMap and passes it the activity's lifecycle: the camera is
 * saved in and restored from the instance state, and onDestroy clears the map. Info windows are its children.
 */
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final AMap map = new AMap(this);

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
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
