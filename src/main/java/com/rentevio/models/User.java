/*
 * Carries a user's login, profile, linked Facebook and Twitter credentials, prize and gift totals
 * and boast settings, filled from a row or JSON by the base class.
 */
package com.rentevio.models;

import android.database.Cursor;

import java.util.Date;

import org.json.JSONObject;

public class User extends BaseModel {
	
	// Fields
	
	public int LoginId;

	public String Name;	
	public String Email;	
	public String Password;	
	
	public Date Birthday;	
	public String Gender;
	public String PostalCode;	

	// Virtual properties
	
	public String FacebookID;
	public String FacebookEmail;
	public String FacebookAccessToken;
	public long FacebookExpirationDate;
	public String TwitterID;
	public String TwitterAccessToken;
	public int PrizeWinnerCount;	
	public int PrizeCount;	
	public double PrizeWinnerPercent;	
	public int GiftTotalSentCount;	
	public int GiftTotalRedeemedCount;
	public double GiftTotalRedeemedValue;	
	public boolean isFacebookBoastOn;	
	public boolean isTwitterBoastOn;

	// Constructors
	
	public User() {}
	
	public User(Cursor cursor) {
		super(cursor);
		// The column is LoginID, which the exact name match does not give this field.
		this.LoginId = cursor.getInt(cursor.getColumnIndex("LoginID"));
	}
	
	public User(JSONObject json) {
		super.Update(json);
	}	
	
	// Methods
	
	public boolean isFacebookLogin() {
		// A Facebook ID with no password counts as a Facebook login: ID "123" with password ""
		// gives true, while any non-empty password gives false.
		return this.FacebookID != null && this.FacebookID.length() > 0 && (this.Password == null || this.Password.length() == 0);
	}
	
}
