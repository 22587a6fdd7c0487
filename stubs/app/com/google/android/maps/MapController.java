// Stand-in for the Google Maps add-on's MapController: keeps the centre and zoom it is given,
// which its MapView reports back; nothing is moved on screen.
package com.google.android.maps;

public class MapController {

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;

	MapController() {
	}

	public void setCenter(GeoPoint point) {
		center = point;
	}

	public void setZoom(int zoomLevel) {
		// Any level is kept, whereas the Maps controller clamps it to the map's zoom range.
		zoom = zoomLevel;
	}
}
