/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves: only the
 * members that Searcy Info calls, written from its callers. Map tiles are not drawn.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/** A layer over a MapView that may draw and may take the map's touch events. */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when this overlay consumes the event. */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}
}
