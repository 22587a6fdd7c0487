/*
 * Holds one place's contact details, coordinates, group and list flag, filled from a database row
 * or JSON by the base class and then linked to the Group found by GroupID. It turns its
 * coordinates into map objects (a GeoPoint and a cached OverlayItem), measures the distance from a
 * device fix, and joins the non-empty address parts into one line.
 */
package com.rentevio.models;

import android.database.Cursor;

import com.rentevio.utilities.Util;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class Location extends BaseModel {
	
	// Fields
	
	public int LocationID;
	public String Name;
	public String Phone;
	public String Address1;
	public String Address2;
	public String City;
	public String State;
	public String PostalCode;
	public double Lat;
	public double Lng;
	public int GroupID;
	public boolean ShowInList;
	
	// Virtual properties
	
	private OverlayItem mapItem;
	private Group group;
	
	// Constructors
	
	public Location() {}
	
	public Location(Cursor cursor) {
		super(cursor);
		// The lookup must follow super(cursor), which is what fills GroupID; the group is resolved
		// once here and not refreshed if GroupID changes later.
		this.group = DataManager.getGroup(this.GroupID);
	}
	
	public Location(JSONObject json) {
		super.Update(json);
		this.group = DataManager.getGroup(this.GroupID);
	}
	
	// Methods

	public float distanceFrom(android.location.Location location) {
		// A null fix yields 0, the same value as standing on the spot.
		float distanceFromMe = 0.0f;
		if (location != null) {
			// Copying the fix keeps its other properties; only latitude and longitude are replaced
			// with this place's, and distanceTo returns meters.
			android.location.Location thisloc = new android.location.Location(location);
			thisloc.setLatitude(this.Lat);
			thisloc.setLongitude(this.Lng);
			distanceFromMe = location.distanceTo(thisloc);
		}
		return distanceFromMe;
	} 
	
	// Properties
	
	public GeoPoint getGeoPoint() {
		// Microdegrees: Lat 45.123456 becomes 45123456, with the int cast truncating toward zero.
		return new GeoPoint((int)(this.Lat*1E6), (int)(this.Lng*1E6));
	}
	
	public OverlayItem getMapItem() {
		// Built on the first call and reused, so later edits to Lat, Lng or Name don't reach the
		// marker.
		if (this.mapItem == null) {
			this.mapItem = new OverlayItem(this.getGeoPoint(), this.Name, this.Name);
		}
		return this.mapItem;
	}
	
	public Group getGroup() {
		return this.group;
	}
	
	public String fullAddress() {
		ArrayList<String> addressElements = new ArrayList<String>();
		// Null or empty parts are skipped, so with only Address1 and City set just those two are
		// joined with ", ".
		if (this.Address1 != null && this.Address1.length() > 0) addressElements.add(this.Address1);
		if (this.Address2 != null && this.Address2.length() > 0)addressElements.add(this.Address2);
		if (this.City != null && this.City.length() > 0)addressElements.add(this.City);
		if (this.State != null && this.State.length() > 0)addressElements.add(this.State);
		if (this.PostalCode != null && this.PostalCode.length() > 0)addressElements.add(this.PostalCode);
		return Util.join(addressElements, ", ");
	}
	
}
