// Stand-in for the Google Maps add-on's MapActivity: a plain Activity that map screens extend;
// no map service is bound.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	/**
	 * Says whether the screen shows a route; each map screen answers for itself.
	 */
	protected abstract boolean isRouteDisplayed();
}
