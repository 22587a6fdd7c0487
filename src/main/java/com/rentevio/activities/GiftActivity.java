/*
 * Shows one gift, looked up by the "VisitID" extra, and runs three flows from it. Opening: the
 * wrap view calls giftRevealed, which marks the gift opened, slides in the redeem bar and reports
 * it through WebService.openGift. Redeeming: the redeem button opens a confirm dialog and then the
 * barcode scanner (request 1); the scanned code goes to WebService.redeemGift, and callSuccess
 * stamps the gift. Sharing: onButtonShare flips to a list whose rows depend on shareModeLogin.
 * Facebook sign-in, the login broadcast or onResume lead through requestFacebookInfo to
 * requestFacebookFriends, which fills the list, and picking a friend starts GiftShare (request 2).
 */
package com.rentevio.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.rentevio.RenteVioApp;
import com.rentevio.models.DataManager;
import com.rentevio.models.Gift;
import com.rentevio.utilities.WebService;
import com.rentevio.utilities.WebServiceDelegate;
import com.rentevio.views.GiftWrapView;
import com.rentevio.views.LoaderImageView;
import com.google.zxing.client.android.CaptureActivity;
import com.tekle.oss.android.animation.AnimationFactory;
import com.ralrimex.rentevio.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftActivity extends BaseActivity implements GiftWrapView.Delegate, WebServiceDelegate, AdapterView.OnItemClickListener
{
	/**
	 * Holds the gift face and the share panel; flipTo switches between them by finding the child
	 * view by identity.
	 */
	private ViewFlipper flipMode;
	private View giftView;
	private View shareView;
	private Gift gift;
	private GiftWrapView giftWrapView;
	private ImageView redeemedStamp;
	private TranslateAnimation cloudMove1;
	private TranslateAnimation cloudMove2;
	private ImageView cloud1;
	private ImageView cloud2;
	
	private ShareListAdapter listAdapter;
	private ListView listShare;
	private RelativeLayout shareContainer;
	
	private RelativeLayout redeemContainer;
	private RelativeLayout redeemButtonView;
	private RelativeLayout redeemButtonView2;

	private Vibrator vibrator;
	/**
	 * True while the share list shows only the header and sign-in rows; false switches the adapter
	 * to a search row plus friend rows. It starts true, so the list defaults to sign-in.
	 */
	private boolean shareModeLogin = true;
	/**
	 * Set just before Facebook authorization is launched, so that onResume or the login broadcast
	 * knows to continue with requestFacebookInfo once the user returns.
	 */
	private boolean inFacebookAuth = false;
	
	// Code to identify the WebService request type
	private final Number REQUEST_TYPE_GIFT_OPEN =  0;
	private final Number REQUEST_TYPE_GIFT_REDEEM =  1;
	private final Number REQUEST_TYPE_UPDATE_USER =  2;

	/**
	 * Ordinals serve as adapter view types: TopMessage 0, SignIn 1, Search 2, Friend 3. Last (4)
	 * is not a row type but the count returned by getViewTypeCount.
	 */
	enum ViewType { TopMessage, SignIn, Search, Friend, Last }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gift);
			
		vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		
		flipMode = (ViewFlipper)findViewById(R.id.flipMode);

		giftView = findViewById(R.id.viewGift);
		shareView = findViewById(R.id.viewShare);
		flipMode.setDisplayedChild(1);
		
		TextView name = (TextView)findViewById(R.id.txtBusinessName);
		TextView code = (TextView)findViewById(R.id.txtRedemptionCode);
		TextView message = (TextView)findViewById(R.id.txtMessage);
		TextView giftname = (TextView)findViewById(R.id.txtGift);
		TextView conditions = (TextView)findViewById(R.id.txtConditions);
		
		this.redeemButtonView = (RelativeLayout)findViewById(R.id.barBottom);
		this.redeemButtonView2 = (RelativeLayout)findViewById(R.id.barBottom2);
		
		redeemButtonView.setVisibility(View.INVISIBLE);
		redeemButtonView2.setVisibility(View.INVISIBLE);

		shareContainer = (RelativeLayout) findViewById(R.id.shareContainer2);
		redeemContainer = (RelativeLayout) findViewById(R.id.redeemContainer2);
		
		redeemedStamp = (ImageView)findViewById(R.id.redeemed_stamp);
		redeemedStamp.setVisibility(View.INVISIBLE);
		
		cloud1 = (ImageView)findViewById(R.id.cloud1);
		cloud2 = (ImageView)findViewById(R.id.cloud2);
		
		// Share View UI
		listShare = (ListView)findViewById(R.id.listShare);
		listAdapter = new ShareListAdapter(GiftActivity.this);
		listShare.setOnItemClickListener(this);
		
		// StartAnimation reads the cloud widths, which stay zero until the first layout pass, so
		// it is posted 250 ms later instead of being called here.
		Handler anim = new StartAnimHandler();
		Message msg = new Message();
		msg.obj = this;
		anim.sendMessageDelayed(msg, 250);
		
		//Watch for 'open gift' interaction
		giftWrapView = (GiftWrapView)findViewById(R.id.viewGiftWrap);
		giftWrapView.setDelegate(this);

		// A non-positive ID ends the activity through the final else of this method.
		int visitid = this.getIntent().getExtras().getInt("VisitID");
		if (visitid > 0)
		{
			gift = DataManager.giftByID(visitid);
			// The gift may not be in DataManager yet, so the lookup is retried up to 10 more
			// times, 100 ms apart. This blocks the thread running onCreate for at most about one
			// second before giving up and exiting.
			int count = 10;
			while (gift == null && count > 0)
			{
				try {Thread.sleep(100);} catch (InterruptedException e) {}
				gift = DataManager.giftByID(visitid);
				count--;
			}
			if (gift != null) 
			{ 
				RenteVioApp.App().updateGiftWrappingPaper();
				
				giftWrapView.gift = gift;

				name.setText(gift.SentFrom);
				code.setText(gift.RedemptionCode);
				// A share message, when present, replaces the gift's own message.
				if (gift.ShareMessage != null)
					message.setText(gift.ShareMessage);
				else
					message.setText(gift.Message);
				giftname.setText(gift.Gift);
				conditions.setText(gift.Conditions);
				
				// Gifts that are already open skip the wrap and show the second bottom bar
				// directly; RedeemedUtc then chooses between the redeemed stamp and the redeem
				// button. Unopened gifts leave both bars hidden until giftRevealed.
				if (gift.Opened)
				{
					giftWrapView.setVisibility(View.INVISIBLE);
					redeemButtonView2.setVisibility(View.VISIBLE);
					if (gift.RedeemedUtc != null)
					{
						// Gift already redeemed
						redeemedStamp.setVisibility(View.VISIBLE);
						redeemContainer.setVisibility(View.INVISIBLE);
					}
					else 
					{
						// Show redeem button
						redeemedStamp.setVisibility(View.INVISIBLE);
						redeemContainer.setVisibility(View.VISIBLE);
					}
					
				}
				
				if (gift.isSharable())
					shareContainer.setVisibility(View.VISIBLE);
				else
					shareContainer.setVisibility(View.INVISIBLE);
			}
			else { exitActivity(); }
		}
		else { exitActivity(); }
	}
	
	/**
	 * Receives the "FACEBOOK_LOGIN" local broadcast only while the activity is resumed, because it
	 * is registered in onResume and unregistered in onPause. It clears the pending-auth flag,
	 * takes the list out of login mode, and fetches the user's Facebook id and then the friends.
	 */
	private BroadcastReceiver facebookLoginReceiver = new BroadcastReceiver() {
		@Override
	    public void onReceive(Context context, Intent intent) {
	    	inFacebookAuth = false;
	    	shareModeLogin = false;
	    	listAdapter.notifyDataSetChanged();
	    	requestFacebookInfo();
	    }
	};
	
 	@Override
	protected void onResume() 
	{
	    super.onResume();
	    // Returning from an authorization started by onButtonShare or by the sign-in row continues
	    // the share flow here. Clearing the flag first keeps later resumes from sending the
	    // request again.
	    if (inFacebookAuth)
	    {
	    	inFacebookAuth = false;
	    	requestFacebookInfo();
	    }
	    LocalBroadcastManager.getInstance(this).registerReceiver(facebookLoginReceiver, new IntentFilter("FACEBOOK_LOGIN"));
	}

	@Override
	protected void onPause() 
	{
	    super.onPause();
	    LocalBroadcastManager.getInstance(this).unregisterReceiver(facebookLoginReceiver);
	}
	
	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id)
	{
		// Rows 0 and 1 are the fixed header and search rows, and friend rows start at 2, so
		// position 3 maps to friends index 1. Taps on header rows are ignored.
		if (position >= 2)
		{
			Intent intent = new Intent(GiftActivity.this, GiftShare.class);
			try {
				JSONObject friend = listAdapter.friends.getJSONObject(position - 2);
				if (friend != null) 
				{
					intent.putExtra("VisitID", gift.VisitID);
					intent.putExtra("FacebookUserId", friend.getString("uid"));
					intent.putExtra("FacebookName", friend.getString("name"));
					intent.putExtra("FacebookPictureURL", friend.getString("pic_square"));
					// Request code 2 is matched in onActivityResult, which closes the share panel
					// when the result is OK.
					this.startActivityForResult(intent, 2);
					overridePendingTransition(R.anim.slide_up, R.anim.no_anim);
				}
			} catch (JSONException e) { e.printStackTrace(); }
		}
	}
	
	public void onButtonDone(View view)
    {
    	exitActivity();
    }
	
	public void onButtonWhereToRedeem(View view)
	{
		Intent intent = new Intent(GiftActivity.this, RedeemableAtActivity.class);
		intent.putExtra("GroupID", gift.GroupID);
		startActivity(intent);
    	overridePendingTransition(R.anim.slide_up, R.anim.no_anim);
	}
	
	public void onButtonRedeem(View view)
	{
		// Both redeem buttons are disabled so a second tap can't start another redeem. Each path
		// that doesn't end in a redeemed gift enables them again: No in the dialog, a cancelled
		// scan, callFail and callError.
		findViewById(R.id.btnRedeem).setEnabled(false);
		findViewById(R.id.btnRedeem2).setEnabled(false);
		
		showRedeemConfirmDialog();
    }
	
	public void flipTo(View view)
	{
		// Compares by reference; if view is not a child of flipMode, the displayed child stays as
		// it was.
		for (int i = 0; i < flipMode.getChildCount(); i++)
		{
			if (flipMode.getChildAt(i) == view)
			{ flipMode.setDisplayedChild(i); break; }
		}		
	}
	
	protected void requestFacebookFriends()
	{
		 // Asks for the current user's friends who also use the app, sorted by name, with the
		 // user's FacebookID placed in the nested query. Every callback below, success or failure,
		 // removes the progress display shown here.
		 String fql = String.format("SELECT uid,name,pic_square FROM user WHERE is_app_user = '1' AND uid IN (SELECT uid2 FROM friend WHERE uid1 = '%s') ORDER BY name",
				 RenteVioApp.App().currentUser.FacebookID);

		 Bundle params = new Bundle();
		 params.putString("q", fql);
		 params.putString("limit", "0");
		 RenteVioApp.DisplayProgress(this);
		 RenteVioApp.asyncFacebook.request("fql", params, "GET", new AsyncFacebookRunner.RequestListener() {

			@Override
			public void onComplete(String response, Object state) {
				RenteVioApp.RemoveProgress();
				try {
					// Expects a top-level "data" array. A missing key or a body that can't be
					// parsed throws into the catch, which shows a Facebook error.
					JSONObject json = new JSONObject(response);
					final JSONArray entries = json.getJSONArray("data");
					
					for(int index=0;index<entries.length();index++)
					{
						entries.getJSONObject(index);
					}

					// This listener runs off the UI thread, so the new list and the adapter
					// refresh are posted to it together.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							listAdapter.friends = entries;
							listAdapter.notifyDataSetChanged();
						}
						
					});

				}
				catch (Exception e)
				{
					RenteVioApp.App().DisplayError(GiftActivity.this, "Error communicating with Facebook.");					
				}
			}

			@Override
			public void onIOException(IOException e, Object state) {
				RenteVioApp.RemoveProgress();
				RenteVioApp.App().DisplayError(GiftActivity.this, "Error communicating with Facebook.");
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException e,
					Object state) {
				RenteVioApp.RemoveProgress();
				RenteVioApp.App().DisplayError(GiftActivity.this, "Error communicating with Facebook.");
			}

			@Override
			public void onMalformedURLException(MalformedURLException e,
					Object state) {
				RenteVioApp.RemoveProgress();
				RenteVioApp.App().DisplayError(GiftActivity.this, "Error communicating with Facebook.");
			}

			@Override
			public void onFacebookError(FacebookError e, Object state) {
				RenteVioApp.RemoveProgress();
				RenteVioApp.App().DisplayError(GiftActivity.this, "Error communicating with Facebook.");
			}			 
		 }, null);
	}
	
	private void requestFacebookInfo()
	{
		// Fetches the signed-in user's profile and stores its "id" as currentUser.FacebookID,
		// which requestFacebookFriends then puts into its query.
		RenteVioApp.asyncFacebook.request("me", new AsyncFacebookRunner.RequestListener() {
			@Override
			public void onComplete(String response, Object state)
			{
				try {
					JSONObject user = new JSONObject(response);
					RenteVioApp.App().currentUser.FacebookID = user.getString("id");
					RenteVioApp.App().currentUser.save();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Runs whether or not the id was parsed: on the UI thread it leaves login mode and
				// starts the friend request.
				runOnUiThread(new Runnable() {
			    	public void run(){
			    		shareModeLogin = false;
			    		listAdapter.notifyDataSetChanged();
			    		requestFacebookFriends();
			    	}
				});
			}

			@Override
			public void onIOException(IOException e, Object state) {
				RenteVioApp.App().DisplayError(GiftActivity.this, "Error logging in to Facebook.");
			}				 
			@Override
			public void onFileNotFoundException(FileNotFoundException e, Object state) {
				RenteVioApp.App().DisplayError(GiftActivity.this, "Error logging in to Facebook.");
			}				 
			@Override
			public void onMalformedURLException(MalformedURLException e, Object state) {
				RenteVioApp.App().DisplayError(GiftActivity.this, "Error logging in to Facebook.");
			}				 
			@Override
			public void onFacebookError(FacebookError e, Object state) {
				RenteVioApp.App().DisplayError(GiftActivity.this, "Error logging in to Facebook.");
			}				 
		});
	}

	public void onButtonShare(View view)
    {
		// Three cases. With no stored access token the list shows the sign-in rows. With a token
		// and a valid session the friends are fetched right away. With a token but an invalid
		// session, authorization starts and inFacebookAuth is set so that onResume continues the
		// flow.
		if (RenteVioApp.App().currentUser.FacebookAccessToken == null) {
			shareModeLogin = true;
			listAdapter.notifyDataSetChanged();
    	}
    	else {
    		shareModeLogin = false;
    		if (RenteVioApp.facebook.isSessionValid()) {
    			requestFacebookFriends();    		
    		}
    		else {
    			inFacebookAuth = true;
    			RenteVioApp.App().FacebookAuthorize(this);
    		}
    	}
	
		// The adapter is attached each time the share panel opens and removed again in leaveShare.
		listShare.setAdapter(listAdapter);
	
		final View toView = shareView;
		// The flip returns a pair: index 0 animates the outgoing gift view and index 1 the
		// incoming share view. The listener on the incoming animation raises that view when it
		// finishes.
		Animation[] anim = AnimationFactory.flipAnimation(giftView, toView, AnimationFactory.FlipDirection.RIGHT_LEFT, 500, null);
		anim[1].setAnimationListener(new FlipAnimListener(toView));
		flipMode.setOutAnimation(anim[0]);
		flipMode.setInAnimation(anim[1]);
		flipTo(shareView);
    }
	
	/**
	 * When the incoming flip animation ends, brings its target view to the front so it draws above
	 * the view it replaced.
	 */
	class FlipAnimListener implements Animation.AnimationListener
	{
		private View toView;
		public FlipAnimListener(View toView)
		{
			this.toView = toView;
		}
		
		@Override
		public void onAnimationEnd(Animation a) 
		{
			toView.bringToFront();
		}

		@Override
		public void onAnimationRepeat(Animation animation) 
		{
		}

		@Override
		public void onAnimationStart(Animation animation) 
		{
		}
	}
	
	protected void leaveShare()
	{
    	// Detaching the adapter empties the list; onButtonShare attaches it again the next time.
    	listShare.setAdapter(null);
		final View toView = giftView;
		Animation[] anim = AnimationFactory.flipAnimation(shareView, toView, AnimationFactory.FlipDirection.LEFT_RIGHT, 500, null);
		anim[1].setAnimationListener(new FlipAnimListener(toView));
		flipMode.setOutAnimation(anim[0]);
		flipMode.setInAnimation(anim[1]);
		flipTo(giftView);
	}

	public void onButtonCancel(View view)
    {
    	leaveShare();
    }
	
	/**
	 * Each cloud slides sideways from one cloud-width off the left edge to the right edge of the
	 * screen, then restarts, forever. With a 100 px cloud on a 480 px screen, cloud1 covers 580 px
	 * every 26 s and cloud2 covers the same path in 15 s, so the two drift at different speeds.
	 */
	public void StartAnimation()
	{
		Display display = this.getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();

	    cloudMove1 = new TranslateAnimation(
	    		-cloud1.getWidth(), //fromXDelta
	    		screenWidth,	//toXDelta
	    		0,              //fromYDelta
	    		0);              // toYDelta
	    cloudMove1.setDuration(26000); // animation duration
	    cloudMove1.setFillAfter(true); // keep the result when the animation completes
	    cloudMove1.setRepeatCount(Animation.INFINITE); // loop the animation forever
	    cloudMove1.setRepeatMode(Animation.RESTART);

	    cloud1.startAnimation(cloudMove1);      

	    cloudMove2 = new TranslateAnimation(
	    		-cloud2.getWidth(), //fromXDelta
	    		screenWidth,	//toXDelta
	    		0,              //fromYDelta
	    		0);              // toYDelta
	    cloudMove2.setDuration(15000); // animation duration
	    cloudMove2.setFillAfter(true); // keep the result when the animation completes
	    cloudMove2.setRepeatCount(Animation.INFINITE); // loop the animation forever
	    cloudMove2.setRepeatMode(Animation.RESTART);
	    
	    cloud2.startAnimation(cloudMove2);      
	}
	
	/**
	 * Created in onCreate, so its messages are handled on the main thread. The message's obj
	 * carries the activity used to post StartAnimation.
	 */
	class StartAnimHandler extends Handler 
	{
	    @Override
	    public void handleMessage(Message msg) 
	    {
	    	final GiftActivity activity = (GiftActivity)msg.obj;
    		activity.runOnUiThread(new Runnable() {
		    	public void run(){ 
		    		GiftActivity.this.StartAnimation();
		    	}
			});
		        
	    }
	}
		
	@Override
	public void giftRevealed()
	{
		// Only the first reveal acts; later reveals, and gifts already opened when onCreate ran,
		// change nothing.
		if (gift.Opened == false)
		{
			RelativeLayout.LayoutParams lpOrig = (RelativeLayout.LayoutParams)redeemButtonView.getLayoutParams();
			
			RelativeLayout.LayoutParams lp = 
					(RelativeLayout.LayoutParams)redeemButtonView.getLayoutParams();
			
			// A negative bottom margin equal to the bar height parks the bar just below its
			// parent, and the translation then lifts it by that height. For a 60 px bar the margin
			// is -60 and the bar moves up 60 px over one second.
			lp.bottomMargin = -lp.height;
			redeemButtonView.setLayoutParams(lp);
			redeemButtonView.setVisibility(View.VISIBLE);
			redeemButtonView.bringToFront();
	
		    TranslateAnimation ta = new TranslateAnimation(
		    		0, //fromXDelta
		    		0,	//toXDelta
		    		0,              //fromYDelta
		    		-lp.height);              // toYDelta
		    ta.setDuration(1000); // animation duration
		    ta.setAnimationListener(new FixAnimListener(redeemButtonView, lpOrig));
		    redeemButtonView.startAnimation(ta);
	
		    // The gift is marked and saved locally before the server call. The GIFT_OPEN reply is
		    // ignored in callSuccess.
		    gift.Opened = true;
		    gift.save();

		    WebService.openGift(gift.VisitID, this, REQUEST_TYPE_GIFT_OPEN, false);
		}
	}
	
	/**
	 * When the slide-in ends, swaps the animated bar for redeemButtonView2, the same bar onCreate
	 * shows directly for opened gifts. It then raises the where-to-redeem button above it.
	 */
	class FixAnimListener implements Animation.AnimationListener
	{
		private View view;
		private RelativeLayout.LayoutParams params;
		
		public FixAnimListener(View v, RelativeLayout.LayoutParams lp)
		{
			this.view = v;
			this.params = lp;
		}
		
		@Override
		public void onAnimationEnd(Animation a) 
		{
			redeemButtonView2.setVisibility(View.VISIBLE);
			redeemButtonView2.bringToFront();
			redeemButtonView.setVisibility(View.INVISIBLE);
			
			GiftActivity.this.findViewById(R.id.btnWhereToRedeem).bringToFront();
		}

		@Override
		public void onAnimationRepeat(Animation animation) 
		{
		}

		@Override
		public void onAnimationStart(Animation animation) 
		{
		}
	}
	
	/**
	 * Taps reach the activity through the wrap view's delegate. Once the gift is open, a tap
	 * within 20 px of the where-to-redeem button opens it: for a button at (100, 200) sized 80 by
	 * 40, taps with x from 80 to 200 and y from 180 to 260 count.
	 */
	@Override
	public void tapped(int x, int y)
	{
		if (gift.Opened)
		{
			Button btnWhereToRedeem = (Button)findViewById(R.id.btnWhereToRedeem);
			
			int[] whereButtonPosition = new int[2];
			btnWhereToRedeem.getLocationInWindow(whereButtonPosition);
			
			Rect whereButtonRect = new Rect();
			whereButtonRect.set(whereButtonPosition[0], whereButtonPosition[1], 
					whereButtonPosition[0] + btnWhereToRedeem.getWidth(),
					whereButtonPosition[1] + btnWhereToRedeem.getHeight());
			
			if (x >= whereButtonRect.left - 20 && x <= whereButtonRect.right + 20 && 
					y >= whereButtonRect.top - 20 && y <= whereButtonRect.bottom + 20)
			{
				onButtonWhereToRedeem(null);
			}
		}
	}

    private void showRedeemConfirmDialog() 
    {
		// The dialog can't be cancelled, so the user must pick Yes or No; No is the path that
		// enables the redeem buttons again.
		new AlertDialog.Builder(GiftActivity.this)
		.setMessage("Are you sure you want to redeem now?")
		.setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			  	dialog.dismiss();
			    Intent intent = new Intent(GiftActivity.this, CaptureActivity.class);
			    // Request code 1 sends the scanner's result to the redeem branch of
			    // onActivityResult.
			    startActivityForResult(intent, 1);
		    	overridePendingTransition(R.anim.slide_up, R.anim.no_anim);					
			}
		  })
		.setNegativeButton("No",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				findViewById(R.id.btnRedeem).setEnabled(true);
				findViewById(R.id.btnRedeem2).setEnabled(true);
			    dialog.dismiss();
			}
		  }).show();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1 comes from the barcode scanner and request 2 from GiftShare; any other code is
		// passed to the Facebook client's authorizeCallback.
		if (requestCode == 1)
		{
			if (resultCode == RESULT_OK)
			{
				// The scanned code is sent together with the current location, or with 0.0, 0.0
				// when no location is known.
				String flipcode = data.getStringExtra("flipcode");
				
				double lat = 0.0, lng = 0.0;
				
				RenteVioApp app = (RenteVioApp)getApplication();

				if (app.currentLocation != null)
				{
						lat = app.currentLocation.getLatitude();
						lng = app.currentLocation.getLongitude();
				}

				RenteVioApp.DisplayProgress(this);
				// The progress display shown here is removed by callSuccess, callFail or callError
				// for the redeem request.
				WebService.redeemGift(gift.VisitID, flipcode, lat, lng, this, REQUEST_TYPE_GIFT_REDEEM, true);
			}		
			else
			{
				findViewById(R.id.btnRedeem).setEnabled(true);
				findViewById(R.id.btnRedeem2).setEnabled(true);
			}		
		}
		else if (requestCode == 2)
		{
			if (resultCode == RESULT_OK)
			{
		    	// After a share the gift may no longer be sharable, so its share control is hidden
		    	// before flipping back.
		    	if (!gift.isSharable())
		    	{
					shareContainer.setVisibility(View.INVISIBLE);
		    	}

		    	leaveShare();
			}		
		}
		else
			RenteVioApp.facebook.authorizeCallback(requestCode, resultCode, data);
	}
    
	@Override
	public void callSuccess(Object obj, Object userData) throws Exception
    {
    	// userData is compared by reference, so it must be the same Number field object that was
    	// passed to WebService. An equal but distinct object would match no branch.
    	if (userData == REQUEST_TYPE_GIFT_OPEN)
    	{
    	}
    	else if (userData == REQUEST_TYPE_GIFT_REDEEM)
    	{
    		RenteVioApp.RemoveProgress();
    		
    		// The redemption time comes from the device clock and is saved locally; onCreate only
    		// checks whether it is non-null.
    		gift.RedeemedUtc = new Date();
    		gift.save();
    		redeemContainer.setVisibility(View.INVISIBLE);
    		findViewById(R.id.redeemed_stamp).setVisibility(View.VISIBLE);
    		
    		findViewById(R.id.redeemed_stamp).bringToFront();
    		// The stamp shrinks from three times its size to normal around its own center in 500
    		// ms, and StampAnimListener vibrates for 500 ms when it lands.
    		ScaleAnimation sa = new ScaleAnimation(3f, 1f, 3f, 1f, 
    			ScaleAnimation.RELATIVE_TO_SELF, 0.5f, //Pivot point of X scaling
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);        //Pivot point of Y scaling
            sa.setDuration(500);
            sa.setFillAfter(true); //Needed to keep the result of the animation
            sa.setAnimationListener(new StampAnimListener());
            findViewById(R.id.redeemed_stamp).startAnimation(sa);

            // The player releases itself once the sound finishes.
            MediaPlayer mp = MediaPlayer.create(this, R.raw.stamp);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer player) { player.release(); }
            });
            mp.start();
    	}
    	else if (userData == REQUEST_TYPE_UPDATE_USER)
    	{
    	}
    }

    @Override
    public void callFail(JSONObject obj, Object userData)
    {
    	// Only the redeem request needs cleanup here; failures of the other request types are
    	// dropped without any message.
    	if (userData == REQUEST_TYPE_GIFT_REDEEM)
    	{
    		RenteVioApp.RemoveProgress();
			findViewById(R.id.btnRedeem).setEnabled(true);
			findViewById(R.id.btnRedeem2).setEnabled(true);
    	}
    }

    @Override
	public void callError(String error, Object userData)
    {
    	if (userData == REQUEST_TYPE_GIFT_REDEEM)
    	{
    		RenteVioApp.RemoveProgress();
			findViewById(R.id.btnRedeem).setEnabled(true);
			findViewById(R.id.btnRedeem2).setEnabled(true);
    	}
    	
		// The error is shown for every request type, GIFT_OPEN included.
		RenteVioApp.App().DisplayError(this, error);
    }
	
    class StampAnimListener implements Animation.AnimationListener {
		
		@Override
		public void onAnimationEnd(Animation a) 
		{
			if (vibrator != null)
	            vibrator.vibrate(500);		
		}

		@Override
		public void onAnimationRepeat(Animation animation) 
		{
		}

		@Override
		public void onAnimationStart(Animation animation) 
		{
		}	
	}

	/**
	 * Backs the share list. Positions 0 and 1 are fixed: header plus sign-in in login mode, header
	 * plus search otherwise. Friend rows follow from index 2, but only when login mode is off and
	 * friends has been loaded.
	 */
	private class ShareListAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		private Context context;
		public JSONArray friends;
		
		public ShareListAdapter(Context ctx)
		{
			context = ctx;
			inflater = LayoutInflater.from(context);
	   	}

		@Override
		public int getCount() 
		{
			// Login mode always gives 2 rows; with 5 friends loaded and login mode off, the count
			// is 7.
			int count = 2;
			
	    	if (shareModeLogin == false && friends != null)
	    	{ count += friends.length(); }
			
			return count;
		}

		@Override
		public long getItemId(int id) 
		{
			return id;
		}

		@Override
		public Object getItem(int position) 
		{
			Object item = null;
	    	// Header rows and login mode return null. An index past the end of friends also gives
	    	// null, because the JSONException is caught here.
	    	if (shareModeLogin == false && position > 1)
	    	{
	    		try { item = friends.get(position-2); }
	    		catch (JSONException e) {};
	    	}
			return item;
		}

	    @Override
	    public int getViewTypeCount()
	    {
	    	return ViewType.Last.ordinal();
	    }
	    
	    @Override
	    public int getItemViewType(int position)
	    {
	    	int type = 0;
	    	if (shareModeLogin)
	    	{
	    		switch(position)
	    		{
	    			case 0: type=ViewType.TopMessage.ordinal(); break;
	    			case 1: type=ViewType.SignIn.ordinal(); break;
	    			default: type=ViewType.TopMessage.ordinal(); break;
	    		}
	    	}
	    	else
	    	{
	    		switch(position)
	    		{
	    			case 0: type=ViewType.TopMessage.ordinal(); break;
	    			case 1: type=ViewType.Search.ordinal(); break;
	    			default: type=ViewType.Friend.ordinal(); break;
	    		};
	    	}
	    	return type;
	    }
	    
	    @Override
	    public boolean hasStableIds()
	    {
	    	return true;
	    }
	    
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View view = convertView;
	    	ViewType type = null;
	    	
			// In login mode getCount limits positions to 0 and 1, so one of these two cases always
			// sets type.
			if (shareModeLogin)
	    	{
	    		switch(position)
	    		{
	    			case 0: type=ViewType.TopMessage; break;
	    			case 1: type=ViewType.SignIn; break;
	    		};
	    	}
	    	else
	    	{
	    		switch(position)
	    		{
	    			case 0: type=ViewType.TopMessage; break;
	    			case 1: type=ViewType.Search; break;
	    			default: type=ViewType.Friend; break;
	    		};
	    	}

	    	switch(type)
			{
		    	case TopMessage:
		    	{
					if (view == null)
					{
						view = inflater.inflate(R.layout.share_top_message, parent, false);
					}	    					
		    		break;
		    	}
		    	
				case SignIn:
				{
					if (view == null)
					{
						view = inflater.inflate(R.layout.share_signin, parent, false);
					}	    					
					
					Button facebookLogin = (Button)view.findViewById(R.id.btnFacebook);
					// The listener is set again on every bind, because the row may be a recycled
					// convertView.
					facebookLogin.setOnClickListener(facebookButton);
					
					break;
				}
				
				case Search:
				{
					if (view == null)
					{
						view = inflater.inflate(R.layout.share_search, parent, false);
					}	    					
					break;
				}
				
				case Friend:
				{
					// Friend rows are always inflated anew and never reuse convertView.
					view = inflater.inflate(R.layout.share_friend, parent, false);

					LoaderImageView picture = (LoaderImageView)view.findViewById(R.id.imgFacebook);
					TextView name = (TextView)view.findViewById(R.id.txtName);
					name.setText("");
					
			    	try 
			    	{
			    		JSONObject friend = friends.getJSONObject(position-2);
			    		name.setText(friend.getString("name"));
			    		// LoaderImageView is handed the picture URL string directly.
			    		picture.setImageDrawable(friend.getString("pic_square"));			    		
			    	} 
					catch (JSONException e) 
					{
						e.printStackTrace();
					}	    					

					break;
		    	}

				default:
					break;
			}
			return view;
		}
	}
	
	private View.OnClickListener facebookButton = new View.OnClickListener()
	{
		@Override
		public void onClick(View view) 
		{
			// With a valid session the list switches to friend mode and the friends are fetched.
			// Otherwise authorization starts, and onResume picks up the result.
			if (RenteVioApp.facebook.isSessionValid() == false)
			{
    			inFacebookAuth = true;
				RenteVioApp.App().FacebookAuthorize(GiftActivity.this);
			}
			else
			{
				shareModeLogin = false;
				listAdapter.notifyDataSetChanged();
				requestFacebookInfo();
			}
		}
	};
}
