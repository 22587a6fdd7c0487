/*
 * Keeps one SQLite database and in-memory lists of accounts, groups, locations, prizes, gifts and
 * wrapping papers, all held in static fields. openDatabase must run first: it opens or creates the
 * schema and allocates empty synchronized lists, and reloadCache then fills them from the tables.
 * Server JSON goes through updateAccount and its sibling methods, which change a cached object in
 * place or build, save and cache a new one. Locations are cached only within the radius and when
 * shown at location, group and account level; prizes and gifts are cached only for the current
 * user while time remains. Readers use the count and atIndex pairs on the sorted lists, and
 * filterLocations fills a separate search list.
 */
package com.rentevio.models;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rentevio.RenteVioApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static state and methods, so the whole app shares one database handle and one set of
 * caches.
 */
public class DataManager {
	
	private static final String DATABASE_NAME = "rentevio.db";
	/**
	 * Raising this number makes OpenHelper.onUpgrade run on the next open, which drops and
	 * recreates every table.
	 */
	private static final int DATABASE_VERSION = 1;
	
    /**
     * Stays null until openDatabase runs, so every query method depends on that call coming first.
     */
    private static SQLiteDatabase db = null;
    /**
     * Several methods cast this to RenteVioApp to reach currentUser, so the context passed to
     * openDatabase must be that application object.
     */
    private static Context context = null;
    
    /* Master lists of objects */
    private static List<Account> accountCache = null;
    private static List<Group> groupCache = null;
    private static List<WrappingPaper> wrappingPaperCache = null;
    private static List<Location> locationCache = null;
    /**
     * Radius in metres, set by openDatabase; it stays 0 until then, and a location only passes the
     * radius test if its distance is no more than this value.
     */
    private static double cacheRadius = 0;
    
    private static List<Prize> prizeCache = null;
    private static List<Gift> giftCache = null;
    
    /* Location search results */
    private static List<Location> filteredLocations = null;
    private static String locationFilterString = null;
    /**
     * Set to true by filterLocations and back to false by clearSearchResults.
     */
    private static boolean haveFilteredLocations = false;
    
	/**
	 * Creates the tables the first time the database file is opened and rebuilds them when the
	 * version changes.
	 */
	private static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // LoginID here is the value that Prize and Gift rows carry, and the reload and purge
            // queries filter on it.
            db.execSQL("CREATE TABLE User (LoginID INTEGER PRIMARY KEY,Email TEXT,Password TEXT,FacebookID TEXT,FacebookEmail TEXT,FacebookAccessToken TEXT,FacebookExpirationDate INTEGER,TwitterID TEXT,TwitterAccessToken TEXT,Gender TEXT,Name TEXT,Birthday DOUBLE,PostalCode TEXT,PrizeCount INTEGER,PrizeWinnerCount INTEGER,PrizeWinnerPercent DOUBLE,GiftTotalRedeemedCount INTEGER,GiftTotalSentCount INTEGER,GiftTotalRedeemedValue DOUBLE,isFacebookBoastOn INTEGER,isTwitterBoastOn INTEGER)");
            db.execSQL("CREATE TABLE Account (AccountID INTEGER PRIMARY KEY,Name TEXT NOT NULL,ShowInList TEXT)");
            // The plural table name avoids the reserved SQL word GROUP, which would otherwise need
            // quoting in every query.
            db.execSQL("CREATE TABLE Groups (GroupID INTEGER PRIMARY KEY,AccountID INTEGER,Name TEXT NOT NULL,ShowInList TEXT,Tags TEXT,Prizes TEXT,FOREIGN KEY(AccountID) REFERENCES Account(AccountID))");
            db.execSQL("CREATE TABLE Location (LocationID INTEGER PRIMARY KEY,GroupID INTEGER,Name TEXT NOT NULL,Address1 TEXT,Address2 TEXT,City TEXT,State TEXT,PostalCode TEXT,Phone TEXT,Lat DOUBLE NOT NULL,Lng DOUBLE NOT NULL,ShowInList INTEGER,FOREIGN KEY(GroupID) REFERENCES Groups(GroupID))");
            // VisitID is the key that cacheFindPrize and deletePrize match on, and the valid
            // column is what purgePrizes tests for 0.
            db.execSQL("CREATE TABLE Prize (VisitID INTEGER PRIMARY KEY,LoginID INTEGER,Name TEXT,Condition TEXT,Winner INTEGER NOT NULL,ScanUtc DOUBLE NOT NULL,Redeemed INTEGER NOT NULL,RedemptionCode TEXT,MinutesAllowed INTEGER,Value DOUBLE,LocationID INTEGER NOT NULL,LocationName TEXT,ServerUtc DOUBLE NOT NULL,Boast TEXT,BoastedTo TEXT,WebFormTitle TEXT,WebFormURL TEXT,scratched INTEGER,valid INTEGER,FOREIGN KEY(LocationId) REFERENCES Location(LocationID)FOREIGN KEY(LoginID) REFERENCES User(LoginID))");
            db.execSQL("CREATE TABLE Gift (VisitID INTEGER PRIMARY KEY,LoginID INTEGER,AccountID INTEGER,GroupID INTEGER,LocationID INTEGER,Name TEXT,Gift TEXT,SentFrom TEXT,Message TEXT,Conditions TEXT,Value DOUBLE,GiftWrappingPaperID INTEGER,RedemptionCode TEXT,RedeemedUtc DOUBLE,StartUtc DOUBLE,EndClockDate TEXT,GiftStatusID INTEGER,SharedCount INTEGER,ShareLimit INTEGER,ShareMessage TEXT,SharedByFacebookID TEXT,SharedByName TEXT,SentUtc DOUBLE,Opened INTEGER,valid INTEGER,FOREIGN KEY(LoginID) REFERENCES User(LoginID))");
            db.execSQL("CREATE TABLE WrappingPaper (GiftWrappingPaperID INTEGER PRIMARY KEY,Image TEXT)");
        }

        /**
         * Upgrades do not migrate anything: all local rows are lost and the schema from onCreate
         * is rebuilt.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS User");
            db.execSQL("DROP TABLE IF EXISTS Account");
            db.execSQL("DROP TABLE IF EXISTS Groups");
            db.execSQL("DROP TABLE IF EXISTS Location");
            db.execSQL("DROP TABLE IF EXISTS Prize");
            db.execSQL("DROP TABLE IF EXISTS Gift");
            db.execSQL("DROP TABLE IF EXISTS WrappingPaper");
            
            onCreate(db);
        }
    }

	
	
	/**
	 * Converts the radius with 1609.344 metres per mile, so 5 miles gives 8046.72. Each call
	 * replaces every cache with a new empty list, so reloadCache is needed afterwards. Returns
	 * false, with the caches left as they were, only when no database handle comes back.
	 */
	public static boolean openDatabase(Context ctx, double radiusInMiles) {
		DataManager.context = ctx;
		DataManager.cacheRadius = 1609.344 * radiusInMiles;
        OpenHelper openHelper = new OpenHelper(DataManager.context);
        DataManager.db = openHelper.getWritableDatabase();
        if (DataManager.db != null) {
        	DataManager.accountCache = Collections.synchronizedList(new ArrayList<Account>(10));
        	DataManager.groupCache = Collections.synchronizedList(new ArrayList<Group>(10));
        	DataManager.wrappingPaperCache = Collections.synchronizedList(new ArrayList<WrappingPaper>(5));
        	DataManager.locationCache = Collections.synchronizedList(new ArrayList<Location>(200));
        	DataManager.prizeCache = Collections.synchronizedList(new ArrayList<Prize>(10));
        	DataManager.giftCache = Collections.synchronizedList(new ArrayList<Gift>(10));
        	DataManager.filteredLocations = Collections.synchronizedList(new ArrayList<Location>(50));
        	
        	return true;
        }
        
        return false;
	}
	
	/**
	 * Only the handle is closed; the cached lists keep their objects.
	 */
	public static void closeDatabase() {
		DataManager.db.close();
	}
	
	/**
	 * Accounts and groups are loaded before locations, whose visibility test reads each location's
	 * group and that group's account.
	 */
	public static void reloadCache() {
		reloadAccountCache();
		reloadGroupCache();
		reloadLocationCache();
		reloadPrizeCache();
		reloadGiftCache();
		reloadWrappingPaperCache();
	}
	
	/**
	 * Expired entries are gathered first and deleted after each loop, because deletePrize and
	 * deleteGift remove from the same list and removing during a for-each would throw
	 * ConcurrentModificationException.
	 */
	public static void update() {
		List<Prize> prizesToDelete = new ArrayList<Prize>();
		synchronized(prizeCache) {
			for(Prize prize : prizeCache) {
				// A prize with 0 seconds left is deleted here, while reloadPrizeCache already
				// drops any prize at 5 seconds or fewer.
				if(prize.secondsRemaining() < 1) {
					prizesToDelete.add(prize);
				}
			}
		}
		
		for(Prize prize : prizesToDelete) {
			deletePrize(prize);
		}
		
		List<Gift> giftsToDelete = new ArrayList<Gift>();
		synchronized(giftCache) {
			for(Gift gift : giftCache) {
				// A gift with 0 days left is deleted from both the cache and its table row.
				if(gift.daysRemaining() < 1) {
					giftsToDelete.add(gift);
				}
			}
		}
		
		for(Gift gift : giftsToDelete) {
			deleteGift(gift);
		}
	}
	
	/**
	 * Empties the per-user prize, gift and search lists but leaves the database rows and the
	 * shared account, group, location and paper caches alone.
	 */
	public static void flushUserData() {
		synchronized(prizeCache) {
			prizeCache.clear();
		}
		synchronized(giftCache) {
			giftCache.clear();
		}
		filteredLocations.clear();
	}
	
	// execute a sql update statement but don't care about the results
	public static void executeUpdate(String stmt) {
		DataManager.db.execSQL(stmt);
	}
	
	/**
	 * Clears and refills the list while holding its lock, so other threads never see a half-loaded
	 * list.
	 */
	public static void reloadAccountCache() {
		synchronized (accountCache) {
			accountCache.clear();
			Cursor cursor = DataManager.db.rawQuery("SELECT * FROM Account", null);
			while (cursor.moveToNext()) {
				Account account = new Account(cursor);
				DataManager.accountCache.add(account);
			}
			cursor.close();
		}
	}
	
	public static void reloadGroupCache() {
		synchronized (groupCache) {
			groupCache.clear();
			Cursor cursor = DataManager.db.rawQuery("SELECT * FROM Groups", null);
			while (cursor.moveToNext()) {
				Group group = new Group(cursor);
				DataManager.groupCache.add(group);
			}
			cursor.close();
		}
	}
	
	/**
	 * A location is cached only when it is within cacheRadius and shown in the list at location,
	 * group and account level. With a radius of 8046.72, a shown location 9000 metres away is
	 * skipped but keeps its row.
	 */
	public static void reloadLocationCache() {
		synchronized (locationCache) {
			locationCache.clear();				// clear out the old list
			
			Cursor cursor = DataManager.db.rawQuery("SELECT * FROM Location", null);
			while (cursor.moveToNext()) {
				Location location = new Location(cursor);
				if(location.distanceFrom(RenteVioApp.App().currentLocation) <= DataManager.cacheRadius && location.ShowInList && location.getGroup().ShowInList && location.getGroup().getAccount().ShowInList) {
					// cacheAddLocation takes the same lock again, which Java allows because the
					// current thread already holds it.
					DataManager.cacheAddLocation(location);
				}
			}
			cursor.close();
		}
		orderLocations();	// after reloading the locations, re-sort them
	}
	
	public static void reloadWrappingPaperCache() {
		synchronized(wrappingPaperCache) {
			wrappingPaperCache.clear();
			Cursor cursor = DataManager.db.rawQuery("SELECT * FROM WrappingPaper", null);
			while(cursor.moveToNext()) {
				WrappingPaper wrappingPaper = new WrappingPaper(cursor);
				DataManager.wrappingPaperCache.add(wrappingPaper);
			}
			cursor.close();
		}
	}
	
	/**
	 * With no current user the list stays empty and no rows are touched. Otherwise a prize with 6
	 * seconds left is cached, and one with 5 or fewer is deleted from the table after the cursor
	 * is closed. Sorting happens outside the block because orderPrizes takes the lock itself.
	 */
	public static void reloadPrizeCache() {
		synchronized(prizeCache) {
			prizeCache.clear();
			if(((RenteVioApp)DataManager.context).currentUser != null) {
				ArrayList<Prize> prizesToDelete = new ArrayList<Prize>();
				// The ID is written in ASCII digits, as the rows hold it, whatever the locale.
				Cursor cursor = DataManager.db.rawQuery("SELECT * FROM Prize WHERE LoginID = ?", new String[]{String.valueOf(((RenteVioApp)DataManager.context).currentUser.LoginId)});
			
				while (cursor.moveToNext()) {
					Prize prize = new Prize(cursor);
					if(prize.secondsRemaining() > 5) {
						prizeCache.add(prize);
					} else {
						prizesToDelete.add(prize);
					}
				}
				
				cursor.close();
				
				for(Prize prize : prizesToDelete) {
					deletePrize(prize);
				}
			}
		}
		orderPrizes();
	}
	
	/**
	 * A gift is kept only when its status is available and at least one day remains; every other
	 * row of the current user is deleted after the cursor closes, and the kept gifts are then
	 * sorted.
	 */
	public static void reloadGiftCache() {
		synchronized(giftCache) {
			giftCache.clear();
			if(((RenteVioApp)DataManager.context).currentUser != null) {
				ArrayList<Gift> giftsToDelete = new ArrayList<Gift>();
				Cursor cursor = DataManager.db.rawQuery("SELECT * FROM Gift WHERE LoginID = ?", new String[]{String.valueOf(((RenteVioApp)DataManager.context).currentUser.LoginId)});
			
				while (cursor.moveToNext()) {
					Gift gift = new Gift(cursor);
					if(gift.GiftStatusID == Gift.GiftStatus_Available && gift.daysRemaining() > 0) {
						giftCache.add(gift);
					} else {
						giftsToDelete.add(gift);
					}
				}
				
				cursor.close();
				
				for(Gift gift : giftsToDelete) {
					deleteGift(gift);
				}
			}
		}
		orderGifts();
	}
	
	/**
	 * Reads the table directly rather than a cache and returns null when no row matches; loginId
	 * must not be null, because toString is called on it.
	 */
	public static User getUserByLoginId(Integer loginId) {
		User user = null;
		Cursor cursor = DataManager.db.rawQuery("SELECT * FROM User WHERE LoginID = ?",
				new String[] { loginId.toString() });
		if (cursor.moveToFirst()) {
			user = new User(cursor);
		}
		cursor.close();
		return user;
	}
	
	
	/**
	 * Linear scan that returns the first match or null; the list is small, with an initial
	 * capacity of 10.
	 */
	public static Account cacheFindAccount(int accountId) {
		synchronized(accountCache) {
			for (int i = 0; i < DataManager.accountCache.size(); i++) {
				Account account = DataManager.accountCache.get(i);
				if (account.AccountID == accountId) {
					return account;
				}
			}
			return null;
		}
	}
    
    /**
     * Adds without checking for an existing ID, so callers such as updateAccount must look it up
     * first to avoid duplicates.
     */
    public static void cacheAddAccount(Account account) {
    	synchronized(accountCache) {
    		DataManager.accountCache.add(account);
    	}
    }
    
    public static void cacheRemoveAccount(Account account) {
    	synchronized(accountCache) {
    		DataManager.accountCache.remove(account);
    	}
    }
    
    public static Group cacheFindGroup(int groupId) {
    	synchronized(groupCache) {
    		for (int i = 0; i < DataManager.groupCache.size(); i++) {
    			Group group = DataManager.groupCache.get(i);
    			if (group.GroupID == groupId) {
    				return group;
    			}
    		}
    		return null;
    	}
    }
    
    public static void cacheAddGroup(Group group) {
    	synchronized(groupCache) {
    		DataManager.groupCache.add(group);
    	}
    }
    
    public static void cacheRemoveGroup(Group group) {
    	synchronized(groupCache) {
    		DataManager.groupCache.remove(group);
    	}
    }
    
    public static Location cacheFindLocation(int locationId) {
    	synchronized(locationCache) {
    		for (int i = 0; i < DataManager.locationCache.size(); i++) {
    			Location location = DataManager.locationCache.get(i);
    			if (location.LocationID == locationId) {
    				return location;
    			}
    		}
    	
    		return null;
    	}
    }
    
    public static void cacheAddLocation(Location location) {
    	synchronized(locationCache) {
    		DataManager.locationCache.add(location);
    	}
    }
    
    public static void cacheRemoveLocation(Location location) {
    	synchronized(locationCache) {
    		DataManager.locationCache.remove(location);
    	}
    }
    
	/**
	 * getInt throws JSONException when AccountID is missing. A cached account is changed in place,
	 * so any holder of that object sees the new values.
	 */
	public static Account updateAccount(JSONObject obj) throws JSONException {
		int accountId = obj.getInt("AccountID");
		Account account = cacheFindAccount(accountId);
		if (account != null) {
			account.Update(obj);
			account.save();
		} else {
			account = new Account(obj);
			account.save();
			cacheAddAccount(account);
		}
		
		return account;
	}
	
	public static Account getAccount(int accountId) {
		return cacheFindAccount(accountId);
	}
	
	public static Group updateGroup(JSONObject obj) throws JSONException {
		int groupId = obj.getInt("GroupID");
		Group group = cacheFindGroup(groupId);
		if (group != null) {
			group.Update(obj);
			group.save();
		} else {
			group = new Group(obj);
			group.save();
			cacheAddGroup(group);
		}
		
		return group;
	}
	
	public static Group getGroup(int groupId) {
		return cacheFindGroup(groupId);
	}
	
	/**
	 * Shallow copy taken under the lock, so callers can iterate without locking; the Location
	 * objects themselves are shared.
	 */
	public static ArrayList<Location> copyLocationList() {
		ArrayList<Location> locationCopy = new ArrayList<Location>(DataManager.locationCache.size());
		synchronized(locationCache) {
			for(Location location : DataManager.locationCache) {
				locationCopy.add(location);
			}
		}
		return locationCopy;
	}
	
	/**
	 * An existing location is always saved but leaves the cache once it falls outside the radius
	 * or is hidden at any level. A new one is always saved and cached only if it passes. Neither
	 * branch re-sorts the list, so distance order needs orderLocations.
	 */
	public static Location updateLocation(JSONObject obj) throws JSONException {
		int locationId = obj.getInt("LocationID");
		Location location = cacheFindLocation(locationId);
		if (location != null) {
			location.Update(obj);
			location.save();
			if(location.distanceFrom(RenteVioApp.App().currentLocation) > DataManager.cacheRadius || !location.ShowInList || !location.getGroup().ShowInList || !location.getGroup().getAccount().ShowInList) {
				cacheRemoveLocation(location);
			}
		} else {
			location = new Location(obj);
			location.save();
			if(location.distanceFrom(RenteVioApp.App().currentLocation) <= DataManager.cacheRadius && location.ShowInList && location.getGroup().ShowInList && location.getGroup().getAccount().ShowInList) {
				cacheAddLocation(location);
			}
		}
		
		return location;
	}

	public static Location getLocation(int locationId) {
		return cacheFindLocation(locationId);
	}

    /**
     * Sorts nearest first from the app's current location, recomputing both distances in each
     * comparison.
     */
    public static void orderLocations() {
        synchronized (locationCache) {
            Collections.sort(locationCache, new Comparator<Location>() {
            public int compare(Location l1, Location l2) {
                double d1 = l1.distanceFrom(RenteVioApp.App().currentLocation), d2 = l2.distanceFrom(RenteVioApp.App().currentLocation);
                return d1 < d2 ? -1 : d1 > d2 ? 1 : 0;
            }});
        }
	}
	
	public static int locationCount() {
        synchronized (locationCache) {
		        return DataManager.locationCache.size();
        }
	}

	/**
	 * Returns null past the end; only the upper bound is checked, so n must not be negative.
	 */
	public static Location locationAtIndex(int n) {
        synchronized (locationCache) {
	        if (n < DataManager.locationCache.size()) {
	            return DataManager.locationCache.get(n);
	        }
		        return null;
    			}
	}

	public static Location locationByID(int locationID) {
		return cacheFindLocation(locationID);
	}
	
	/**
	 * Only cached locations are searched, so ones outside the radius or hidden are never returned
	 * even if their rows exist.
	 */
	public static ArrayList<Location> locationsForGroup(int groupID) {
		ArrayList<Location> locations = new ArrayList<Location>();   
        synchronized (locationCache) {
			for(Location location : DataManager.locationCache) {
				if(location.GroupID == groupID)
					locations.add(location);
			}
			return locations;
		}
	}
	
	public static Prize cacheFindPrize(int visitId) {
		synchronized(prizeCache) {
			for (int i = 0; i < DataManager.prizeCache.size(); i++) {
				Prize prize = DataManager.prizeCache.get(i);
				if (prize.VisitID == visitId) {
					return prize;
				}
			}
		
			return null;
		}
	}
	
	public static void cacheAddPrize(Prize prize) {
		synchronized(prizeCache) {
			DataManager.prizeCache.add(prize);
		}
	}
	
	public static void cacheRemovePrize(Prize prize) {
		synchronized(prizeCache) {
			DataManager.prizeCache.remove(prize);
		}
	}

	/**
	 * A new prize is saved and cached only when more than 5 seconds remain, yet it is returned
	 * either way. A cached prize is updated and saved whatever its remaining time. The new-prize
	 * branch needs a current user for its LoginID.
	 */
	public static Prize updatePrize(JSONObject obj) throws JSONException {
		int visitId = obj.getInt("VisitID");
		Prize prize = cacheFindPrize(visitId);
		if (prize != null) {
			prize.Update(obj);
			prize.save();
		} else {
			prize = new Prize(obj);
			if(prize.secondsRemaining() > 5) {
				prize.LoginID = ((RenteVioApp)DataManager.context).currentUser.LoginId;
				prize.save();
				cacheAddPrize(prize);
			}
		}
		
		return prize;
	}
	
    /**
     * Soonest-expiring prizes come first.
     */
    public static void orderPrizes() {
		synchronized(prizeCache) {
            Collections.sort(prizeCache, new Comparator<Prize>() {
            public int compare(Prize p1, Prize p2) {
                int i1 = p1.secondsRemaining(), i2 = p2.secondsRemaining();
                return i1 < i2 ? -1 : i1 > i2 ? 1 : 0;
            }});
		}
	}
	
	public static int prizeCount() {
		synchronized(prizeCache) {
			return DataManager.prizeCache.size();
		}
	}

	public static Prize prizeAtIndex(int n) {
		synchronized(prizeCache) {
			if (n < DataManager.prizeCache.size()) {
				return DataManager.prizeCache.get(n);
			}
			return null;
		}
	}

	public static Prize prizeByID(int visitID) {
		return cacheFindPrize(visitID);
	}
	
	/**
	 * Removes the cached object and its row by VisitID; the row is deleted even when the prize was
	 * not in the cache.
	 */
	public static void deletePrize(Prize prize) {
		synchronized(prizeCache) {
			DataManager.prizeCache.remove(prize);
		}
		DataManager.db.execSQL("DELETE FROM Prize WHERE VisitID = ?", new String[] { String.valueOf(prize.VisitID) });
	}
	
	/**
	 * Marks the current user's cached prizes invalid and saves them, so a later purgePrizes
	 * deletes their rows. Prizes that are not cached are not changed.
	 */
	public static void invalidatePrizes() {
		synchronized(prizeCache) {
			for(int i = 0; i < DataManager.prizeCache.size(); i++) {
				Prize prize = DataManager.prizeCache.get(i);
				if(prize.LoginID == ((RenteVioApp)DataManager.context).currentUser.LoginId) {
					prize.valid = false;
					prize.save();
				}
			}
		}
	}
	
	/**
	 * Deletes only the current user's invalid rows, then rebuilds the cache from what remains.
	 */
	public static void purgePrizes() {
		DataManager.prizeCache.clear();
		DataManager.db.execSQL("DELETE FROM Prize WHERE valid = 0 AND LoginID = ?", new String[] { String.valueOf(((RenteVioApp)DataManager.context).currentUser.LoginId) });
		reloadPrizeCache();
	}
	
	
	public static Gift cacheFindGift(int visitId) {
		synchronized(giftCache) {
			for (int i = 0; i < DataManager.giftCache.size(); i++) {
				Gift gift = DataManager.giftCache.get(i);
				if (gift.VisitID == visitId) {
					return gift;
				}
			}
		
			return null;
		}
	}
	
	public static void cacheAddGift(Gift gift) {
		synchronized(giftCache) {
			DataManager.giftCache.add(gift);
		}
	}
	
	public static void cacheRemoveGift(Gift gift) {
		synchronized(giftCache) {
			DataManager.giftCache.remove(gift);
		}
	}

	/**
	 * getInt throws JSONException when VisitID is missing, and the new-gift branch needs a current
	 * user for its LoginID.
	 */
	public static Gift updateGift(JSONObject obj) throws JSONException {
		int visitId = obj.getInt("VisitID");
		Gift gift = cacheFindGift(visitId);
		if (gift != null) {
			gift.Update(obj);
			// An existing gift leaves the cache once it is no longer available or no days remain,
			// but it is still saved.
			if(gift.GiftStatusID != Gift.GiftStatus_Available || gift.daysRemaining() <= 0) {
				cacheRemoveGift(gift);
			}
			gift.save();
		} else {
			gift = new Gift(obj);
			gift.LoginID = ((RenteVioApp)DataManager.context).currentUser.LoginId;
			gift.save();
			// A new gift is always saved, yet cached only while it is available and days remain.
			if(gift.GiftStatusID == Gift.GiftStatus_Available && gift.daysRemaining() > 0) {
				cacheAddGift(gift);
			}
		}
		
		return gift;
	}
	
	/**
	 * Gifts with the fewest days left come first.
	 */
	public static void orderGifts() {
		synchronized(giftCache) {
			Collections.sort(giftCache, new Comparator<Gift>() {
				public int compare(Gift p1, Gift p2) {
					int i1 = p1.daysRemaining(), i2 = p2.daysRemaining();
					return i1 < i2 ? -1 : i1 > i2 ? 1 : 0;
				}});
		}
	}
	
	public static int giftCount() {
		synchronized(giftCache) {
			return DataManager.giftCache.size();
		}
	}
	
	/**
	 * Counts only cached gifts, so expired or unavailable ones are never included.
	 */
	public static int unOpenedGiftCount() {
		int count = 0;
		synchronized(giftCache) {
			for(Gift gift : DataManager.giftCache) {
				if(!gift.getOpened()) {
					count++;
				}
			}
			return count;
		}
	}
	
	public static Gift giftAtIndex(int n) {
		synchronized(giftCache) {
			if (n < DataManager.giftCache.size()) {
				return DataManager.giftCache.get(n);
			}
			return null;
		}
	}
	
	public static Gift giftByID(int visitID) {
		return cacheFindGift(visitID);
	}
	
	/**
	 * Same pattern as deletePrize: cache entry and row are both removed by VisitID.
	 */
	public static void deleteGift(Gift gift) {
		synchronized(giftCache) {
			DataManager.giftCache.remove(gift);
		}
		DataManager.db.execSQL("DELETE FROM Gift WHERE VisitID = ?", new String[] { String.valueOf(gift.VisitID) });
	}
	
	/**
	 * Marks the current user's cached gifts invalid and saves them, ready for purgeGifts.
	 */
	public static void invalidateGifts() {
		synchronized(giftCache) {
			for(int i = 0; i < DataManager.giftCache.size(); i++) {
				Gift gift = DataManager.giftCache.get(i);
				if(gift.LoginID == ((RenteVioApp)DataManager.context).currentUser.LoginId) {
					gift.valid = false;
					gift.save();
				}
			}
		}
	}

	/**
	 * reloadGiftCache clears the list itself, so the cache is rebuilt from the rows left after the
	 * delete.
	 */
	public static void purgeGifts() {
		DataManager.db.execSQL("DELETE FROM Gift WHERE valid = 0 AND LoginID = ?", new String[] { String.valueOf(((RenteVioApp)DataManager.context).currentUser.LoginId) });
    		reloadGiftCache();
	}
	
	
	
	public static WrappingPaper cacheFindWrappingPaper(int paperId) {
		synchronized(wrappingPaperCache) {
			for (int i = 0; i < DataManager.wrappingPaperCache.size(); i++) {
				WrappingPaper wrappingPaper = DataManager.wrappingPaperCache.get(i);
				if (wrappingPaper.GiftWrappingPaperID == paperId) {
					return wrappingPaper;
				}
			}
		
			return null;
		}
	}
	
	public static void cacheAddWrappingPaper(WrappingPaper paper) {
		synchronized(wrappingPaperCache) {
			DataManager.wrappingPaperCache.add(paper);
		}
	}
	
	public static void cacheRemoveWrappingPaper(WrappingPaper paper) {
		synchronized(wrappingPaperCache) {
			DataManager.wrappingPaperCache.remove(paper);
		}
	}
	
	/**
	 * getInt throws JSONException when GiftWrappingPaperID is missing; otherwise this follows the
	 * same find, update or create, then save pattern as updateAccount.
	 */
	public static WrappingPaper updateWrappingPaper(JSONObject obj) throws JSONException {
		int paperId = obj.getInt("GiftWrappingPaperID");
		WrappingPaper paper = cacheFindWrappingPaper(paperId);
		if(paper != null) {
			paper.Update(obj);
			paper.save();
		} else {
			paper = new WrappingPaper(obj);
			paper.save();
			cacheAddWrappingPaper(paper);
		}
		
		return paper;
	}
	
	public static int wrappingPaperCount() {
		synchronized(wrappingPaperCache) {
			return DataManager.wrappingPaperCache.size();
		}
	}
	
	public static WrappingPaper wrappingPaperAtIndex(int n) {
		synchronized(wrappingPaperCache) {
			if (n < DataManager.wrappingPaperCache.size()) {
				return  DataManager.wrappingPaperCache.get(n);
			}
			return null;
		}
	}
	
	public static WrappingPaper getWrappingPaper(int paperId) {
		return cacheFindWrappingPaper(paperId);
	}
	
	
    /**
     * Lets callers tell an empty search result apart from no search at all.
     */
    public static boolean HaveFilteredLocations() {
    		return DataManager.haveFilteredLocations;
    }
    
    /**
     * Matches are gathered under the location lock and copied under the search-list lock, so the
     * two locks are never held together. Each location is added at most once, because a name match
     * skips the tag check and the tag loop breaks on its first hit. A query of "Cafe" matches a
     * name "Blue Cafe" or a group tag "cafe". An empty query matches every cached location, since
     * every string contains the empty string.
     */
    public static int filterLocations(String query) {
    		List<Location> tmp = new ArrayList<Location>(0);    	
    		String q = query.toLowerCase();		// make search caseless
    	
    		synchronized(locationCache) {
    			for(Location location : DataManager.locationCache) {
    				if(location.Name.toLowerCase().contains(q)) { 	   //filter on location name
    					tmp.add(location);
    				} else {
    					Group g = location.getGroup();
    					if(g != null && g.getTags() != null) {
    						for(String tag : g.getTags()) {
    							if(tag.toLowerCase().contains(q)) {		//filter on group tag name
    								tmp.add(location);
    								break;
    							}
    						}
    					}
    				}
    			}
    		}
    	
    		synchronized(filteredLocations) {
    				DataManager.filteredLocations.clear();
    				for(Location l : tmp)
    					DataManager.filteredLocations.add(l);
    		}
    		
    		DataManager.haveFilteredLocations = true;
    		
    		// The size is read after the lock is released.
    		return DataManager.filteredLocations.size();
    }
    
    
    public static int filteredLocationCount() {
    		synchronized(filteredLocations) {
    			return DataManager.filteredLocations.size();
    		}
    }
    
    
    /**
     * Returns null past the end of the search results; n must not be negative.
     */
    public static Location filteredLocationAtIndex(int n) {
    		synchronized(filteredLocations) {
    			if (n < DataManager.filteredLocations.size()) {
    				return DataManager.filteredLocations.get(n);
    			}
    			return null;
    		}
    }
    
    /**
     * Clears the list and the flag together under one lock, so HaveFilteredLocations reads false
     * once the list is empty.
     */
    public static void clearSearchResults() {
    		synchronized(filteredLocations) {
    			DataManager.filteredLocations.clear();
    			DataManager.haveFilteredLocations = false;
    		}
    }

}
