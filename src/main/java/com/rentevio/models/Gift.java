/*
 * Holds a gift as filled from a database row or server JSON through BaseModel's reflection, with
 * helpers for the days left to redeem it and whether it can still be shared. valid is set to true
 * by the JSON paths, and Opened records local viewing state; both are public, so save stores them
 * like the other fields.
 */
package com.rentevio.models;

import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class Gift extends BaseModel 
{
	public static final int GiftStatus_Available = 1;
	public static final int GiftStatus_Deleted = 2;
	public static final int GiftStatus_Cancelled = 3;

	public int AccountID;			
	public String Conditions;

	public String EndClockDate ;
	
	public String Gift;			
	public int GiftStatusID;		
	public int GiftWrappingPaperID;
	public int GroupID;			
	public int LocationID;			
	public int LoginID;			
	public String Message;			
	public String Name;			
	public Date RedeemedUtc;
	
	public String RedemptionCode;
	public String SentFrom;			
	public Date SentUtc;
	public int ShareLimit;	
	public String ShareMessage;
	
	public String SharedByName;
	public String SharedByFacebookID;
	
	public int SharedCount;	
	public Date StartUtc;
	public double Value;
	public int VisitID;	
	public boolean valid;

	public boolean Opened;
	
	public Gift()
	{}
	
	public Gift(Cursor cursor)
	{
		super(cursor);
	}

	public Gift(JSONObject json)
	{
		super.Update(json);
		valid = true;
	}

	/**
	 * EndClockDate is read as MM/dd/yyyy and moved 24 hours on, to the midnight after the last
	 * day, while now is cut back to today's midnight. With an end of 03/10 and today 03/08 that
	 * gives 3. A date that doesn't parse returns 0.
	 */
	public int daysRemaining()
	{
		int daysLeft = 0;
		SimpleDateFormat fmt = new SimpleDateFormat("MM'/'dd'/'yyyy");
		try 
		{
			Calendar cal = java.util.Calendar.getInstance();
			cal.setTime(fmt.parse(EndClockDate));
			cal.add(java.util.Calendar.HOUR, 24);
			Date end = cal.getTime();
			
			Date now = new java.util.Date();
			now =  fmt.parse(fmt.format(now));
			
			// Rounded, as a daylight-saving change between now and the end makes the span an
			// hour more or less than whole days.
			daysLeft = (int) Math.round( (end.getTime() - now.getTime()) / 1000.0 / 60 / 60 / 24 );
		} 
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		
		return daysLeft;
	}
	
	/**
	 * True only while shares remain and the gift wasn't itself shared by a Facebook user:
	 * ShareLimit 3 with SharedCount 3 gives false.
	 */
	public boolean isSharable() 
	{
		boolean sharable = false;
		if((ShareLimit-SharedCount) > 0  && SharedByFacebookID == null)
		{
			sharable = true;
		}
		
		return 	sharable;
	}

	public void setOpened(boolean val)
	{
		Opened = val;
	}
	
	public boolean getOpened()
	{
		return Opened;
	}
	
	/**
	 * Marks the gift valid after every JSON update, as the JSON constructor does.
	 */
	public void Update(JSONObject json)
	{
		super.Update(json);
		valid = true;
	}
	

}
