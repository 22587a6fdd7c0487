/*
 * Creates new accounts, either from a name, email and password form or from a Facebook profile,
 * and links to the sign-in screen. The form path only validates locally and hands the values to
 * SetupProfileActivity, which does the registration. The Facebook path authorizes if needed,
 * fetches the profile and tries a Facebook sign-in. Success signs the user in directly, while any
 * error from that call is taken as no existing account and opens SetupProfileActivity with the
 * Facebook details. Completion of authorization is picked up by the FACEBOOK_LOGIN broadcast or,
 * through inFacebookAuth, on the next onResume.
 */
package com.rentevio.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.rentevio.RenteVioApp;
import com.rentevio.models.User;
import com.rentevio.utilities.WebService;
import com.rentevio.utilities.WebServiceDelegate;
import com.ralrimex.rentevio.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Activity directly, so it defines its own exitActivity below.
 */
public class SignUpActivity extends Activity implements WebServiceDelegate {

	/**
	 * Set just before authorization starts and cleared by whichever of onResume or the broadcast
	 * receiver runs the profile fetch.
	 */
	private boolean inFacebookAuth = false;
	private String facebookId;
	private String facebookEmail;
	private String facebookGender;
	private String facebookBirthday;
	
	/**
	 * Filled from the form or, on the Facebook path, from the profile's name, and passed on to
	 * SetupProfileActivity either way.
	 */
	private String name;
	private String email;
	private String password;
	private String confirm;
	
	private EditText fldName;
	private EditText fldEmail;
	private EditText fldPassword;
	private EditText fldConfirmPassword;

	// Number used to denote the type of request
	private final Number REQUEST_TYPE_SIGN_IN = 0;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup);
        
        fldName = (EditText)findViewById(R.id.txtName);
        fldEmail = (EditText)findViewById(R.id.txtEmail);
        fldPassword = (EditText)findViewById(R.id.txtPassword);
        fldConfirmPassword = (EditText)findViewById(R.id.txtConfirmPassword);
	}

	/**
	 * Closes the screen with no enter animation and the slide_down exit animation.
	 */
	public void exitActivity() {
		finish();
		overridePendingTransition(0, R.anim.slide_down);   
	}

	private BroadcastReceiver facebookLoginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			inFacebookAuth = false;
			getFacebookUserInformation();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		
		if (inFacebookAuth) {
			inFacebookAuth = false;
			getFacebookUserInformation();
		}
		
		LocalBroadcastManager.getInstance(this).registerReceiver(facebookLoginReceiver, new IntentFilter("FACEBOOK_LOGIN"));				

		// Never stay on the sign up activity if you're already signed in
		if (RenteVioApp.App().isSignedIn) {
			exitActivity();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(facebookLoginReceiver);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Forwards the authorization result to the Facebook SDK; the FACEBOOK_LOGIN broadcast or
	    // onResume then continues the flow.
	    RenteVioApp.facebook.authorizeCallback(requestCode, resultCode, data);
	}

	public void getFacebookUserInformation() {
		RenteVioApp.DisplayProgress(this);
		
		RenteVioApp.asyncFacebook.request("me", new AsyncFacebookRunner.RequestListener() {
			public void onComplete(String response, Object state) {
				try {
					JSONObject json = new JSONObject(response);

					// Without an id a JSONException skips the sign-in; the catch removes the
					// progress and shows the parse error.
					facebookId = json.getString("id");
					
					// These fields are not always present
					if (json.has("email")) facebookEmail = json.getString("email");
					// The profile name goes into the same field the form uses, so callError can
					// pass it on.
					if (json.has("name")) name = json.getString("name");
					if (json.has("gender")) facebookGender = json.getString("gender");
					if (json.has("birthday")) facebookBirthday = json.getString("birthday");

					// Now attempt to sign in with Facebook
					WebService.signIn(null, null, facebookId, SignUpActivity.this, REQUEST_TYPE_SIGN_IN, true);
				} catch (JSONException e) {
					e.printStackTrace();
					RenteVioApp.RemoveProgress();
					RenteVioApp.App().DisplayError(SignUpActivity.this, e.getMessage());
				}			
			}
			
	        public void onIOException(IOException e, Object state) {
	        	// Each failure callback removes the progress shown at the start of the fetch
	        	// before showing the message.
	        	RenteVioApp.RemoveProgress();
	        	RenteVioApp.App().DisplayError(SignUpActivity.this, e.getMessage());
	        }

	        public void onFileNotFoundException(FileNotFoundException e, Object state) {
	        	RenteVioApp.RemoveProgress();
	        	RenteVioApp.App().DisplayError(SignUpActivity.this, e.getMessage());
	        }

	        public void onMalformedURLException(MalformedURLException e, Object state) {
	        	RenteVioApp.RemoveProgress();
	        	RenteVioApp.App().DisplayError(SignUpActivity.this, e.getMessage());
	        }
	        
	        public void onFacebookError(FacebookError e, Object state) {
	        	RenteVioApp.RemoveProgress();
	        	RenteVioApp.App().DisplayError(SignUpActivity.this, e.getMessage());
	        }
	        
		});
	}
	
	public void onButtonFacebook(View v) {
		if (RenteVioApp.facebook.isSessionValid()) {
			getFacebookUserInformation();
		} else {
			inFacebookAuth = true;			
			RenteVioApp.App().FacebookAuthorize(this);
		}
	}

	// Buttons
	
	public void onButtonSignIn(View v) {
		// Opens the sign-in screen on top; if the user signs in there, onResume here closes this
		// screen on return.
		startActivity(new Intent(this, SignInActivity.class));
        overridePendingTransition(R.anim.slide_up, R.anim.no_anim);
	}
	
	public void onButtonSignUp(View v) {
    	// Get the form fields
		name = fldName.getText().toString();
		email = fldEmail.getText().toString();	
		password = fldPassword.getText().toString();
		confirm = fldConfirmPassword.getText().toString();
		
		if (name.length() == 0) {
			Toast.makeText(this, "You must enter your first and last.", 3).show();
		} else if (email.length() == 0) {
    		Toast.makeText(this, "You must enter your email address.", 3).show();
    	} else {
    		// Ensure it's a valid email address
	        Pattern pattern = Pattern.compile("^[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,4}$");
	        Matcher matcher = pattern.matcher(email.trim().toLowerCase());
	        boolean emailMatched = matcher.matches();
	        
	        if (!emailMatched) {
	        	Toast.makeText(this, "You must enter a valid email address.", 3).show();
	        } else {
				// Ensure the password is valid and matches confirm
	        	if (password.length() < 6) {
	        		Toast.makeText(this, "You must enter a 6+ character password.", 3).show();
	    		} else if (!confirm.contentEquals(password)) {
	    			Toast.makeText(this, "You must enter the same password twice.", 3).show();
	    		} else {
	    			// Setup the user profile
    		        Intent i = new Intent(this, SetupProfileActivity.class);
    		        i.putExtra("isfacebook", false);
	    			i.putExtra("name", name);
	    			i.putExtra("email", email);
	    			i.putExtra("password", password);
    		        startActivity(i);
    		        overridePendingTransition(R.anim.slide_up, R.anim.no_anim);
    			}
			}
    	}	
	}
	
	public void callSuccess(Object obj, Object userData) throws Exception {
		
		// In this activity only the Facebook profile fetch sends a WebService request, so this
		// branch always follows getFacebookUserInformation.
		if (userData == REQUEST_TYPE_SIGN_IN) {
			RenteVioApp.RemoveProgress();
			
			JSONObject json = (JSONObject)obj;
			
			int loginId = json.getInt("MobileUserID");
			boolean sendNotificationCode = json.getBoolean("SendNotificationCode");
			
			RenteVioApp app = (RenteVioApp)getApplication();
			
			// Perform sign in
			if (app.currentUser == null || app.currentUser.LoginId != loginId) {
				app.currentUser = new User();
				app.currentUser.LoginId = loginId;
			}
			
			// facebookId was set by the profile fetch that led here, so the Facebook token and
			// expiry are recorded.
			if (facebookId != null) {
				// record the facebook parameters
				app.currentUser.FacebookID = facebookId;
				app.currentUser.FacebookEmail = facebookEmail;
				app.currentUser.FacebookAccessToken = RenteVioApp.facebook.getAccessToken();
				app.currentUser.FacebookExpirationDate = RenteVioApp.facebook.getAccessExpires();
			} else {
				// record the email / password parameters
				app.currentUser.Email = ((EditText)findViewById(R.id.txtEmail)).getText().toString();
				app.currentUser.Password = ((EditText)findViewById(R.id.txtPassword)).getText().toString();				
			}
			
			// Saved before the app is notified, so the stored user is current when userSignedIn
			// runs.
			app.currentUser.save();
			RenteVioApp.App().stopUsingOldAppLoginMethod();
			app.userLoginId = loginId;
			app.userSignedIn(loginId, sendNotificationCode);
	    	exitActivity();
		}
	}
	
	/**
	 * Any error from the Facebook sign-in, whatever its text, is taken to mean the account does
	 * not exist yet, so the user goes to profile setup and does not see the message.
	 */
	public void callError(String error, Object userData) {
		RenteVioApp.RemoveProgress();
		
		// Setup the user profile for signing in with a facebook account
        Intent i = new Intent(this, SetupProfileActivity.class);
        // gender and dob may be null when the profile lacked them; SetupProfileActivity then keeps
        // its default selections.
        i.putExtra("isfacebook", true);
		i.putExtra("name", name);
		i.putExtra("facebookid", facebookId);
		i.putExtra("facebookemail", facebookEmail);
		i.putExtra("gender", facebookGender);
		i.putExtra("dob", facebookBirthday);
        startActivity(i);
        overridePendingTransition(R.anim.slide_up, R.anim.no_anim);
	}

	public void callFail(JSONObject json, Object userData) {
		// Only the progress is removed; after a failed sign-in the user stays on this screen with
		// no message.
		RenteVioApp.RemoveProgress();
	}
}
