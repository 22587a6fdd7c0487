/*
 * Drives the gift screens from a signed-in home: it waits for the StubServer's two gift offers and
 * their wrapping-paper file, then opens gifts from the gift list. The tests check the list rows
 * and badge, tearing the wrapping, the stores where a gift can be redeemed, redeeming by scanning
 * a store code, and sharing with a friend from the list set through Facebook.setAccount.
 * Assertions read both DataManager and the server's own records, server.gifts and server.data, to
 * confirm each action reached the server.
 */
package com.rentevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.ralrimex.rentevio.R;
import com.rentevio.activities.GiftActivity;
import com.rentevio.activities.GiftListActivity;
import com.rentevio.activities.GiftShare;
import com.rentevio.activities.HomeActivity;
import com.rentevio.activities.LocationActivity;
import com.rentevio.activities.RedeemableAtActivity;
import com.rentevio.activities.SetupProfileActivity;
import com.rentevio.activities.SignUpActivity;
import com.rentevio.models.DataManager;
import com.rentevio.models.Gift;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 15 to 19: the gift list, unwrapping, where to redeem, redeeming and sharing a gift. */
public class GiftTest extends AppHarness {

	/** Signs in; the server hands out its two gift offers, the pastry gift and the pizza gift. */
	private HomeActivity homeWithGifts() throws Exception {
		HomeActivity home = signedInHome();
		// Besides both gifts, waits for the wrapping-paper file that the first gift row later
		// shows.
		waitFor(() -> DataManager.giftCount() == 2 && new File(app.getFilesDir(), "wp-2.png").exists());
		return home;
	}

	/** Opens the gift from the gift list; rows start after the header. */
	private GiftActivity openGift(HomeActivity home, int row) throws Exception {
		click(home, R.id.btnGifts);
		GiftListActivity list = follow(home);
		// Row 0 of the gift list is its header, so row 1 is the first gift.
		tapRow((ListView) list.findViewById(R.id.listGifts), row);
		return follow(list);
	}

	private JSONObject serverGift(String name) {
		// Finds the server's gift record by its Gift name; null if none matches.
		for (JSONObject gift : server.gifts)
			if (gift.optString("Gift").equals(name))
				return gift;
		return null;
	}

	@Test
	public void giftListAndBadge() throws Exception {
		HomeActivity home = homeWithGifts();
		// The badge is the second child of the frame around the gift button, and shows the gift
		// count once visible.
		ViewGroup badgeFrame = (ViewGroup) home.findViewById(R.id.giftButtonContainer).getParent();
		waitFor(() -> badgeFrame.getChildAt(1).getVisibility() == View.VISIBLE);
		assertEquals("2", ((TextView) badgeFrame.getChildAt(1)).getText().toString());

		click(home, R.id.btnGifts);
		GiftListActivity gifts = follow(home);
		ListView list = (ListView) gifts.findViewById(R.id.listGifts);
		assertEquals("Your gifts (2)", row(list, 0, R.id.txtTitle));
		assertEquals("Slice of Life", row(list, 1, R.id.txtLocationName));
		assertEquals("Unwrap now!", row(list, 1, R.id.txtGift));
		assertEquals("3", row(list, 1, R.id.txtTimeRemaining));
		assertEquals("days", row(list, 1, R.id.txtUnits));
		// Row 1 has 3 days left and row 2 has 14, so the gift ending soonest is listed first.
		assertEquals("14", row(list, 2, R.id.txtTimeRemaining));
		ImageView paper = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.imgWrappingPaper);
		// getCreatedFromPath gives the file the bitmap was decoded from.
		String file = shadowOf(((BitmapDrawable) paper.getDrawable()).getBitmap()).getCreatedFromPath();
		assertTrue(file, file.endsWith("wp-2.png"));
	}

	@Test
	public void tearingThePaperOpensTheGift() throws Exception {
		HomeActivity home = homeWithGifts();
		GiftActivity giftScreen = openGift(home, 2);
		assertEquals("Free Pastry", text(giftScreen, R.id.txtGift));
		// Drawn once before the stroke, so the wrapping view has been through a draw at its
		// laid-out size.
		render(giftScreen);
		// A stroke from x 10 to 150 at y 60 across the paper tears it open.
		stroke(giftScreen.findViewById(R.id.viewGiftWrap), 10, 150, 60);

		// Index 1 is the same gift as list row 2, since the list's row 0 is its header.
		Gift gift = DataManager.giftAtIndex(1);
		assertTrue(gift.Opened);
		waitFor(() -> serverGift("Free Pastry").getBoolean("Opened"));
		// A fresh list shows an opened gift's name in place of the unwrap prompt.
		GiftListActivity list = launch(GiftListActivity.class, null);
		assertEquals("Free Pastry", row((ListView) list.findViewById(R.id.listGifts), 2, R.id.txtGift));

		// The paper's vibration thread ends with its screen.
		long vibrating = threads("com.rentevio.views.GiftWrapView$VibrateThread");
		recreate(giftScreen);
		// The count returning to its value before recreating shows the destroyed screen's thread
		// did not outlive it.
		waitFor(() -> threads("com.rentevio.views.GiftWrapView$VibrateThread") == vibrating);
	}

	@Test
	public void whereToRedeemListsTheGroupsStores() throws Exception {
		HomeActivity home = homeWithGifts();
		// The position is set before the list is built, since the store rows use the nearby
		// stores.
		moveTo(LAT, LNG);
		GiftActivity giftScreen = openGift(home, 2);
		click(giftScreen, R.id.btnWhereToRedeem);
		RedeemableAtActivity stores = follow(giftScreen);
		ListView list = (ListView) stores.findViewById(R.id.listLocations);
		assertEquals("Redeemable at 2 stores", row(list, 0, R.id.txtTitle));
		assertEquals("Bean There Downtown", row(list, 1, R.id.txtLocationName));
		assertEquals("480 Lexington Ave, New York, NY, 10017", row(list, 2, R.id.txtAddress));
		// Rows 1 and 2 are the group's two stores; tapping row 2 opens that store's screen.
		tapRow(list, 2);
		LocationActivity store = follow(stores);
		assertEquals("Bean There Midtown", text(store, R.id.txtName));
	}

	@Test
	public void redeemWithTheCodeOfOneOfTheGroupsStores() throws Exception {
		HomeActivity home = homeWithGifts();
		GiftActivity giftScreen = openGift(home, 2);
		click(giftScreen, R.id.btnRedeem2);
		// The redeem button first asks for confirmation; only after the positive answer is the
		// scanner opened.
		answer(DialogInterface.BUTTON_POSITIVE);
		// A code of a store outside the gift's group gets an error dialog, and the button stays
		// enabled to try again.
		scanWith(giftScreen, "SLICE200");
		waitFor(() -> "This code is not one of the stores where the gift can be redeemed.".equals(dialogMessage()));
		assertTrue(giftScreen.findViewById(R.id.btnRedeem2).isEnabled());

		click(giftScreen, R.id.btnRedeem2);
		answer(DialogInterface.BUTTON_POSITIVE);
		scanWith(giftScreen, "BEAN101");
		// A group store's code records RedeemedUtc on the server; then the stamp shows and the
		// app's gift has it too.
		waitFor(() -> !serverGift("Free Pastry").isNull("RedeemedUtc"));
		waitFor(() -> giftScreen.findViewById(R.id.redeemed_stamp).getVisibility() == View.VISIBLE);
		assertTrue(DataManager.giftAtIndex(1).RedeemedUtc != null);
	}

	@Test
	public void shareWithAFriendWhoUsesTheApp() throws Exception {
		int friendId = registerOnServer("Cal Wu", "cal@example.com", "2002");
		// The first offer is limited to one share before sign-in, so the app receives the limit
		// with the gift.
		server.data.getJSONArray("GiftOffers").getJSONObject(0).put("ShareLimit", 1);
		// The friend's id matches the one registered above, so that friend is a user of the app.
		Facebook.setAccount(facebookProfile("1001", "Ann Lee"), friends("2002", "Cal Wu"));
		GiftActivity giftScreen = openGift(homeWithGifts(), 2);
		click(giftScreen, R.id.btnShare2);
		ListView list = (ListView) giftScreen.findViewById(R.id.listShare);
		// Before connecting the list has two rows; the button in row 1 fetches friends and adds
		// one more.
		assertEquals(2, list.getAdapter().getCount());
		list.getAdapter().getView(1, null, list).findViewById(R.id.btnFacebook).performClick();
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("Cal Wu", row(list, 2, R.id.txtName));

		tapRow(list, 2);
		// Peeked rather than taken, so follow still opens it and the request can be answered
		// below.
		Intent request = shadowOf(giftScreen).peekNextStartedActivity();
		GiftShare share = follow(giftScreen);
		assertEquals("Cal Wu", text(share, R.id.txtName));
		click(share, R.id.btnSend);
		// Sending an empty message shows this dialog instead; the resource name is kept as
		// spelled.
		assertEquals(share.getString(R.string.emtpy_share_message), dialogMessage());
		EditText message = (EditText) share.findViewById(R.id.editText);
		message.append(new String(new char[150]).replace('\0', 'x'));
		// 150 characters appended are cut to 120, and the counter shows what is left, 0 of 120.
		assertEquals(120, message.length());
		assertEquals("0/120", text(share, R.id.txtCharacterCount));
		message.setText("");
		type(share, R.id.editText, "Enjoy a pastry on me!");
		// 21 characters leave 99 of 120.
		assertEquals("99/120", text(share, R.id.txtCharacterCount));
		click(share, R.id.btnSend);
		// The screen finishes only after the share has been sent.
		waitFor(() -> share.isFinishing());

		// The newest server gift record is the copy made for the friend.
		JSONObject copy = server.gifts.get(server.gifts.size() - 1);
		assertEquals(friendId, copy.getInt("MobileUserID"));
		assertEquals("Enjoy a pastry on me!", copy.getString("ShareMessage"));
		assertEquals("Ann Lee", copy.getString("SharedByName"));
		assertEquals("1001", copy.getString("SharedByFacebookID"));
		assertEquals(1, serverGift("Free Pastry").getInt("SharedCount"));
		assertEquals(1, DataManager.giftAtIndex(1).SharedCount);

		// Feeding the share screen's result back hides the share panel.
		shadowOf(giftScreen).receiveResult(request, shadowOf(share).getResultCode(), null);
		assertEquals(View.INVISIBLE, giftScreen.findViewById(R.id.shareContainer2).getVisibility());
	}

	/** A new Facebook user, signed up through the profile setup, finds the friends at the Facebook row. */
	@Test
	public void facebookSignUpSharesWithFriends() throws Exception {
		registerOnServer("Cal Wu", "cal@example.com", "2002");
		Facebook.setAccount(facebookProfile("1001", "Ben Fox"), friends("2002", "Cal Wu"));
		// With no stored user, the home screen opens sign-up.
		HomeActivity home = launch(HomeActivity.class, null);
		SignUpActivity signUp = follow(home);
		click(signUp, R.id.btnFacebook);
		waitFor(() -> shadowOf(signUp).peekNextStartedActivity() != null);
		SetupProfileActivity setup = follow(signUp);
		// Only the zip code is typed; the rest of the profile comes from the account set above.
		type(setup, R.id.txtZip, "10012");
		click(setup, R.id.btnRegister);
		waitFor(() -> app.isSignedIn && DataManager.giftCount() == 2);
		GiftActivity giftScreen = openGift(home, 2);
		click(giftScreen, R.id.btnShare2);
		ListView list = (ListView) giftScreen.findViewById(R.id.listShare);
		list.getAdapter().getView(1, null, list).findViewById(R.id.btnFacebook).performClick();
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("Cal Wu", row(list, 2, R.id.txtName));
	}

	/**
	 * Presses a button of the latest dialog, which has its own window, then runs what the click
	 * posted.
	 */
	private void answer(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		idle();
	}
}
