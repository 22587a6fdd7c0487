// Stand-in for the Google Maps add-on's ItemizedOverlay: populate() reads the items from the
// subclass through size() and createItem(i) and keeps them, and a tap on an item's point is
// handed to onTap(index); no markers are drawn.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private List<Item> items = new ArrayList<Item>();

	/**
	 * The marker would be drawn for each item; this stand-in draws nothing.
	 */
	public ItemizedOverlay(Drawable defaultMarker) {
	}

	/**
	 * Sets the drawable's bounds so that its bottom centre is at 0,0, and returns it.
	 */
	protected static Drawable boundCenterBottom(Drawable d) {
		if (d != null) {
			int width = d.getIntrinsicWidth();
			int height = d.getIntrinsicHeight();
			d.setBounds(-width / 2, -height, width - width / 2, 0);
		}
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Reloads the items: reads size(), then createItem(i) for each index, and keeps them.
	 */
	protected final void populate() {
		int count = size();
		List<Item> newItems = new ArrayList<Item>(count);
		for (int i = 0; i < count; i++) {
			newItems.add(createItem(i));
		}
		items = newItems;
	}

	/**
	 * The item kept at position by the last populate().
	 */
	public final Item getItem(int position) {
		return items.get(position);
	}

	/**
	 * Called when the item at index is tapped; returns true when the tap was handled.
	 */
	protected boolean onTap(int index) {
		return false;
	}

	/**
	 * Hands a tap on a kept item's point to onTap(index); taps elsewhere are not handled.
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		List<Item> current = items;
		for (int i = 0; i < current.size(); i++) {
			Item item = current.get(i);
			// Only a tap at exactly the item's point matches, whereas the Maps ItemizedOverlay
			// hit-tests the tap against each item's drawn marker, so nearby taps count too.
			if (item != null && item.getPoint() != null && item.getPoint().equals(p)) {
				return onTap(i);
			}
		}
		return false;
	}
}
