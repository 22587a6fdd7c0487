// Stand-in for the Google Maps add-on's Overlay: something laid over a MapView that may take
// taps; nothing is drawn.
package com.google.android.maps;

public abstract class Overlay {

	/**
	 * Called by the map host when the map is tapped at p. Returns true when the tap was handled;
	 * a plain overlay does not handle it.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
