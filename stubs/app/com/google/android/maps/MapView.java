// Stand-in for the Google Maps add-on's MapView: a plain View that keeps its overlays and the
// centre and zoom its controller was given; no map is drawn.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController();

	public MapView(Context context) {
		// Any context is accepted, whereas the Maps MapView throws unless it is created inside a
		// MapActivity.
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The live list of overlays; callers add to it directly.
	 */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	/**
	 * The centre last given to the controller (0,0 until one is given).
	 */
	public GeoPoint getMapCenter() {
		return controller.center;
	}

	/**
	 * The zoom level last given to the controller (1 until one is given).
	 */
	public int getZoomLevel() {
		return controller.zoom;
	}
}
