/*
 * Draws the device's current position, read from the app's currentLocation, as one marker anchored
 * at its bottom center. size reports 1 or 0 depending on whether a fix exists, and populate, run
 * at construction and by update, rebuilds the item from the fix at that moment, so update must be
 * called when the fix changes.
 */
package com.rentevio.utilities;

import android.graphics.drawable.Drawable;

import com.rentevio.RenteVioApp;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

public class MeMapOverlay extends ItemizedOverlay<OverlayItem> {
	
	public MeMapOverlay(Drawable defaultMarker){
		super(ItemizedOverlay.boundCenterBottom(defaultMarker));
		populate();
	}
	
	@Override
	protected OverlayItem createItem(int i) {		
		OverlayItem item = null;
		
		if (RenteVioApp.App().currentLocation != null) {
			GeoPoint meCoord = new GeoPoint((int)(RenteVioApp.App().currentLocation.getLatitude()*1E6), (int)(RenteVioApp.App().currentLocation.getLongitude()*1E6));
			item = new OverlayItem(meCoord, "My Location", "");
		} else {
			item = new OverlayItem(new GeoPoint(0,0), "", "");
		}
		
		return item;				
	}	
	
	@Override
	public int size() {
		return (RenteVioApp.App().currentLocation != null ? 1 : 0);
	}
	
	public void update() {
		populate();
	}
}
