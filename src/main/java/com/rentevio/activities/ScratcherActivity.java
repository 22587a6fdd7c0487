/*
 * Shows one scratch-card prize, looked up from the "VisitID" intent extra, and drives its reveal,
 * redeem and boast flows. A ViewFlipper switches between the scratcher, boast and terms views with
 * flip animations, and a background thread ticks once a second into a main-thread Handler that
 * rewrites the countdown and closes the screen when time runs out. Redeem and boast requests go
 * through WebService and come back to callSuccess, callFail or callError, told apart by the
 * request-type object passed as userData. Facebook posting uses the app-wide Facebook runner, and
 * a local "FACEBOOK_LOGIN" broadcast, listened for only between onResume and onPause, finishes a
 * login by fetching the user's profile and may then send the boast to the server.
 */
package com.rentevio.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.FacebookError;
import com.rentevio.RenteVioApp;
import com.rentevio.models.DataManager;
import com.rentevio.models.Prize;
import com.rentevio.utilities.WebService;
import com.rentevio.utilities.WebServiceDelegate;
import com.rentevio.views.ScratchCardView;
import com.tekle.oss.android.animation.AnimationFactory;
import com.tekle.oss.android.animation.AnimationFactory.FlipDirection;
import com.ralrimex.rentevio.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class ScratcherActivity extends BaseActivity implements ScratchCardView.Delegate, WebServiceDelegate
{
	/**
	 * Limit on boast length, shared by textFilter, which enforces it, and textWatcher, which shows
	 * how many characters are left.
	 */
	private final int MAX_CHARACTERS = 120;
	/**
	 * Tags passed to WebService as userData; callSuccess and callFail compare them with ==, which
	 * tests object identity rather than numeric value.
	 */
	private final Number REQUEST_TYPE_REDEEM = 0;
	private final Number REQUEST_TYPE_BOAST = 1;
	private final Number REQUEST_TYPE_UPDATE_USER = 2;
	
	/**
	 * Holds the scratcher, boast and terms views; flipTo picks a child by identity, not by index.
	 */
	private ViewFlipper flipMode;
	private View scratcherModeView;
	private View boastModeView;
	private View termsModeView;
	private Vibrator vibrator;
	/**
	 * When true, a completed Facebook profile fetch in facebookLoginReceiver goes on to send the
	 * boast to the server if Twitter is unchecked.
	 */
	private boolean sendingBoast;
	/**
	 * Set when the Facebook box is checked without a valid session; the login receiver clears it
	 * and stores the user's Facebook id.
	 */
	private boolean switchingFacebookOn;

	/**
	 * Prize on display, loaded in onCreate; if it cannot be found the activity exits, and the
	 * timer loop stops while it is null.
	 */
	private Prize visit;
	private View scratchArea;
	private ScratchCardView scratchCardView;
	private CheckBox chkFacebook;
	private CheckBox chkTwitter;
	private EditText editText;
	private TextView txtCharacterCount;
	private RelativeLayout redeemButtonView;
	private RelativeLayout redeemButtonView2;
	private RelativeLayout redeemContainer;
	private RelativeLayout boastContainer;
	
	private ImageView cloud1;
	private ImageView cloud2;
	
	private TranslateAnimation cloudMove1;
	private TranslateAnimation cloudMove2;

	private TextView txtTimer;
	/**
	 * Written on the main thread and read by the timer thread, so both fields are volatile to make
	 * the change visible to the loop.
	 */
	private volatile boolean running;
	private volatile Thread updateThread;
	private Handler updateHandler;

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scratcher);
        
        vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);

        flipMode = (ViewFlipper)findViewById(R.id.flipMode);
        
        scratcherModeView = findViewById(R.id.scratcherView);
        boastModeView = findViewById(R.id.boastView);
        boastContainer = (RelativeLayout)findViewById(R.id.boastContainer2);
        redeemContainer = (RelativeLayout)findViewById(R.id.redeemContainer2);
        
        flipMode.setDisplayedChild(1);

        scratchArea = findViewById(R.id.scratch_area);
        scratchCardView = (ScratchCardView)findViewById(R.id.scratch_card);
        redeemButtonView = (RelativeLayout)findViewById(R.id.barBottom);
        redeemButtonView2 = (RelativeLayout)findViewById(R.id.barBottom2);
        // The stamp and both redeem bars start hidden; the prize state below decides which of them
        // to show.
        findViewById(R.id.redeemed_stamp).setVisibility(View.INVISIBLE);
        txtTimer = (TextView)findViewById(R.id.txtTimer);
        
        redeemButtonView.setVisibility(View.INVISIBLE);
        redeemButtonView2.setVisibility(View.INVISIBLE);
        
        txtCharacterCount = (TextView)findViewById(R.id.txtCharacterCount);
        
        editText = (EditText)findViewById(R.id.editText);
        // The filter blocks newlines and caps length at MAX_CHARACTERS; the watcher keeps the
        // remaining-count label in step after each edit.
        editText.setFilters(new InputFilter[] { textFilter });
        editText.addTextChangedListener(textWatcher);
        
        // Lets the scratch view call prizeRevealed and read the scratch area size back from this
        // activity.
        scratchCardView.setDelegate(this);

        chkFacebook = (CheckBox)findViewById(R.id.chkFacebook);
        chkTwitter = (CheckBox)findViewById(R.id.chkTwitter);
        
        cloud1 = (ImageView)findViewById(R.id.cloud1);
        cloud2 = (ImageView)findViewById(R.id.cloud2);
        
        
        
        // StartAnimation reads the clouds' widths, which stay zero until layout has run, so it is
        // posted 250 ms later instead of being called here.
        Handler anim = new StartAnimHandler();
        Message m = new Message();
        m.obj = this;
        anim.sendMessageDelayed(m, 250);  //delay is in milliseconds
        
        
        // A missing extra gives 0, so any id of zero or below ends the activity at the else branch
        // below.
        int prizeId = getIntent().getIntExtra("VisitID", 0);
        if (prizeId > 0)
        {
        	visit = DataManager.prizeByID(prizeId);
        	// the prize may not be loaded yet, so try for up to 1 second to get it
        	int i = 10;
        	// At most eleven lookups in all, with 100 ms sleeps between them on the main thread,
        	// so onCreate can block for about a second.
        	while (visit == null && i > 0)
        	{
        		try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
        		
        		visit = DataManager.prizeByID(prizeId);
        		
        		i--;
        	}
        	
        	if (visit != null)
        	{
        		((TextView)findViewById(R.id.txtLocationName)).setText(visit.LocationName);
        		((TextView)findViewById(R.id.txtRedemptionCode)).setText(visit.RedemptionCode);
	            // Pattern gives the full weekday and month names, an unpadded day of month and a
	            // four-digit year.
	            SimpleDateFormat dateFormatter = new SimpleDateFormat("EEEE MMMM d, yyyy");
	            ((TextView)findViewById(R.id.txtScanDate)).setText(dateFormatter.format(visit.ScanUtc));
	            
	            // An already scratched card hides its overlay so the result shows at once.
	            if (visit.scratched)
	            	scratchCardView.setVisibility(View.INVISIBLE);

	            if (visit.Winner)
	            {
	            	// The background is looked up by resource name at run time rather than through
	            	// a generated R constant.
	            	scratchArea.setBackgroundResource(getResources().getIdentifier("drawable/scratcher_bg_winner", "drawable", getPackageName()));
	            	((TextView)findViewById(R.id.txtWinner)).setText(getText(R.string.winner));
	            	((TextView)findViewById(R.id.txtPrize)).setText(visit.Name);
	            	((TextView)findViewById(R.id.txtConditions)).setText(visit.Condition);
	            	
	            	// Reopening a scratched winner jumps straight to the second bar, the same end
	            	// state the slide in prizeRevealed leads to.
	            	if (visit.scratched)
	            	{
	            		redeemButtonView.setVisibility(View.INVISIBLE);
	            		redeemButtonView2.setVisibility(View.VISIBLE);
	            		redeemButtonView2.bringToFront();
	            		
	            		// no animation if the transition has already occurred
	            	}
	            	
	            	// A prize redeemed before shows the stamp straight away, without the scale
	            	// animation and sound that callSuccess plays.
	            	if (visit.Redeemed)
	            	{
	            		redeemContainer.setVisibility(View.INVISIBLE);
	            		findViewById(R.id.txtRedeemMessage2).setVisibility(View.INVISIBLE);
	            		findViewById(R.id.redeemed_stamp).setVisibility(View.VISIBLE);
	            		findViewById(R.id.redeemed_stamp).bringToFront();
	            	}
	            	
	            	
	            	// An earlier boast, in any non-empty BoastedTo code, hides the boast controls,
	            	// as callSuccess does after a fresh boast.
	            	if (visit.BoastedTo != null && visit.BoastedTo.length() > 0)
	            	{
	            		boastContainer.setVisibility(View.INVISIBLE);
	            		findViewById(R.id.txtBoastMessage2).setVisibility(View.INVISIBLE);
	            	}
	            }
	            else
	            {
	            	scratchArea.setBackgroundResource(getResources().getIdentifier("drawable/scratcher_bg_loser", "drawable", getPackageName()));
	            	((TextView)findViewById(R.id.txtWinner)).setText(getText(R.string.sorry));
	            	((TextView)findViewById(R.id.txtPrize)).setText(getText(R.string.not_a_winner));
	            	((TextView)findViewById(R.id.txtConditions)).setText(getText(R.string.loser_message));
	            	((TextView)findViewById(R.id.txtWinner)).setTextColor(Color.BLACK);
	            	((TextView)findViewById(R.id.txtPrize)).setTextColor(Color.BLACK);
	            	((TextView)findViewById(R.id.txtConditions)).setTextColor(Color.BLACK);
	            }
        	}
        	else
        	{
        		// No prize could be found in time, so there is nothing to show.
        		exitActivity();
        	}
        }
        else
        {
        	exitActivity();
        }
    }
    
    private Runnable updateTask = new Runnable()
    {
    	// Built while the activity object is being created on the main thread, so handleMessage
    	// runs there and may touch views and call finish.
    	Handler handler = new Handler()
		{
      	   @Override
      	   public void handleMessage(Message msg)
      	   {
          	// Picks the coarsest unit that fits; a zero or negative count closes the screen with
          	// the destruct exit animation.
          	int seconds = visit.secondsRemaining();
          	if (seconds <= 0)
          	{
          		// timed out
          		finish();
          		overridePendingTransition(0, R.anim.destruct);
          	}
          	else if (seconds < 60)  // less than a minute
          	{
          		txtTimer.setText(String.format("%ds", seconds));  // show in seconds
          	}
          	else if (seconds < 60 * 60)  // less than an hour
          	{
          		// For example 125 seconds gives 2 and 5, shown as "2m 5s".
          		int min = seconds / 60;
          		int sec = seconds % 60;
          		txtTimer.setText(String.format("%dm %ds", min, sec));  // shows in minutes and seconds
          	}
          	else if (seconds < 60 * 60 * 24)  // less than a day
          	{
          		// For example 3725 seconds gives 1 hour, 2 minutes and 5 seconds, shown as "1h 2m
          		// 5s".
          		int hours = seconds / (60 * 60);
          		int min = (seconds % (60 * 60)) / 60;
          		int sec = (seconds % 60);
          		txtTimer.setText(String.format("%dh %dm %ds", hours, min, sec));  // show in hours,min,seconds
          	}
          	else   // a day or more
          	{
          		// Seconds are dropped here. For example 90061 gives 1 day, (90061 % 86400) / 3600
          		// = 1 hour, and ((90061 - 86400) % 3600) / 60 = 1 minute, shown as "1d 1h 1m";
          		// subtracting one day does not change the result because 86400 is a whole number
          		// of hours.
          		int days = seconds / (60 * 60 * 24);
          		int hours = (seconds % (60 * 60 * 24)) / (60 * 60);
          		int min = ((seconds - (24 * 60 * 60)) % (60 * 60)) / 60;
          		txtTimer.setText(String.format("%dd %dh %dm", days, hours, min));
          	}
      	   }
      	};

		public void run()
		{
	    	// The loop stops when onPause clears running, which the handler's finish at zero or
	    	// below brings about, or when a later resume has started a thread of its own. Each tick
	    	// posts one UI update and then sleeps for a second.
	    	while (running && updateThread == Thread.currentThread() && visit != null)  
	    	{
	    		// The message carries no data, since handleMessage reads visit itself;
	    		// obtainMessage takes it from the shared pool.
	    		Message msg = handler.obtainMessage(); 

      	   		handler.sendMessage(msg);  // update the UI thread
      		  
	    		// wait for one second before notifying the handler again
	    		try
	    		{
	    			Thread.sleep(1000);
	    		}
	    		catch (InterruptedException e)
	    		{
	    			// An interrupt only cuts the wait short; the loop condition is checked again
	    			// on the next pass.
	    			e.printStackTrace();
	    		}
	    	}
	    	Log.d("WebService", "scratcher update thread stopping");
		}

    };
    
    @Override
	protected void onResume()
	{
		super.onResume();
	   
		// Paired with the unregister in onPause, so login broadcasts reach this screen only while
		// it is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(facebookLoginReceiver, 
			      new IntentFilter("FACEBOOK_LOGIN"));

		// The new thread is stored before running is set, so a thread left from an earlier resume
		// sees that it no longer matches updateThread and leaves its loop.
		updateThread = new Thread(updateTask);
	    running = true;
	    updateThread.start();
	}

   @Override
	protected void onPause()
	{
		// Cleared first so the timer thread stops within one sleep of a second and posts no more
		// updates after the pause.
		running = false;
		
	    super.onPause();
	    
	    LocalBroadcastManager.getInstance(this).unregisterReceiver(facebookLoginReceiver);
	}

   public void StartAnimation ()
   {
	   Display display = getWindowManager().getDefaultDisplay();
	   int width = display.getWidth();
	   
	   // Deltas are in pixels from the view's laid-out position: each cloud starts shifted left by
	   // its own width and ends shifted right by the screen width, then restarts.
	   cloudMove1 = new TranslateAnimation(
			   - cloud1.getWidth(),
		        width,
		        0.0f,
		        0.0f);
	     cloudMove1.setDuration(26000);         // animation duration: 26 seconds
	     cloudMove1.setFillAfter(true);      // keep the result after animation
	     cloudMove1.setRepeatCount(Animation.INFINITE);     //  repeat the animation indefinitely
	     cloudMove1.setRepeatMode( Animation.RESTART );    // restart at beginning when the end has been reached
	     cloud1.startAnimation(cloudMove1);
	     
	     cloudMove2 = new TranslateAnimation(
	    		 - cloud2.getWidth(),
			        width,
			        0.0f,
			        0.0f);
		     // The second cloud crosses faster, in 15 s against 26 s, so the two drift apart.
		     cloudMove2.setDuration(15000);         // animation duration: 15 seconds
		     cloudMove2.setFillAfter(true);      // keep the result after animation
		     cloudMove2.setRepeatCount(Animation.INFINITE);
		     cloudMove2.setRepeatMode( Animation.RESTART );    // restart at beginning when the end has been reached
		     cloud2.startAnimation(cloudMove2);
   }
       
	
   /**
    * Created on the main thread in onCreate, so handleMessage already runs there; the posted
    * Runnable calls StartAnimation on the enclosing activity, and msg.obj is used only to reach
    * runOnUiThread.
    */
   class StartAnimHandler extends Handler {
       @Override
       public void handleMessage(Message msg) {
           ScratcherActivity act = (ScratcherActivity)msg.obj;
           act.runOnUiThread(new Runnable() {
   			public void run() {
   				StartAnimation();
   			}
   		});
       }
   };
   
   
   
	@Override
	public void prizeRevealed()
	{
		// Only the first reveal acts; scratched is then saved, so reopening the card hides the
		// overlay in onCreate.
		if (visit != null && !visit.scratched)
		{
			// slide out the button
			if (visit.Winner && !visit.Redeemed)
			{
        		RelativeLayout.LayoutParams lpOrig = (RelativeLayout.LayoutParams)redeemButtonView.getLayoutParams();
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)redeemButtonView.getLayoutParams();
				// Parks the bar its own height below its resting place; for example a height of 80
				// gives bottomMargin -80, and the translate then moves it up by 80 pixels over one
				// second.
				lp.bottomMargin = -lp.height;
				redeemButtonView.setLayoutParams(lp);
				redeemButtonView.setVisibility(View.VISIBLE);
				redeemButtonView.bringToFront();
				
				TranslateAnimation ta = new TranslateAnimation(0, 0, 0, -lp.height);
				ta.setDuration(1000);
				// When the slide ends, the listener swaps this bar for redeemButtonView2.
				ta.setAnimationListener(new FixAnimListener(redeemButtonView, lpOrig));
				redeemButtonView.startAnimation(ta);
			}
	        
			// Saved whether the prize won or lost, so the reveal happens once per prize.
			visit.scratched = true;
			visit.save();
		}
	}
	
	/**
	 * Brings the incoming view to the front once its flip-in animation ends, so it draws above the
	 * outgoing view.
	 */
	class FlipAnimListener implements AnimationListener
	{
		private View toView;
		
		public FlipAnimListener(View toView)
		{
			this.toView = toView;
		}
			
        @Override
        public void onAnimationEnd(Animation animation)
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

	
	/**
	 * On end it hides the sliding first bar and shows the second one, reading the activity's
	 * fields rather than the view and params it was given.
	 */
	class FixAnimListener implements AnimationListener
	{
		private View view;
		private RelativeLayout.LayoutParams params;
		
		public FixAnimListener(View v, RelativeLayout.LayoutParams lp)
		{
			this.view  = v;
			this.params = lp;
		}
		
        @Override
        public void onAnimationEnd(Animation animation)
        {
			runOnUiThread(new Runnable() {
				public void run()
				{
		        	redeemButtonView.setVisibility(View.INVISIBLE);
					redeemButtonView2.setVisibility(View.VISIBLE);
					redeemButtonView2.bringToFront();
				}
			});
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
	 * Size of the scratch area in pixels; both getters return zero until layout has run.
	 */
	public int getScratchAreaWidth()
	{
		return scratchArea.getWidth();
	}
	
	public int getScratchAreaHeight()
	{
		return scratchArea.getHeight();
	}
	
	/**
	 * Looks for the child by identity; a view that is not a direct child, null included, leaves
	 * the flipper as it is.
	 */
	public void flipTo(View view)
	{
		for (int i = 0; i < flipMode.getChildCount(); i++)
		{
			if (flipMode.getChildAt(i) == view)
			{
				flipMode.setDisplayedChild(i);
				break;
			}
		}
	}

	public void onButtonDone(View view)
	{
		exitActivity();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    // Passes the result to the Facebook SDK so a login started by FacebookAuthorize can
	    // finish.
	    RenteVioApp.facebook.authorizeCallback(requestCode, resultCode, data);
	}

	public void onCheckboxFacebookChange(View view)
	{
		// The user's choice is saved before any login, so it sticks even if authorization is
		// abandoned.
		RenteVioApp.App().currentUser.isFacebookBoastOn = chkFacebook.isChecked(); 
		RenteVioApp.App().currentUser.save();

		if (chkFacebook.isChecked())
		{
    		// Only a missing session starts a login; switchingFacebookOn tells the login receiver
    		// to store the Facebook id afterwards.
    		if (!RenteVioApp.facebook.isSessionValid())
    		{
    			switchingFacebookOn = true;
    			
    			RenteVioApp.App().FacebookAuthorize(this);
    		}
		}
		else
		{
			// Unchecking logs out asynchronously with no listener, so its outcome is not reported
			// here.
			RenteVioApp.asyncFacebook.logout(this, null);
		}
	}
	
    public void onCheckboxTwitterChange(View view)
    {
    }
    
    public void onButtonTermsDone(View buttonView)
    {
        View fromView = termsModeView;
        View toView = scratcherModeView;
    	// anims[0] animates the outgoing view and anims[1] the incoming one, each lasting 500 ms.
    	Animation[] anims = AnimationFactory.flipAnimation(fromView, toView, FlipDirection.LEFT_RIGHT, 500, null);
        anims[1].setAnimationListener(new FlipAnimListener(toView));
        
        flipMode.setOutAnimation(anims[0]);
        flipMode.setInAnimation(anims[1]);
        
    	flipTo(scratcherModeView);
    }
    
    public void onButtonBoast(View view)
    {
        View fromView = scratcherModeView;
        View toView = boastModeView;
    	// Flips left to right into the boast form; leaveBoast uses the opposite direction to
    	// return.
    	Animation[] anims = AnimationFactory.flipAnimation(fromView, toView, FlipDirection.LEFT_RIGHT, 500, null);
        anims[1].setAnimationListener(new FlipAnimListener(toView));
        
        flipMode.setOutAnimation(anims[0]);
        flipMode.setInAnimation(anims[1]);
        
    	flipTo(boastModeView);
    }

    public void onButtonRedeem(View view)
    {
    	// Both redeem buttons stay disabled until the dialog's No, or a failed or errored request,
    	// enables them again.
    	findViewById(R.id.btnRedeem).setEnabled(false);
    	findViewById(R.id.btnRedeem2).setEnabled(false);
    	
    	showRedeemConfirmDialog();
    }
    
  	protected void sendBoastToServer()
  	{
  		String boastedTo;
  		
  		// Code for the boast targets: "FT" for both, "F" for Facebook only, and "T" for any case
  		// without Facebook.
  		if (chkFacebook.isChecked() && chkTwitter.isChecked())
  			boastedTo = "FT";
  		else if (chkFacebook.isChecked())
  			boastedTo = "F";
  		else
  			boastedTo = "T";
  		
        visit.Boast = editText.getText().toString();
        visit.BoastedTo = boastedTo;
        // The boast is stored locally before the request, so it stays saved even if the server
        // call fails.
        visit.save(); // locally cache the boast ..persisted to server when boastPrize called below
        
 		// send it to the server
	    RenteVioApp.DisplayProgress(this);
        // Tagged as a boast so callSuccess hides the boast controls and flips back to the
        // scratcher.
        WebService.boastPrize(visit.VisitID, visit.Boast, boastedTo, ScratcherActivity.this, REQUEST_TYPE_BOAST, true);
  	}
    
    protected void sendBoastToFacebook()
    {
    	 String actionLink = "{ LINK: { text: \"JOIN THE FUN ON FRONT FLIP!\", href: \"http://scratchapp.example\" } }";
    	 Bundle params = new Bundle();
    	 params.putString("type", "post");
    	 params.putString("picture", "http://www.scratchapp.example/content/images/mobile/prize_icon_winner.png");
    	 params.putString("link", "http://scratchapp.example");
    	 params.putString("message", editText.getText().toString());
    	 params.putString("properties", actionLink);
    	 params.putString("caption", visit.LocationName);
    	 params.putString("name", visit.Name);
    	 // The description is added only when the prize has a location.
    	 if (visit.getLocation() != null)
    		 params.putString("description", visit.getLocation().fullAddress());

    	 RenteVioApp.DisplayProgress(this);
    	 // Posts to the user's feed asynchronously; every failure path shows the same message and
    	 // leaves the boast unsent to the server.
    	 RenteVioApp.asyncFacebook.request("me/feed", params, "POST", new RequestListener() 
    	 {
    		@Override
    		public void onComplete(String response, Object state)
    		{
    			RenteVioApp.RemoveProgress();

    			// continue work after success:
		   		if (!chkTwitter.isChecked()) // if twitter not checked, just save the boast to the server now.
		   		{
		   			sendBoastToServer();
		   		}    			
    		}
			@Override	public void onIOException(IOException e, Object state)
    		{
    			RenteVioApp.RemoveProgress();
    			RenteVioApp.App().DisplayError(ScratcherActivity.this, "Error posting to Facebook.");  
    		}
			@Override	public void onFileNotFoundException(FileNotFoundException e, Object state)
    		{
    			RenteVioApp.RemoveProgress();
    			RenteVioApp.App().DisplayError(ScratcherActivity.this, "Error posting to Facebook.");  
    		}
			@Override	public void onMalformedURLException(MalformedURLException e, Object state)
    		{
    			RenteVioApp.RemoveProgress();
    			RenteVioApp.App().DisplayError(ScratcherActivity.this, "Error posting to Facebook.");  
    		}
			@Override	public void onFacebookError(FacebookError e, Object state)
    		{
    			RenteVioApp.RemoveProgress();
    			RenteVioApp.App().DisplayError(ScratcherActivity.this, "Error posting to Facebook.");  
    		}
    	}, null);
    }
	
    public void onButtonSendBoast(View view)
    {
		// Checks run in order: an empty message first, then that at least one network is checked.
		if (editText.getText().length() == 0)
		{
			RenteVioApp.App().DisplayError(this, "You must enter a Boast message.");
		}
		else if (!chkFacebook.isChecked() && !chkTwitter.isChecked())
		{
			RenteVioApp.App().DisplayError(this, "You must turn Facebook and/or Twitter On.");
		}	
		else if (chkFacebook.isChecked()) 
		{
	    	// Without a session only a login is started; the boast itself is not posted by this
	    	// call.
	    	if (RenteVioApp.facebook.isSessionValid())  // if session not valid, pop-up login dialog
	    	{
		    	sendBoastToFacebook();
	    	}
	    	else
	    	{
	    		RenteVioApp.App().FacebookAuthorize(this);
	    	}
		}
    }
	
	public TextWatcher textWatcher = new TextWatcher() { 
		
	    @Override 		
		public void beforeTextChanged(CharSequence s, int start, int count, int after) 
	    {
	    }
	    
	    @Override 		
		public void onTextChanged(CharSequence s, int start, int before, int count)
	    {
	    }
	    
	    @Override 		
		public void afterTextChanged(Editable s) 
	    {
	    	int strlen = s.toString().length();
	    	
	      	// Shows characters left against the limit; for example 30 typed characters display
	      	// "90/120".
	      	txtCharacterCount.setText(String.format("%d/%d", MAX_CHARACTERS - strlen, MAX_CHARACTERS));
	    } 
	}; 

   public InputFilter textFilter = new InputFilter()
   {
   
       public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
       {
           // This checks the text already in the field before the insertion; an insertion longer
           // than what is left is cut to fit.
           if (ScratcherActivity.this.editText.getText().toString().length() < MAX_CHARACTERS)
           {
               for (int i = start; i < end; i++)
               {
                   // A newline anywhere in the inserted text rejects the whole insertion.
                   if (source.charAt(i) == '\n') // check if the current character is a unwanted character
                       return "";
               }
               // Room left once the replaced range is taken out; for example 110 characters with
               // nothing selected leave 10, so a 20-character paste keeps only its first 10.
               int room = MAX_CHARACTERS - (dest.length() - (dend - dstart));
               if (end - start > room)
                   return source.subSequence(start, start + room);
               // Returning null tells the field to accept the text unchanged.
               return null;   // keep original
           }
           else
           {            
               return ""; //the max length is over
           }   
       } 
   };
   
   protected void leaveBoast()
   {
       View fromView = boastModeView;
       View toView = scratcherModeView;
   	// Flips right to left, the reverse of the way onButtonBoast came in.
   	Animation[] anims = AnimationFactory.flipAnimation(fromView, toView, FlipDirection.RIGHT_LEFT, 500, null);
       anims[1].setAnimationListener(new FlipAnimListener(toView));
       
       flipMode.setOutAnimation(anims[0]);
       flipMode.setInAnimation(anims[1]);
       
   	flipTo(scratcherModeView);
   }
   
    public void onButtonCancelBoast(View view)
    {
    	leaveBoast();
    }

	private void showRedeemConfirmDialog()
	{
			// Cannot be cancelled, so the buttons are enabled again only through No or the
			// request's failure callbacks.
			new AlertDialog.Builder(this)
			.setMessage("Are you sure you want to redeem now?")
			.setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) 
                            {
                                dialog.dismiss();
                                
				RenteVioApp.DisplayProgress(ScratcherActivity.this);
				// Tagged as a redeem so callSuccess plays the stamp and callFail enables the
				// buttons again.
				WebService.redeemPrize(visit.VisitID, ScratcherActivity.this, REQUEST_TYPE_REDEEM, true);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) 
                            {
                		findViewById(R.id.btnRedeem).setEnabled(true);
                		findViewById(R.id.btnRedeem2).setEnabled(true);
                                dialog.dismiss();
                            }
                        }).show();
	}
	
	/**
	 * After the stamp settles it vibrates for 500 ms and hides the redeem message; the container
	 * itself was already hidden in callSuccess.
	 */
	class StampAnimListener implements AnimationListener
	{
		@Override
		public void onAnimationEnd(Animation a)
		{
			if (vibrator != null)
				vibrator.vibrate(500);
			redeemContainer.setVisibility(View.INVISIBLE);
			findViewById(R.id.txtRedeemMessage2).setVisibility(View.INVISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation a)
		{
		}

		@Override
		public void onAnimationStart(Animation a)
		{
		}
	}

	@Override
	public void callSuccess(Object obj, Object userData) throws Exception
	{
	   	if (userData == REQUEST_TYPE_REDEEM)  // got a server response after attempting to redeem prize
	   	{
	   		RenteVioApp.RemoveProgress();
	   		
	   		// Marked redeemed only after the server accepts, so a failed request leaves the prize
	   		// redeemable.
	   		visit.Redeemed = true;
	   		visit.save();

	   		redeemContainer.setVisibility(View.INVISIBLE);
			findViewById(R.id.redeemed_stamp).setVisibility(View.VISIBLE);
			findViewById(R.id.redeemed_stamp).bringToFront();

			// Scales the stamp from three times its size down to normal around its centre over 500
			// ms, keeping the final frame.
			ScaleAnimation sa = new ScaleAnimation(3.0f, 1.0f, 3.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	    	sa.setDuration(500);
	    	sa.setFillAfter(true);
	    	sa.setAnimationListener(new StampAnimListener());
			
			findViewById(R.id.redeemed_stamp).startAnimation(sa);
			
			MediaPlayer mp = MediaPlayer.create(this, R.raw.stamp);
			// The player frees itself when the sound ends, since no reference to it is kept.
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer player) { player.release(); }
			});
			mp.start();
	   	}
	   	else if (userData == REQUEST_TYPE_BOAST) 
	   	{
	  		// A successful boast hides the boast controls, as onCreate does for an earlier boast,
	  		// and flips back.
	  		RenteVioApp.RemoveProgress();
	   		
    		boastContainer.setVisibility(View.INVISIBLE);
    		findViewById(R.id.txtBoastMessage2).setVisibility(View.INVISIBLE);
    		
    		leaveBoast();
	   	}
	}

	@Override
	public void callFail(JSONObject obj, Object userData)
	{
		// Progress is removed for every request type; only a failed redeem enables the buttons
		// again, and a failed boast stays on the boast form.
		RenteVioApp.RemoveProgress();
		if (userData == REQUEST_TYPE_REDEEM)
		{
			findViewById(R.id.btnRedeem).setEnabled(true);
			findViewById(R.id.btnRedeem2).setEnabled(true);
		}
	}

	@Override
	public void callError(String  errorMessage, Object userData)
	{
		// Reuses the failure handling, then shows the error text.
		callFail(null, userData);
  		RenteVioApp.App().DisplayError(this, errorMessage);
	}
    
	private BroadcastReceiver facebookLoginReceiver = new BroadcastReceiver()
	{
	   public void onReceive(Context context, Intent intent)
	   { 
		   	RenteVioApp.DisplayProgress(ScratcherActivity.this);
	    	// Fetches the signed-in user's profile; the JSON response's "id" field becomes the
	    	// stored FacebookID.
	    	RenteVioApp.asyncFacebook.request("me", new RequestListener() 
	    	{
	    		@Override
	    		public void onComplete(String response, Object state)
	    		{
	    			RenteVioApp.RemoveProgress();
	    			
	    			if (switchingFacebookOn) // user just turned FB boasting "on"
	    			{
	    				// Cleared before parsing, so a JSON error still ends the switch-on state;
	    				// the exception is only printed.
	    				switchingFacebookOn = false;
	    				
		    	   	   	try {
		    	   	   		// get the userid from facebook and save it to us
		    	   	   		JSONObject json = new JSONObject(response);
		 		   			RenteVioApp.App().currentUser.FacebookID = json.getString("id");
		 		   			RenteVioApp.App().currentUser.save();
		 		   		} 
		 		   		catch (JSONException e) {
		 		   			e.printStackTrace();
		 		   		}
	    			}	    			
	    		   	  
	    		   	// A completed fetch sends the boast only when sendingBoast is set and Twitter
	    		   	// is unchecked, the same condition sendBoastToFacebook uses after posting.
	    		   	if (sendingBoast && !chkTwitter.isChecked()) // !chkTwitter.isChecked() is correct here!
	    		   	{
	    		   		sendBoastToServer();
	    		   	}
	    		}
				@Override	public void onIOException(IOException e, Object state)
	    		{
	    			RenteVioApp.RemoveProgress();
	    			RenteVioApp.App().DisplayError(ScratcherActivity.this, "Error posting to Facebook.");  
	    		}
				@Override	public void onFileNotFoundException(FileNotFoundException e, Object state)
	    		{
	    			RenteVioApp.RemoveProgress();
	    			RenteVioApp.App().DisplayError(ScratcherActivity.this, "Error posting to Facebook.");  
	    		}
				@Override	public void onMalformedURLException(MalformedURLException e, Object state)
	    		{
	    			RenteVioApp.RemoveProgress();
	    			RenteVioApp.App().DisplayError(ScratcherActivity.this, "Error posting to Facebook.");  
	    		}
				@Override	public void onFacebookError(FacebookError e, Object state)
	    		{
	    			RenteVioApp.RemoveProgress();
	    			RenteVioApp.App().DisplayError(ScratcherActivity.this, "Error posting to Facebook.");  
	    		}
	    	});
	   }
	};

}
