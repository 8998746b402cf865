/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves: only the
 * members that Searcy Info calls, written from its callers. Map tiles are not drawn.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/** An overlay of items that share one marker; populate() reads them through size() and createItem(). */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	/** Draws the marker of each item where its point lies from the map's centre. */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow flag is ignored, so the marker is drawn on both passes, whereas the add-on
		// draws a shadow on the shadow pass.
		for (Item item : items) {
			int[] xy = mapView.toPixels(item.getPoint());
			canvas.save();
			canvas.translate(xy[0], xy[1]);
			defaultMarker.draw(canvas);
			canvas.restore();
		}
	}
}
