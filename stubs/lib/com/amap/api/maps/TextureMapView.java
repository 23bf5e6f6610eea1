/*
 * Stand-in for AMap's SDK class com.amap.api.maps.TextureMapView (AMap's map drawn on a TextureView): behaves as the
 * MapView stand-in, a blank view holding one AMap.
 */
package com.amap.api.maps;

import android.content.Context;
import android.util.AttributeSet;

public class TextureMapView extends MapView {

	public TextureMapView(Context context) {
		super(context);
	}

	public TextureMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
