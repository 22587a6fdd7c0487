/*
 * Shows one location from DataManager, picked by the LocationID intent extra: name, underlined
 * address and phone buttons, tags, the group's prize list and a static map drawn in a WebView. The
 * map URL needs the WebView's laid-out size, so it is built in onWindowFocusChanged rather than
 * onCreate, from an HTML template in assets. The address and phone buttons hand off to a maps
 * intent and a phone call, and the scan button runs CaptureActivity, sends the returned flip code
 * with the device's current position to WebService.requestPrize, and opens ScratcherActivity for
 * the prize that comes back.
 */
package com.rentevio.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentevio.RenteVioApp;
import com.rentevio.models.DataManager;
import com.rentevio.models.Location;
import com.rentevio.models.Prize;
import com.rentevio.utilities.AppRater;
import com.rentevio.utilities.WebService;
import com.rentevio.utilities.WebServiceDelegate;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.google.zxing.client.android.CaptureActivity;
import com.ralrimex.rentevio.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class LocationActivity extends BaseActivity implements WebServiceDelegate
{
	private Location location;
	private WebView webView;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location);
        
        int locationId = getIntent().getIntExtra("LocationID", 0);
        // With a missing or non-positive ID, or an unknown location, the screen is left as laid
        // out and webView stays null, which also makes onWindowFocusChanged skip the map.
        if (locationId > 0)
        {
        	location = DataManager.locationByID(locationId);
            if (location != null)
            {
                TextView txtName = (TextView)findViewById(R.id.txtName);
        		txtName.setText(location.Name);
        		
        		if (location.fullAddress() != null)
        		{
        			// The span covers the whole string so the address reads like a link; a null
        			// address leaves the button blank.
        			SpannableString address = new SpannableString(location.fullAddress());
        			address.setSpan(new UnderlineSpan(), 0, address.length(), 0);
        			Button txtAddress = (Button)findViewById(R.id.txtAddress);
        			txtAddress.setText(address);
        		}
        		else
        		{
        			Button txtAddress = (Button)findViewById(R.id.txtAddress);
        			txtAddress.setText("");
        		}
        		if (location.Phone != null)
        		{
        			SpannableString phone = new SpannableString(location.Phone);
        			phone.setSpan(new UnderlineSpan(), 0, phone.length(), 0);
        			Button txtPhone = (Button)findViewById(R.id.txtPhone);        			
        			txtPhone.setText(phone);
        		}
        		else
        		{
        			Button txtPhone = (Button)findViewById(R.id.txtPhone);        			
        			txtPhone.setText("");
        		}
        		
        		TextView txtTags = (TextView)findViewById(R.id.txtTags);
        		txtTags.setText(location.getGroup().getTagString());
        		
        		webView = (WebView)findViewById(R.id.webView);
        		webView.setOnTouchListener(new View.OnTouchListener() {
        			
        			@Override
        			public boolean onTouch(View v, MotionEvent event) {
 
        				// Consuming only move events keeps the map still under a swipe while taps
        				// and other events still reach the WebView.
        				return (event.getAction() == MotionEvent.ACTION_MOVE);
        			}
        		});
        		
        		
        		// Prizes
        		LinearLayout prizeLayout = (LinearLayout)findViewById(R.id.prizes);
        		
        		// There's no reusable cell. Remove all views before adding them back
        		prizeLayout.removeAllViews();
        		
        		ArrayList<String> prizes = location.getGroup().getPrizes();
        		TextView txtPrize = null;
        		
        		for (String prize : prizes)
        		{
        			txtPrize = new TextView(this); 
        			
        			txtPrize.setText(prize);
        			txtPrize.setTypeface(RenteVioApp.tfTrebuchetMS);
        			txtPrize.setTextSize(14.0f);
        			txtPrize.setTextColor(Color.argb(255, 70, 70, 70));
        			prizeLayout.addView(txtPrize);
        		}
        		
        		// After the loop txtPrize is the last prize row, so only it gets the 50-pixel
        		// bottom margin; with no prizes nothing is changed.
        		if (txtPrize != null)
        		{
        			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            		lp.bottomMargin = 50;
            		txtPrize.setLayoutParams(lp);
        		}
            }
        }
	}
	
	@Override 
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		// Runs on every focus change, gained or lost, and reloads the page each time; location is
		// non-null here because webView is only set when it was found.
		if (webView != null)
		{
			int width = webView.getWidth();
			int height = webView.getHeight();
		
			// Locale.US writes the coordinates with a decimal point, e.g. 40.5 rather than 40,5,
			// and the marker is placed on the map center.
			String url = String.format(Locale.US, "http://maps.googleapis.com/maps/api/staticmap?center=%f,%f&zoom=14&size=%dx%d&markers=%f,%f&sensor=true", location.Lat, location.Lng, width, height, location.Lat, location.Lng);
			try 
			{
				InputStream fin = getAssets().open("location_map.html");
				byte[] buffer = new byte[fin.available()];
				fin.read(buffer);
				fin.close();
				// The template's ==URL== placeholder is replaced with the map URL, so the asset
				// must contain that exact marker.
				String html = new String(buffer).replace("==URL==", url);
				
				webView.cancelLongPress();
				webView.loadData(html, "text/html", "UTF-8");
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * An overlay holding exactly one item, the location's map item; size() fixes the count at 1,
	 * so createItem is asked only for index 0.
	 */
	public class LocationMapOverlay extends ItemizedOverlay<OverlayItem>
	{
		private Location location;
		
		public LocationMapOverlay(Drawable defaultMarker, Location loc)
		{
			super(boundCenterBottom(defaultMarker));
			location = loc;
		}
		
		@Override
		protected OverlayItem createItem(int i) 
		{
			return location.getMapItem();
		}
		
		@Override
		public int size() 
		{
			return 1;
		}
		
		public void update()
		{
			// populate() is what makes ItemizedOverlay read size() and createItem, so it must run
			// before the item can be drawn.
			populate();
		}
	}
	
	@Override
	public void exitActivity()
	{
		finish();
		overridePendingTransition(0, R.anim.slide_down);
	}

	@Override
	public void onBackPressed()
	{
		exitActivity();
	}

	public void onButtonDone(View view)
	{
		exitActivity();
	}
	
	public void onButtonAddress(View view)
	{
		// %% in the format becomes a single %, giving the encoded Current%20Location as the start
		// address and the location's coordinates as the destination.
		String url = String.format(Locale.US, "http://maps.google.com/maps?saddr=Current%%20Location&daddr=%f,%f", location.Lat, location.Lng);
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);		
		overridePendingTransition(R.anim.slide_up, R.anim.no_anim);
	}
	
	public void onButtonPhone(View view)
	{
		if (location.Phone != null)
		{
			String url = "tel:"+location.Phone;
			// ACTION_CALL places the call straight away instead of opening the dialer; a null
			// phone makes the button do nothing.
			Intent intent = new Intent(android.content.Intent.ACTION_CALL, Uri.parse(url));
			startActivity(intent);		
			overridePendingTransition(R.anim.slide_up, R.anim.no_anim);
		}
	}
	
	protected boolean isRouteDisplayed() 
	{
		return false;
	}
	
	public void onButtonToggleMapMode(View view)
	{
		
	}

	public void onButtonScan(View v) {
		Intent cameraIntent = new Intent(this, CaptureActivity.class);
		// Request code 1 is what onActivityResult checks to pick out the scanner's reply.
		startActivityForResult(cameraIntent, 1);
		overridePendingTransition(R.anim.slide_up, R.anim.no_anim);
	}

	public void sendFlipcodeToServer(String flipcode) {

		double lat = 0;
		double lng = 0;
		// Without a known current position the request is sent with 0, 0.
		if (RenteVioApp.App().currentLocation != null) {
			lat = RenteVioApp.App().currentLocation.getLatitude();
			lng = RenteVioApp.App().currentLocation.getLongitude();
		}
		WebService.requestPrize(flipcode, lat, lng, this, 0, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1) {
            if(resultCode == RESULT_OK){
                String flipcode = intent.getStringExtra("flipcode");
                sendFlipcodeToServer(flipcode);
            }
        }
    }

	@Override
	public void callSuccess(Object obj, Object userData) throws Exception 
	{
		Prize visit = DataManager.updatePrize((JSONObject)obj);
		if (visit != null)
		{
			// More than 10 seconds left opens the scratcher, and a win first counts as an app use
			// for AppRater; otherwise the reply is taken as a flip code already scanned today and
			// only the error is shown.
			if (visit.secondsRemaining() > 10)
			{
				if (visit.Winner)
				{
					// Something was won
					AppRater.increaseAppUsed(LocationActivity.this);
				}

				Intent intent = new Intent(LocationActivity.this, ScratcherActivity.class);
				intent.putExtra("VisitID", visit.VisitID);
				startActivity(intent);				
				overridePendingTransition(R.anim.slide_up, R.anim.no_anim);
			}
			else
			{
				RenteVioApp.App().DisplayError(this, "You can not scan the same Flip Code twice on the same day.");
			}
		}
	}

	@Override
	public void callError(String error, Object userData) 
	{
		RenteVioApp.App().DisplayError(this, error);
	}

	@Override
	public void callFail(JSONObject json, Object userData) 
	{
		
	}
}
