/*
 * Checks how the home screen shows stores around a position set with moveTo. It covers the list
 * with its sections, search by text, map mode with its pins, and a store's detail screen with its
 * map page, directions and call. Row numbers include the section headers, so with no active visit
 * the nearest store is row 1. The last test also switches the default locale to check that
 * coordinates are still written with a dot.
 */
package com.rentevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.ralrimex.rentevio.R;
import com.rentevio.activities.HomeActivity;
import com.rentevio.activities.LocationActivity;

import java.util.Locale;

import org.junit.Test;

/** Jobs 7 to 10: nearby stores, search, map mode and store details. */
public class StoresTest extends AppHarness {

	@Test
	public void nearbyStoresAreListedAfterTheActiveVisits() throws Exception {
		HomeActivity home = signedInHome("SLICE200");
		moveTo(LAT, LNG);

		ListView list = (ListView) home.findViewById(R.id.listLocations);
		// Six rows: the visits header, the one visit, the stores header and three stores, nearest
		// first.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("Active visits (1)", row(list, 0, R.id.txtTitle));
		assertEquals("Scratch to see your prize from Slice of Life SoHo", row(list, 1, R.id.txtConditions));
		// The visit's countdown spans two lines, and either minute figure is accepted since it may
		// have ticked.
		assertTrue(row(list, 1, R.id.txtTimeout).matches("(29|30)m\n\\d+s"));
		assertEquals("Stores near you (3)", row(list, 2, R.id.txtTitle));
		assertEquals("Bean There Downtown", row(list, 3, R.id.txtLocationName));
		assertEquals("Chance to win Free Latte", row(list, 3, R.id.txtPrizes));
		assertEquals("coffee, espresso, pastries", row(list, 3, R.id.txtTags));
		// Distances are in miles with one decimal.
		assertEquals("0.1 mi.", row(list, 3, R.id.txtDistance));
		assertEquals("Slice of Life SoHo", row(list, 4, R.id.txtLocationName));
		assertEquals("Bean There Midtown", row(list, 5, R.id.txtLocationName));
		assertEquals("3.1 mi.", row(list, 5, R.id.txtDistance));

		// From the far position only one store is near, while the visit section keeps its two
		// rows, hence 4.
		moveTo(42.3555, -71.0605);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Stores near you (1)", row(list, 2, R.id.txtTitle));
		assertEquals("Bean There Boston", row(list, 3, R.id.txtLocationName));
	}

	@Test
	public void searchByNameOrTagAndCancel() throws Exception {
		HomeActivity home = signedInHome();
		moveTo(LAT, LNG);
		ListView list = (ListView) home.findViewById(R.id.listLocations);
		EditText search = (EditText) home.findViewById(R.id.txtSearch);

		// Matching ignores case, and a term need not appear in the store's name.
		search.setText("PIZZA");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Slice of Life SoHo", row(list, 0, R.id.txtLocationName));

		search.setText("midtown");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("Bean There Midtown", row(list, 0, R.id.txtLocationName));

		press(home, "Cancel");
		assertEquals("", search.getText().toString());
		// Cancel empties the field and brings back the whole list: one header and three stores.
		assertEquals(4, list.getAdapter().getCount());
	}

	@Test
	public void mapModeShowsPinsAndOpensATappedStore() throws Exception {
		HomeActivity home = signedInHome();
		moveTo(LAT, LNG);
		click(home, R.id.btnMode);
		ViewFlipper flipper = (ViewFlipper) home.findViewById(R.id.flipMode);
		assertEquals(home.findViewById(R.id.mapModeView), flipper.getCurrentView());
		runFlip(home);
		assertEquals("List", text(home, R.id.btnMode));

		MapView map = (MapView) home.findViewById(R.id.mapLocations);
		// Overlay 0 holds the store pins and overlay 1 the user's own position.
		ItemizedOverlay<?> stores = (ItemizedOverlay<?>) map.getOverlays().get(0);
		ItemizedOverlay<?> me = (ItemizedOverlay<?>) map.getOverlays().get(1);
		assertEquals(3, stores.size());
		// GeoPoint takes microdegrees, so 40712800 is 40.7128 degrees, the same latitude the map
		// page URL below writes out.
		assertEquals(new GeoPoint(40712800, -74006000), stores.getItem(0).getPoint());
		assertEquals(new GeoPoint(40713000, -74005000), me.getItem(0).getPoint());
		// The map is centred on the user rather than on a store.
		assertEquals(new GeoPoint(40713000, -74005000), map.getMapCenter());

		// A tap at a pin's point opens that store's screen.
		stores.onTap(new GeoPoint(40754900, -73984000), map);
		LocationActivity store = follow(home);
		assertEquals("Bean There Midtown", text(store, R.id.txtName));

		click(home, R.id.btnMode);
		assertEquals(home.findViewById(R.id.listModeView), flipper.getCurrentView());
		runFlip(home);
		assertEquals("Map", text(home, R.id.btnMode));
	}

	@Test
	public void storeDetailsWithDirectionsAndCall() throws Exception {
		HomeActivity home = signedInHome();
		moveTo(LAT, LNG);
		tapRow((ListView) home.findViewById(R.id.listLocations), 1);
		LocationActivity store = follow(home);
		// The map page is loaded when the window gains focus, so focus is given before the page is
		// checked.
		store.onWindowFocusChanged(true);

		assertEquals("Bean There Downtown", text(store, R.id.txtName));
		assertEquals("12 Harbor St, New York, NY, 10004", text(store, R.id.txtAddress));
		assertEquals("212-555-0100", text(store, R.id.txtPhone));
		assertEquals("coffee, espresso, pastries", text(store, R.id.txtTags));
		assertEquals("Free Latte", ((TextView) ((LinearLayout) store.findViewById(R.id.prizes)).getChildAt(0)).getText().toString());
		String page = shadowOf((WebView) store.findViewById(R.id.webView)).getLastLoadData().data;
		// The coordinates are written with six decimals.
		assertTrue(page.contains("staticmap?center=40.712800,-74.006000&zoom=14"));

		click(store, R.id.txtAddress);
		Intent directions = shadowOf(store).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		assertEquals("http://maps.google.com/maps?saddr=Current%20Location&daddr=40.712800,-74.006000", directions.getDataString());
		click(store, R.id.txtPhone);
		Intent call = shadowOf(store).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:212-555-0100", call.getDataString());

		// A locale that writes decimals with a comma gives the same addresses.
		Locale.setDefault(Locale.GERMANY);
		// Focus is given again so the page is built under the new locale; a dot must still
		// separate the decimals in both the page and the directions.
		store.onWindowFocusChanged(true);
		assertTrue(shadowOf((WebView) store.findViewById(R.id.webView)).getLastLoadData().data.contains("staticmap?center=40.712800,-74.006000&zoom=14"));
		click(store, R.id.txtAddress);
		assertEquals(directions.getDataString(), shadowOf(store).getNextStartedActivity().getDataString());
	}
}
