/*
 * Stand-in for AMap's SDK class com.amap.api.maps.CameraUpdateFactory: camera changes to a new centre, a centre and
 * zoom, a whole camera position, or the bounds of some points (the zoom that fits them, in Web Mercator with
 * 256-pixel tiles as AMap uses, into the map view or into the given width and height, less the padding).
 */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate changeLatLng(final LatLng target) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight) {
				return new CameraPosition(target, current.zoom, current.tilt, current.bearing);
			}
		};
	}

	public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight) {
				return new CameraPosition(target, zoom, current.tilt, current.bearing);
			}
		};
	}

	public static CameraUpdate newCameraPosition(final CameraPosition position) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight) {
				return position;
			}
		};
	}

	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight) {
				return fit(current, bounds, mapWidth, mapHeight, padding);
			}
		};
	}

	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height,
			final int padding) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight) {
				return fit(current, bounds, width, height, padding);
			}
		};
	}

	private static CameraPosition fit(CameraPosition current, LatLngBounds bounds, int width, int height,
			int padding) {
		LatLng sw = bounds.southwest;
		LatLng ne = bounds.northeast;
		double lngSpan = ne.longitude - sw.longitude;
		if (lngSpan < 0) {
			lngSpan += 360;
		}
		double centreLng = sw.longitude + lngSpan / 2;
		LatLng centre = new LatLng((sw.latitude + ne.latitude) / 2, centreLng);
		int w = width - 2 * padding;
		int h = height - 2 * padding;
		if (w <= 0 || h <= 0) {
			return new CameraPosition(centre, current.zoom, current.tilt, current.bearing);
		}
		// fractions of the world's width and height that the bounds cover
		double xFraction = lngSpan / 360;
		double yFraction = (mercatorY(ne.latitude) - mercatorY(sw.latitude)) / (2 * Math.PI);
		// Not clamped to a zoom range as AMap's camera is; bounds of a single point give an
		// infinite zoom here.
		double zoom = Math.min(log2(w / (256 * xFraction)), log2(h / (256 * yFraction)));
		return new CameraPosition(centre, (float) zoom, current.tilt, current.bearing);
	}

	private static double mercatorY(double latitude) {
		double lat = Math.toRadians(Math.max(-85.05, Math.min(85.05, latitude)));
		return Math.log(Math.tan(Math.PI / 4 + lat / 2));
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}
}
