/*
 * Checks the model classes on their own, without screens. It covers Prize filled and updated from
 * JSON, and User and Group saved and read back through DataManager. It also covers the rules
 * behind Gift's days left and sharing, Prize's countdown, Location's address and User's login
 * kind. Only the database test depends on DataManager's stored state. The Gift test changes the
 * default time zone and puts it back before it ends.
 */
package com.rentevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rentevio.models.DataManager;
import com.rentevio.models.Gift;
import com.rentevio.models.Group;
import com.rentevio.models.Location;
import com.rentevio.models.Prize;
import com.rentevio.models.User;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.zone.ZoneOffsetTransition;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The models' JSON and database mapping and their time rules. */
public class ModelRulesTest extends AppHarness {

	@Test
	public void jsonFillsFieldsByNameResetsNullsAndSkipsWrongTypes() throws Exception {
		// Keys fill the fields of the same name. MinutesAllowed gets a string, so it keeps its
		// default 0. Condition gets JSON null and ends null. The key with no matching field is
		// ignored, and valid still ends true.
		Prize prize = new Prize(new JSONObject().put("VisitID", 7).put("Name", "Free Latte").put("Value", 4.5)
				.put("Winner", true).put("ScanUtc", "2024-03-05T10:20:30.123Z").put("MinutesAllowed", "ten")
				.put("Condition", JSONObject.NULL).put("Unknown", 1));
		assertEquals(7, prize.VisitID);
		assertEquals("Free Latte", prize.Name);
		assertEquals(4.5, prize.Value, 0);
		assertTrue(prize.Winner);
		assertEquals(0, prize.MinutesAllowed);
		assertNull(prize.Condition);
		assertTrue(prize.valid);
		// The expected time has its milliseconds cleared, so the parsed scan time must drop the
		// fraction of a second.
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(2024, Calendar.MARCH, 5, 10, 20, 30);
		assertEquals(utc.getTime(), prize.ScanUtc);

		// Update touches only the keys it is given: JSON null resets Winner to false and ScanUtc
		// to null, while Name keeps its value.
		prize.Update(new JSONObject().put("Winner", JSONObject.NULL).put("ScanUtc", JSONObject.NULL));
		assertFalse(prize.Winner);
		assertNull(prize.ScanUtc);
		assertEquals("Free Latte", prize.Name);

		prize.ScanUtc = new Date();
		// A date without a time part does not parse as a scan time, so ScanUtc is cleared rather
		// than kept, and the bad field does not stop Name from updating.
		prize.Update(new JSONObject().put("ScanUtc", "2024-03-05").put("Name", "Mocha"));
		assertNull(prize.ScanUtc);
		assertEquals("Mocha", prize.Name);
	}

	@Test
	public void savedModelsComeBackFromTheDatabase() throws Exception {
		User user = new User();
		user.LoginId = 42;
		// The apostrophes here and in a tag below check that quotes survive the database round
		// trip.
		user.Name = "Ann O'Neil";
		user.Birthday = new Date(640000000000L);
		user.isFacebookBoastOn = true;
		user.save();
		User stored = DataManager.getUserByLoginId(42);
		assertEquals(42, stored.LoginId);
		assertEquals("Ann O'Neil", stored.Name);
		assertEquals(user.Birthday, stored.Birthday);
		assertTrue(stored.isFacebookBoastOn);
		assertNull(DataManager.getUserByLoginId(43));

		Group group = new Group(new JSONObject().put("GroupID", 10).put("AccountID", 1).put("Name", "Bean There")
				.put("Tags", new JSONArray(Arrays.asList("coffee", "it's hot"))).put("Prizes", new JSONArray(Arrays.asList("Free Latte"))));
		group.save();
		// The cache is reloaded after the save so the group read back reflects what was stored.
		DataManager.reloadGroupCache();
		Group loaded = DataManager.getGroup(10);
		assertEquals(Arrays.asList("coffee", "it's hot"), loaded.getTags());
		assertEquals("coffee, it's hot", loaded.getTagString());
		assertEquals("Free Latte", loaded.getPrizeString());
	}

	@Test
	public void giftDaysRemainingCountsTheEndDayInFull() {
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
		Calendar day = Calendar.getInstance();
		Gift gift = new Gift();
		gift.EndClockDate = format.format(day.getTime());
		// An end of today still leaves 1 day and yesterday leaves 0, so the count is the calendar
		// days to the end plus one.
		assertEquals(1, gift.daysRemaining());
		day.add(Calendar.DAY_OF_MONTH, -1);
		gift.EndClockDate = format.format(day.getTime());
		assertEquals(0, gift.daysRemaining());
		// The calendar moves from yesterday to nine days ahead, which counts as 10 with the end
		// day.
		day.add(Calendar.DAY_OF_MONTH, 10);
		gift.EndClockDate = format.format(day.getTime());
		assertEquals(10, gift.daysRemaining());
		gift.EndClockDate = "soon";
		assertEquals(0, gift.daysRemaining());

		// An end date past the next spring-forward, whose days are an hour short.
		TimeZone zone = TimeZone.getDefault();
		ZoneId newYork = ZoneId.of("America/New_York");
		TimeZone.setDefault(TimeZone.getTimeZone(newYork));
		try {
			// The next transition may be the autumn overlap; in that case the one after it is the
			// spring gap.
			ZoneOffsetTransition change = newYork.getRules().nextTransition(Instant.now());
			if (!change.isGap())
				change = newYork.getRules().nextTransition(change.getInstant());
			LocalDate end = change.getDateTimeAfter().toLocalDate().plusDays(1);
			gift.EndClockDate = end.format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
			// The expected value counts whole calendar days plus one, so a count that divided
			// elapsed time by 24 hours would come up short across the gap day.
			assertEquals(ChronoUnit.DAYS.between(LocalDate.now(newYork), end) + 1, gift.daysRemaining());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void giftIsSharableWhileSharesRemainUnlessItWasShared() {
		Gift gift = new Gift();
		// With a limit of 2, one share leaves the gift sharable and two do not. A
		// SharedByFacebookID makes it not sharable even with no shares counted.
		gift.ShareLimit = 2;
		gift.SharedCount = 1;
		assertTrue(gift.isSharable());
		gift.SharedCount = 2;
		assertFalse(gift.isSharable());
		gift.SharedCount = 0;
		gift.SharedByFacebookID = "1001";
		assertFalse(gift.isSharable());
	}

	@Test
	public void prizeSecondsRemainingCountsDownFromTheScan() {
		Prize prize = new Prize();
		prize.MinutesAllowed = 10;
		prize.ScanUtc = new Date(System.currentTimeMillis() - 90 * 1000);
		// Ten minutes are 600 seconds; less the 90 already gone, that leaves 510. One second of
		// slack covers a clock tick between setting and reading.
		assertTrue(Math.abs(prize.secondsRemaining() - 510) <= 1);
		prize.ScanUtc = new Date(System.currentTimeMillis() - 30L * 24 * 3600 * 1000);
		assertTrue(prize.secondsRemaining() < 0);
	}

	@Test
	public void addressSkipsEmptyPartsAndLoginKindFollowsThePassword() {
		Location location = new Location();
		location.Address1 = "12 Harbor St";
		location.Address2 = "";
		location.City = "New York";
		location.PostalCode = "10004";
		assertEquals("12 Harbor St, New York, 10004", location.fullAddress());
		assertEquals(0, location.distanceFrom(null), 0);

		User user = new User();
		user.FacebookID = "1001";
		// A FacebookID with no password is a Facebook login; setting a password makes it not one.
		assertTrue(user.isFacebookLogin());
		user.Password = "secret1";
		assertFalse(user.isFacebookLogin());
	}
}
