/*
 * Holds a business group with its tags, prizes and the Account it belongs to, loaded from a
 * database row or server JSON. The lists live in private fields, so BaseModel's JSON mapping and
 * save skip them. Instead they are stored as "~"-joined Tags and Prizes columns through
 * customColumns and customValues, and split back in the Cursor constructor.
 */
package com.rentevio.models;

import android.database.Cursor;

import com.rentevio.utilities.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group extends BaseModel {
	public int AccountID;
	public boolean ShowInList;
	public int GroupID;
	public String Name;
	private ArrayList<String> tags;
	private ArrayList<String> prizes;
	private Account account;
	
	public Group() {}
	
	public Group(Cursor cursor)
	{
		// super runs first so AccountID is set before the account lookup. Splitting "a~b" gives
		// [a, b]; an empty string gives one empty tag.
		super(cursor);
		
		account = DataManager.getAccount(AccountID);
		String tagString = cursor.getString(cursor.getColumnIndex("Tags"));
		tags = new ArrayList<String>();
		String[] s = tagString.split("~");
		for(String str : s)
		{
			tags.add(str);
		}
		
		
		String prizeString = cursor.getString(cursor.getColumnIndex("Prizes"));
		prizes = new ArrayList<String>();
		s = prizeString.split("~");
		for(String str : s)
		{
			prizes.add(str);
		}
	}

	public Group(JSONObject json)
	{
		super.Update(json);
		
		account = DataManager.getAccount(AccountID);
		tags = new ArrayList<String>();
		prizes = new ArrayList<String>();
		
		// If Tags is missing, the exception also skips reading Prizes, leaving that list empty.
		try 
		{
			JSONArray a = json.getJSONArray("Tags");
			for(int i=0;i<a.length();i++)
			{
				tags.add( a.getString(i) );
			}

			a = json.getJSONArray("Prizes");
			for(int i=0;i<a.length();i++)
			{
				prizes.add( a.getString(i) );
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	public ArrayList<String> getTags()	{	return tags;	}
	public ArrayList<String> getPrizes(){	return prizes;	}

	public String getTagString() { return Util.join(tags, ", "); }
	public String getPrizeString() { return Util.join(prizes, ", "); }
	
	public Account getAccount() {  return account;  }

	
	public String customColumns()
	{
		return "Tags,Prizes";
	}

	public String customValues()
	{
		// The "~" separator here matches the split in the Cursor constructor, so a saved row loads
		// back into the same lists.
		return String.format("'%s','%s'", escapSqlString( Util.join(tags,"~")), escapSqlString( Util.join(prizes,"~")));
	}
}
