/*
 * Stand-in for AMap's SDK class com.amap.api.maps.model.BitmapDescriptor: the image of a marker, given as a bitmap
 * or as a drawable resource id (made by BitmapDescriptorFactory). Nothing draws it: the map is not rendered.
 */
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
	private final Bitmap bitmap;
	private final int resourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
	}
}
