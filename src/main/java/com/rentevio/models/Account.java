/*
 * Holds an account row's id, list flag and name, filled from a database cursor or server JSON
 * through BaseModel's reflection.
 */
package com.rentevio.models;

import android.database.Cursor;

import org.json.JSONObject;

public class Account extends BaseModel {
	public int AccountID;
	public boolean ShowInList;
	public String Name;
	
	public Account()
	{
	}
	
	public Account(Cursor cursor)
	{
		super(cursor);
	}

	public Account(JSONObject json)
	{
		super.Update(json);
	}
}
