/*
 * Maps public model fields to and from local database rows and server JSON by reflection, matching
 * each field to a column or key of exactly the same name. Subclasses get a Cursor constructor,
 * Update for JSON, and save, which writes an INSERT OR REPLACE into a table named after the class.
 * The handled field types are int, long, double, boolean, String and Date; fields of other types
 * are skipped. Subclasses add extra columns by overriding customColumns and customValues together.
 */
package com.rentevio.models;

import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseModel {

	public BaseModel()
	{
	}

	/**
	 * Doubles each single quote so the text can sit inside a quoted SQL literal: "Joe's" becomes
	 * "Joe''s"; unEscapeSqlString reverses it.
	 */
	public String escapSqlString(String s)
	{
		return s.replaceAll("'", "''");
	}

	public String unEscapeSqlString(String s)
	{
		return s.replaceAll("''", "'");
	}

	/**
	 * Only the fields declared by the runtime subclass itself are matched. Null columns give 0,
	 * false or null; a boolean is any non-zero integer, and a Date column holds epoch
	 * milliseconds, as save writes it. Columns with no matching field are ignored.
	 */
	public BaseModel(Cursor cursor)
	{
		Field fields[] = this.getClass().getDeclaredFields();
		for( int j=0; j<cursor.getColumnCount(); j++ )
		{
			String dbName = cursor.getColumnName(j);
			for( Field f : fields )
			{
				String fieldName = f.getName();
				if(dbName.equals(fieldName) )
				{
					try {
						Type type = f.getType();
						if( type == int.class ) 
						{
							if( cursor.isNull(j) )
								f.setInt(this,0);
							else
								f.setInt(this,cursor.getInt(j) );
						} 
						else if(type == long.class ) 
						{
							if( cursor.isNull(j) )
								f.setLong(this,0);
							else
								f.setLong(this,cursor.getLong(j) );
						}
						else if( type == double.class ) 
						{
							if( cursor.isNull(j) )
								f.setDouble(this,0);
							else
								f.setDouble(this,cursor.getDouble(j) );
						}
						else if( type == boolean.class ) 
						{
							if( cursor.isNull(j) )
								f.setBoolean(this,false);
							else
								f.setBoolean(this,(cursor.getInt(j)!=0) );
						} 
						else if( type == String.class ) 
						{
							if( cursor.isNull(j) )
								f.set(this,null);
							else
								f.set(this,cursor.getString(j) );
						} 
						else if( type == Date.class ) 
						{
							if( cursor.isNull(j) )
							{
								f.set(this,null);
							}
							else
							{
								long ms = cursor.getLong(j);
								Date date = new Date(ms);
								f.set(this,date);
							}
						}							
					} catch (IllegalAccessException e) {}
				}
			}
		}
	}

	public void Update(JSONObject json)
	{
		Field fields[] = this.getClass().getDeclaredFields();
		for( Field f : fields )
		{
			// Private fields are skipped, so a subclass can keep derived state in private fields
			// that Update won't overwrite.
			if( !Modifier.isPrivate(f.getModifiers()) )
			{
				String fieldName = f.getName();
				if( json.has(fieldName) )
				{	
					Type type = f.getType();
					try {
						// A JSON null sets 0, false or null; a value of the wrong type raises
						// JSONException, which is swallowed and leaves that field unchanged while
						// the loop goes on.
						if( type == int.class ) 
							if( json.isNull(fieldName) )
								f.setInt(this,0);
							else
								f.setInt(this,json.getInt(fieldName) );
						else if(type == long.class ) 
							if( json.isNull(fieldName) )
								f.setLong(this,0);
							else
								f.setLong(this,json.getLong(fieldName) );
						else if( type == double.class ) 
							if( json.isNull(fieldName) )
								f.setDouble(this,0);
							else
								f.setDouble(this,json.getDouble(fieldName));
						else if( type == boolean.class ) 
							if( json.isNull(fieldName) )
								f.setBoolean(this,false);
							else
								f.setBoolean(this,json.getBoolean(fieldName));
						else if( type == String.class ) 
							if( json.isNull(fieldName) )
								f.set(this,null);
							else
								f.set(this,json.getString(fieldName));
						else if( type == Date.class ) 
							if( json.isNull(fieldName) )
							{
								f.set(this,null);
							}
							else
							{
								// Keeps the first 19 characters, dropping fractional seconds and
								// any zone suffix, and reads them as UTC. A shorter string does
								// not parse.
								String dateStr = json.getString(fieldName);
								dateStr = dateStr.substring(0, Math.min(19, dateStr.length()));
								SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss");
								dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
								Date date = null;
								try {
									date = dateFormatter.parse(dateStr);
								} catch (ParseException e) {
									e.printStackTrace();
								}
								// A date that fails to parse is stored as null.
								f.set(this,date);
							}
					} catch (IllegalAccessException e) {} 
					catch (JSONException e) {}
				}
			}
		}
	}

	public void save()
	{
		String columns = "";
		String values = "";
		Field fields[] = this.getClass().getDeclaredFields();
		boolean first = true;
		for( Field f : fields )
		{
			// Static and final fields, such as Gift's status constants, are left out; columns and
			// values are appended in the same pass so they stay paired.
			if( !Modifier.isPrivate(f.getModifiers()) && !Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) )
			{
				if( !first )
				{
					columns += ",";
					values += ",";
				}

				first = false;
				columns += f.getName();
				try {
					Type type = f.getType();
					// Booleans are written as 1 or 0 and Dates as epoch milliseconds, matching
					// what the Cursor constructor reads back.
					if( type == int.class ) 
						values += Integer.valueOf(f.getInt(this)).toString();
					else if(type == long.class ) 
						values += Long.valueOf(f.getLong(this)).toString();
					else if( type == double.class ) 
						values += Double.valueOf(f.getDouble(this)).toString();
					else if( type == boolean.class ) 
						values += (f.getBoolean(this) ? "1" : "0");
					else if( type == String.class )
					{
						Object obj = f.get(this);
						if( obj != null )
						{
							String str = (String)obj;
							values += ("'" + escapSqlString(str) + "'");
						}					
						else
							values += "NULL";
					}
					else if( type == Date.class )
					{
						Object obj = f.get(this);
						if( obj != null )
						{
							Date date = (Date)obj;
							values += Long.valueOf(date.getTime()).toString();
						}
						else	
						{
							values += "NULL";
						}
					}
				} catch (IllegalAccessException e) 
				{
					e.printStackTrace();
				}
			}
		}
		// A subclass returning custom columns must return the same number of values, since both
		// are appended after a comma as they stand.
		if(customColumns() != null )
		{
			columns += ("," + customColumns());
		    values += ("," + customValues());
		}
		
		String s[] = this.getClass().getName().split("\\.");
		String tableName = s[s.length-1];
		// GROUP is an SQL keyword, so Group rows go to the Groups table.
		if(tableName.equalsIgnoreCase("Group"))
		{
			tableName = "Groups";
		}
		
		// An Account with AccountID 5, ShowInList true and Name "Joe's" gives INSERT OR REPLACE
		// INTO Account (AccountID,ShowInList,Name) VALUES (5,1,'Joe''s'), with columns in the
		// order reflection lists the fields.
		String stmt = String.format("INSERT OR REPLACE INTO %s (%s) VALUES (%s)", tableName, columns, values );
		DataManager.executeUpdate(stmt);
	}

	public String customColumns()
	{
		return null;
	}

	public String customValues()
	{
		return null;
	}}
