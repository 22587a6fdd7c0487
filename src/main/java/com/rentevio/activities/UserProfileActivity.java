/*
 * Shows the signed-in user's prize and gift stats, profile details and a per-business gift
 * permission list as three pages of a ViewFlipper, switched by three tab buttons. onCreate fills
 * the pages at once from the app's cached current user, then starts three web requests whose
 * replies come back through callSuccess, tagged by a request-type Number. Stats and profile
 * replies are copied into that shared User, saved and redrawn. The gift list goes to the adapter,
 * whose checkboxes send a toggle request when changed.
 */
package com.rentevio.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.rentevio.RenteVioApp;
import com.rentevio.models.User;
import com.rentevio.utilities.WebService;
import com.rentevio.utilities.WebServiceDelegate;
import com.ralrimex.rentevio.R;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileActivity extends BaseActivity  implements WebServiceDelegate
{
	private ViewFlipper flipMode;
	private View statsView;
	private View profileView;
	private View preferencesView;
	
	private Button btnStats;
	private Button btnProfile;
	private Button btnPreferences;
	
	
	private TextView txtPrizesWon;
	private TextView txtPrizeScans;
	private TextView txtPrizeWinPercent;
	private TextView txtGiftsRedeemed;
	private TextView txtGiftsReceived;
	private TextView txtGiftRedeemedValue;


	private TextView txtName;
	private TextView txtBirthday;
	private TextView txtGender;
	private TextView txtEmail;
	private TextView txtZip;
	
	private ListView listGiftAllowed;
	private GiftAllowedAdapter giftAllowedAdapter;
	
	/**
	 * Request tags passed as userData and compared by reference in callSuccess, so a reply is
	 * matched only when the same Number object comes back with it.
	 */
	private final Number REQUEST_TYPE_USER_STATS = 0;
	private final Number REQUEST_TYPE_USER_PROFILE = 1;
	private final Number REQUEST_TYPE_ALLOWED_GIFT_LIST = 2;
	private final Number REQUEST_TYPE_ALLOWED_GIFT_TOGGLE = 3;

	/**
	 * Shared with the app as its current user; replies write into this object, so the cached data
	 * and what is shown stay alike.
	 */
	private User user;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_profile);
		flipMode = (ViewFlipper)findViewById(R.id.flipMode);
		statsView = findViewById(R.id.statsView);
		profileView = findViewById(R.id.profileView);
		preferencesView = findViewById(R.id.preferencesView);

		btnStats = (Button)findViewById(R.id.btnStats);
		btnProfile = (Button)findViewById(R.id.btnProfile);
		btnPreferences = (Button)findViewById(R.id.btnPreferences);

		
		txtPrizesWon = (TextView)findViewById(R.id.txtPrizesWon);
		txtPrizeScans = (TextView)findViewById(R.id.txtPrizeScans);
		txtPrizeWinPercent = (TextView)findViewById(R.id.txtPrizeWinPercent);		
		txtGiftsRedeemed = (TextView)findViewById(R.id.txtGiftsRedeemed);
		txtGiftsReceived = (TextView)findViewById(R.id.txtGiftsReceived);
		txtGiftRedeemedValue = (TextView)findViewById(R.id.txtGiftRedeemedValue);
		
		txtName = (TextView)findViewById(R.id.txtName);
		txtEmail = (TextView)findViewById(R.id.txtEmail);
		txtGender = (TextView)findViewById(R.id.txtGender);
		txtBirthday = (TextView)findViewById(R.id.txtBirthday);
		txtZip = (TextView)findViewById(R.id.txtZip);
		
		listGiftAllowed = (ListView)findViewById(R.id.listGiftAllowed);
		giftAllowedAdapter = new GiftAllowedAdapter(this);
		listGiftAllowed.setAdapter(giftAllowedAdapter);
		
		user = RenteVioApp.App().currentUser;
		// The pages are drawn from cached values first, so they show something before any reply
		// arrives.
		updateStats();
		updateProfile();
		
		// Each reply is handled by its own branch in callSuccess and redraws only its own page, so
		// the order in which they come back doesn't matter.
		WebService.requestUserStats(this, REQUEST_TYPE_USER_STATS, true);
		WebService.requestUserProfile(this, REQUEST_TYPE_USER_PROFILE, true);
		WebService.requestAllowedGiftList(this, REQUEST_TYPE_ALLOWED_GIFT_LIST, true);
		
	}
	
	public void onButtonDone(View view)
	{
		exitActivity();
	}

	public void onButtonSignOut(View view)
	{
		RenteVioApp.App().SignOut();
		exitActivity();
	}
	
	/**
	 * Searches only the flipper's direct children by identity; a view that isn't one of them
	 * leaves the displayed page unchanged.
	 */
	public void flipTo(View view)
	{
		for (int i=0; i<flipMode.getChildCount(); i++)
		{
			if (flipMode.getChildAt(i) == view)
			{
				flipMode.setDisplayedChild(i);
				break;
			}
		}
	}
	
	/**
	 * Each tab handler disables its own button and greys its text (70,70,70), and re-enables the
	 * other two in white, so the button for the shown page can't be pressed again.
	 */
	public void onButtonStats(View view)
	{
		btnStats.setEnabled(false);
		btnProfile.setEnabled(true);
		btnPreferences.setEnabled(true);
		btnStats.setTextColor(Color.argb(255, 70, 70, 70));
		btnProfile.setTextColor(Color.argb(255, 255, 255, 255));
		btnPreferences.setTextColor(Color.argb(255, 255, 255, 255));
		flipTo(statsView);
	}
	

	public void onButtonProfile(View view)
	{
		btnStats.setEnabled(true);
		btnProfile.setEnabled(false);
		btnPreferences.setEnabled(true);
		btnStats.setTextColor(Color.argb(255, 255, 255, 255));
		btnProfile.setTextColor(Color.argb(255, 70, 70, 70));
		btnPreferences.setTextColor(Color.argb(255, 255, 255, 255));
		flipTo(profileView);
	}

	public void onButtonPreferences(View view)
	{
		btnStats.setEnabled(true);
		btnProfile.setEnabled(true);
		btnPreferences.setEnabled(false);
		btnStats.setTextColor(Color.argb(255, 255, 255, 255));
		btnProfile.setTextColor(Color.argb(255, 255, 255, 255));
		btnPreferences.setTextColor(Color.argb(255, 70, 70, 70));
		flipTo(preferencesView);
	}
	
	private void updateStats()
	{
		
		txtPrizesWon.setText(String.format("%d", user.PrizeWinnerCount));
		txtPrizeScans.setText(String.format("%d", user.PrizeCount));
		// Stored as a fraction: 0.25 becomes 25.0 and prints as "25"; width 2 pads a single digit,
		// so 0.05 shows as " 5".
		txtPrizeWinPercent.setText(String.format("%2.0f", user.PrizeWinnerPercent*100));
		
		txtGiftsReceived.setText(String.format("%d", user.GiftTotalSentCount));
		txtGiftsRedeemed.setText(String.format("%d", user.GiftTotalRedeemedCount));
		// The cast drops the fraction, so 12.99 prints as "12".
		txtGiftRedeemedValue.setText(String.format("%d", (int)user.GiftTotalRedeemedValue));
	}

	private void updateProfile()
	{
		// Cleared first so that a value which became null doesn't leave the previous text behind.
		txtName.setText("");
		txtEmail.setText("");
		txtGender.setText("");
		txtBirthday.setText("");
		txtZip.setText("");
		
		if(user.Name != null )
		{
			txtName.setText(user.Name);
		}
		if(user.isFacebookLogin())
		{
			// INVISIBLE hides the email section but keeps its space in the layout.
			findViewById(R.id.emailSection).setVisibility(View.INVISIBLE);
		}else{
			findViewById(R.id.emailSection).setVisibility(View.VISIBLE);
			if(user.Email != null )
			{
				txtEmail.setText(user.Email);
			}
		}
		if(user.Gender != null )
		{
			// Only the exact lower-case values are capitalised; any other text is shown as given.
			if(user.Gender.equals("male"))
			{
				txtGender.setText("Male");	
			}else if( user.Gender.equals("female") )
			{
				txtGender.setText("Female");
			}else
			{
				txtGender.setText(user.Gender);
			}
			
		}
		if(user.Birthday!= null )
		{
			// The month name follows the default locale, e.g. a birthday of 5 March 1990 shows as
			// "March 05, 1990".
			SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM' 'dd', 'yyyy");
			txtBirthday.setText(dateFormatter.format(user.Birthday));
		}
		if(user.PostalCode!= null )
		{
			txtZip.setText(user.PostalCode);
		}
		
	}

	public void callSuccess(Object obj, Object userData) throws Exception 
	{
	    // Runs once per finished request; the type tag picks the branch, and an unmatched tag does
	    // nothing.
	    if( userData == REQUEST_TYPE_USER_STATS) 
	    {
	    	JSONObject json = (JSONObject)obj;
	    	user.PrizeCount = json.getInt("PrizeCount"); 
	    	user.PrizeWinnerCount = json.getInt("PrizeWinnerCount"); 
	    	user.PrizeWinnerPercent = json.getDouble("PrizeWinnerPercent"); 
	    	user.GiftTotalSentCount = json.getInt("GiftTotalSentCount");
	    	user.GiftTotalRedeemedCount = json.getInt("GiftTotalRedeemedCount");
	    	user.GiftTotalRedeemedValue = json.getDouble("GiftTotalRedeemedValue");	
	    	// Saved before the redraw so the stored user matches the screen.
	    	user.save();
	    	updateStats();
		}else if( userData == REQUEST_TYPE_USER_PROFILE) 
	    {
			JSONObject json = (JSONObject)obj;

			user.Name = json.getString("Name");
			user.Gender = json.getString("Gender");
			user.PostalCode = json.getString("PostalCode");
			// A missing or null Birthday leaves user.Birthday as it was; a date that doesn't fit
			// "yyyy-MM-dd" throws out of callSuccess before the save.
			String birthdayString = json.isNull("Birthday") ? null : json.getString("Birthday");
			if(birthdayString != null )
			{
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
				user.Birthday = dateFormatter.parse(birthdayString);
			}
			user.save();
			updateProfile();
		}
	    else if(userData == REQUEST_TYPE_ALLOWED_GIFT_LIST)
	    {
	    	// Replaces the whole list; each element is a business object read by getView and
	    	// changed in place by the checkbox listener.
	    	giftAllowedAdapter.businesses = (JSONArray)obj;
	    	giftAllowedAdapter.notifyDataSetChanged();
	    }
	    else if(userData == REQUEST_TYPE_ALLOWED_GIFT_TOGGLE)
	    {
	    		//do nutting
	    }
	}
	
	/**
	 * Each checkbox carries its business JSON as its tag. A request is sent only when the new
	 * state differs from the stored GiftAllowed flag, and the flag is written first, so a recycled
	 * row rebinds with the new value and its setChecked call sends nothing.
	 */
	public CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean checked)
		{
			JSONObject business = (JSONObject)buttonView.getTag();
			try {
				boolean giftAllowed = business.getBoolean("GiftAllowed");
				if (giftAllowed != checked) 
				{
					business.put("GiftAllowed", checked);
					WebService.allowedGiftToggle(business.getInt("GroupID"), checked, UserProfileActivity.this, REQUEST_TYPE_ALLOWED_GIFT_TOGGLE, true);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Backs the gift-permission list with the JSONArray from the allowed-gift reply; until that
	 * reply sets it, the list has zero rows.
	 */
	private class GiftAllowedAdapter extends BaseAdapter 
	{
		private Context context;
		private LayoutInflater inflater;
		public JSONArray businesses;
		
		public GiftAllowedAdapter(Context ctx)
		{
			context = ctx;
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() 
		{
			return (businesses != null) ? businesses.length() : 0;
		}
		
		@Override
		public long getItemId(int position) 
		{
			return position;
		}
		
		@Override
		public Object getItem(int position) 
		{
			// Returns null if the position holds no JSON object.
			Object obj = null;
			try 
			{
				obj = businesses.getJSONObject(position);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			return obj;
		}
		
		@Override
		public boolean hasStableIds() 
		{
			return true;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Rows are recycled: a new one is inflated only when no old view is offered, so every
			// field below is set again each time.
			if (convertView == null) 
			{
				convertView = inflater.inflate(R.layout.listitem_business_switch, parent, false);
			}
			
			TextView txtBusinessName = (TextView)convertView.findViewById(R.id.txtBusinessName);
			TextView txtCount = (TextView)convertView.findViewById(R.id.txtBusinessCount);
			CheckBox chkSendGifts = (CheckBox)convertView.findViewById(R.id.chkSendGifts);
			
			try 
			{
				JSONObject business = businesses.getJSONObject(position);
				txtBusinessName.setText(business.getString("Name"));
				txtCount.setText(String.format("%d locations", business.getInt("LocationCount")));
				// The listener is removed before setChecked so binding a recycled row doesn't fire
				// a toggle for the business that row showed before.
				chkSendGifts.setOnCheckedChangeListener(null);
				chkSendGifts.setTag(business);
				chkSendGifts.setChecked(business.getBoolean("GiftAllowed"));
				chkSendGifts.setOnCheckedChangeListener(checkedChangeListener);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			
			return convertView;
		}
	}

	/**
	 * The error text goes to the app's error display.
	 */
	public void callError(String error, Object userData) 
	{
		RenteVioApp.App().DisplayError(this, error);
	}

	/**
	 * Failure replies are ignored, leaving the cached values on screen.
	 */
	@Override
	public void callFail(JSONObject json, Object userData) 
	{
	}
}
