/*
 * A wrapping paper record whose local image name comes from its ID, so ID 7 maps to "wp-7.png";
 * rows and JSON are filled in by the base class.
 */
package com.rentevio.models;

import android.database.Cursor;

import org.json.JSONObject;

public class WrappingPaper extends BaseModel {
	
	// Fields
	
	public int GiftWrappingPaperID;
	public String Image;
	
	// Constructors
	
	public WrappingPaper() {
		super();
	}
	
	public WrappingPaper(Cursor cursor) {
		super(cursor);
	}
	
	public WrappingPaper(JSONObject json) {
		super.Update(json);
	}
	
	// Methods
	
	public String fileName() {
		return String.format("wp-%d.png", this.GiftWrappingPaperID);
	}

}
