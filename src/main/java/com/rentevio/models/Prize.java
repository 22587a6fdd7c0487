/*
 * Describes one prize from a scan at a location: its timing, redemption code, optional web form
 * and winner and redeemed flags. Rows and JSON are copied in by the base class, then the Location
 * is looked up by LocationID; the JSON constructor and Update set valid.
 */
package com.rentevio.models;

import android.database.Cursor;

import java.util.Date;

import org.json.JSONObject;

public class Prize extends BaseModel {
	
	// Fields
	
	public int LoginID;	

	public int LocationID;	
	public String LocationName;	
	
	public String Name;	
	public Date ScanUtc;	
	public int MinutesAllowed;	
	public String RedemptionCode;	
	public String Condition;	

	public String Boast;	
	public String BoastedTo;	
	
	public String WebFormTitle;	
	public String WebFormURL;	

	public double Value;	
	
	public boolean Winner;	
	public boolean Redeemed;	
	
	// Virtual properties
	
	public boolean scratched;
	
	private Location location;
	
	// Properties
	
	public boolean valid;
	
	public Date ServerUtc;	
	
	public int VisitID;	

	// Constructors
	
	public Prize() {}
	
	public Prize(Cursor cursor) {
		super(cursor);
		this.location = DataManager.locationByID(this.LocationID);
	}
	
	public Prize(JSONObject json) {
		super.Update(json);
		this.location = DataManager.locationByID(this.LocationID);
		this.valid = true;
	}
	
	// Methods
	
	public int secondsRemaining() {
		// Counts down from ScanUtc, which must be set: 10 minutes allowed and a scan 7.5 minutes
		// ago give 600 - 450 = 150, and the result goes negative once time runs out.
		Date now = new Date();
		int allowed_time = this.MinutesAllowed*60;
		int elapsed_time = (int) ((now.getTime() - this.ScanUtc.getTime())/1000);		
		
		return allowed_time - elapsed_time;
	}
	
	public boolean hasWebForm() {
		// Both the title and the URL must be non-empty.
		return this.WebFormTitle != null && this.WebFormTitle.length() > 0 && this.WebFormURL != null && this.WebFormURL.length() > 0;
	}	
	
	// Properties
	
	public Location getLocation() {
		return this.location;
	}
	
	@Override
	public void Update(JSONObject json) {
		super.Update(json);
		this.valid = true;
	}
	

}
