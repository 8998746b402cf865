/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves: only the
 * members that Searcy Info calls, written from its callers. Map tiles are not drawn.
 */
package com.google.android.maps;

/** A marked point with a title and a snippet. */
public class OverlayItem {
	private final GeoPoint point;

	/** The title and snippet are not shown: this stand-in draws no callouts. */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		// The title and snippet are dropped, while the Maps add-on keeps them for getTitle and
		// getSnippet.
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}
}
