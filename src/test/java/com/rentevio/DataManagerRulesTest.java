/*
 * Seeds DataManager directly, without screens, with a position at the harness's coordinates, a
 * user with LoginId 5, a shown and a hidden account and three groups, then checks its caches. Each
 * test feeds JSON shaped as the server's answers through the update methods and reads counts and
 * rows back. Together they cover which stores are kept, their order and search, when visits expire
 * or are purged, and which gifts stay listed.
 */
package com.rentevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.LocationManager;

import com.rentevio.models.DataManager;
import com.rentevio.models.Prize;
import com.rentevio.models.User;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** DataManager's rules: which stores are kept, their order and search, and when visits and gifts go. */
public class DataManagerRulesTest extends AppHarness {

	@Before
	public void storesAndUser() throws Exception {
		android.location.Location here = new android.location.Location(LocationManager.PASSIVE_PROVIDER);
		here.setLatitude(LAT);
		here.setLongitude(LNG);
		// Set directly so distance filtering has a centre without a location fix.
		app.currentLocation = here;
		app.currentUser = new User();
		app.currentUser.LoginId = 5;

		DataManager.updateAccount(new JSONObject().put("AccountID", 1).put("Name", "Shown").put("ShowInList", true));
		DataManager.updateAccount(new JSONObject().put("AccountID", 2).put("Name", "Hidden").put("ShowInList", false));
		// Group 10 is shown under the shown account, 11 is hidden, and 20 is shown under the
		// hidden account, so only stores of group 10 can be kept.
		group(10, 1, true, "espresso", "espresso beans");
		group(11, 1, false, "tea");
		group(20, 2, true, "pizza");
	}

	private void group(int id, int accountId, boolean shown, String... tags) throws Exception {
		DataManager.updateGroup(new JSONObject().put("GroupID", id).put("AccountID", accountId).put("Name", "Group " + id)
				.put("ShowInList", shown).put("Tags", new JSONArray(Arrays.asList(tags))).put("Prizes", new JSONArray()));
	}

	private void store(int id, int groupId, String name, double lat, boolean shown) throws Exception {
		DataManager.updateLocation(new JSONObject().put("LocationID", id).put("GroupID", groupId).put("Name", name)
				.put("Lat", lat).put("Lng", LNG).put("ShowInList", shown));
	}

	@Test
	public void onlyShownStoresWithinTheRadiusAreKept() throws Exception {
		store(1, 10, "Near", LAT + 0.01, true);
		store(2, 10, "Store hidden", LAT, false);
		store(3, 11, "Group hidden", LAT, true);
		store(4, 20, "Account hidden", LAT, true);
		// 0.01 degrees of latitude is about 1.1 km and 0.44 about 49 km, so the radius lies
		// between them; only store 1 passes every rule.
		store(5, 10, "Thirty miles north", LAT + 0.44, true);
		assertEquals(1, DataManager.locationCount());
		assertEquals("Near", DataManager.locationAtIndex(0).Name);

		// Updating a kept store as hidden drops it at once, without a reload.
		store(1, 10, "Near", LAT + 0.01, false);
		assertEquals(0, DataManager.locationCount());
		store(1, 10, "Near", LAT + 0.01, true);
		store(6, 10, "Also near", LAT, true);
		DataManager.reloadLocationCache();
		assertEquals(2, DataManager.locationCount());
		// An index past the end gives null rather than throwing.
		assertNull(DataManager.locationAtIndex(2));
	}

	@Test
	public void storesAreOrderedNearestFirstAndSearchedByNameOrTag() throws Exception {
		store(1, 10, "Far Cafe", LAT + 0.05, true);
		store(2, 10, "Near Cafe", LAT + 0.001, true);
		store(3, 10, "Middle Cafe", LAT + 0.02, true);
		DataManager.orderLocations();
		assertEquals("Near Cafe", DataManager.locationAtIndex(0).Name);
		assertEquals("Far Cafe", DataManager.locationAtIndex(2).Name);

		// The search ignores case and matches group 10's tag for all three stores, or a store's
		// name; the pizza tag belongs to a group none of these stores is in.
		assertEquals(3, DataManager.filterLocations("ESPRESSO"));
		assertEquals(1, DataManager.filterLocations("middle"));
		assertEquals("Middle Cafe", DataManager.filteredLocationAtIndex(0).Name);
		assertEquals(0, DataManager.filterLocations("pizza"));
		// Even a search with no matches leaves filtered results in place until clearSearchResults.
		assertTrue(DataManager.HaveFilteredLocations());
		DataManager.clearSearchResults();
		assertFalse(DataManager.HaveFilteredLocations());
	}

	@Test
	public void visitsGoWhenTheirTimeIsUpOrTheServerNoLongerHasThem() throws Exception {
		Prize fresh = DataManager.updatePrize(visit(1, new Date(), 10));
		Prize stale = DataManager.updatePrize(visit(2, new Date(), 10));
		// Scanned an hour ago with 60 minutes allowed, this visit's time is already up, so it is
		// never added.
		Prize late = DataManager.updatePrize(visit(3, new Date(System.currentTimeMillis() - 3600 * 1000), 60));
		assertEquals(2, DataManager.prizeCount());
		assertEquals(5, fresh.LoginID);
		assertNull(DataManager.prizeByID(late.VisitID));

		// Twenty minutes back is past the 10 allowed, so update drops it.
		stale.ScanUtc = new Date(System.currentTimeMillis() - 20 * 60 * 1000);
		DataManager.update();
		assertEquals(1, DataManager.prizeCount());

		DataManager.updatePrize(visit(4, new Date(), 10));
		// Only visit 1 is sent again after invalidatePrizes, so purgePrizes drops visit 4 and
		// keeps 1.
		DataManager.invalidatePrizes();
		DataManager.updatePrize(visit(1, new Date(), 10));
		DataManager.purgePrizes();
		assertEquals(1, DataManager.prizeCount());
		assertEquals(1, DataManager.prizeAtIndex(0).VisitID);

		// A locale whose digits are not ASCII still finds the rows by their IDs.
		JSONObject fifth = visit(5, new Date(), 10);
		Locale.setDefault(new Locale("ar"));
		// Aged past its 10 minutes under that locale; after update and a reload from the database
		// only visit 1 remains.
		DataManager.updatePrize(fifth).ScanUtc = new Date(System.currentTimeMillis() - 20 * 60 * 1000);
		DataManager.update();
		DataManager.reloadPrizeCache();
		assertEquals(1, DataManager.prizeCount());
		assertEquals(1, DataManager.prizeAtIndex(0).VisitID);
	}

	@Test
	public void giftsAreKeptWhileActiveAndDaysRemain() throws Exception {
		DataManager.updateGift(gift(1, 1, 5));
		DataManager.updateGift(gift(2, 2, 5));
		// The gift with status 2 is not kept; gift 3 ends soonest and is ordered first.
		DataManager.updateGift(gift(3, 1, 1));
		assertEquals(2, DataManager.giftCount());
		DataManager.orderGifts();
		assertEquals(3, DataManager.giftAtIndex(0).VisitID);

		// Resending gift 1 with status 3 removes it.
		DataManager.updateGift(gift(1, 3, 5));
		assertEquals(1, DataManager.giftCount());

		// An end date in the past makes update drop the last gift.
		DataManager.giftAtIndex(0).EndClockDate = "01/01/2020";
		DataManager.update();
		assertEquals(0, DataManager.giftCount());
		// Reloaded from the database, deleted and cancelled gifts stay out of the list too.
		DataManager.reloadGiftCache();
		assertNull(DataManager.giftByID(3));
		assertEquals(0, DataManager.giftCount());
	}

	private static JSONObject visit(int id, Date scan, int minutes) throws Exception {
		// ScanUtc and ServerUtc are the same UTC time, so the phone and server clocks agree.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		return new JSONObject().put("VisitID", id).put("LocationID", 1).put("ScanUtc", utc.format(scan))
				.put("ServerUtc", utc.format(scan)).put("MinutesAllowed", minutes).put("Winner", true);
	}

	private static JSONObject gift(int id, int status, int days) throws Exception {
		Calendar end = Calendar.getInstance();
		// With days - 1, days 1 ends today and days 5 ends four days ahead, formatted in the
		// default time zone.
		end.add(Calendar.DAY_OF_MONTH, days - 1);
		return new JSONObject().put("VisitID", id).put("GiftStatusID", status)
				.put("EndClockDate", new SimpleDateFormat("MM/dd/yyyy").format(end.getTime()));
	}
}
