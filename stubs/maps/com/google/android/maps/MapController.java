/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves: only the
 * members that Searcy Info calls, written from its callers. Map tiles are not drawn.
 */
package com.google.android.maps;

/** Moves and zooms the MapView it belongs to. */
public class MapController {
	private final MapView mapView;

	/**
	 * Accepts any Context; the Maps add-on lets a MapView be created only inside a MapActivity.
	 */
	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}

	/**
	 * Stores and returns any level as given, while the Maps add-on limits the level to its range.
	 */
	public int setZoom(int zoomLevel) {
		mapView.zoom = zoomLevel;
		mapView.invalidate();
		return zoomLevel;
	}
}
