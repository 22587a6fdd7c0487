/*
 * Signs an existing user in with either email and password or a Facebook account, and sends
 * password-reset requests. Button handlers start WebService calls tagged with a request-type
 * object, which comes back to callSuccess and selects the handling. The Facebook path authorizes
 * first if needed, then fetches the Facebook profile and signs in by its id. Completion of
 * authorization is picked up either by the FACEBOOK_LOGIN local broadcast or, through the
 * inFacebookAuth flag, on the next onResume. A successful sign-in stores the credentials on the
 * application's current User, saves it, reports the sign-in to the app and closes the screen.
 */
package com.rentevio.activities;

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

import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends BaseActivity implements WebServiceDelegate {
	
	/**
	 * Set when Facebook authorization starts and cleared by whichever of onResume or the broadcast
	 * receiver continues the flow first.
	 */
	private boolean inFacebookAuth = false;	
	private String facebookId;
	private String facebookName;
	private String facebookEmail;
	private String facebookGender;
	private String facebookBirthday;
	
	private EditText fldEmail;
	private EditText fldPassword;
	
	// Number used to denote the type of request
	private final Number REQUEST_TYPE_SIGN_IN = 0;
	/**
	 * Boxed Number objects passed as userData; callSuccess compares them with ==, so a branch
	 * matches only when WebService hands back the same object it was given.
	 */
	private final Number REQUEST_TYPE_FORGOT_PASSWORD = 1;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signin);
        
        fldEmail = (EditText)findViewById(R.id.txtEmail);
        fldPassword = (EditText)findViewById(R.id.txtPassword);
	}
	
	@Override
	public void onBackPressed() {
		exitActivity();
	}

	// Buttons
	
	public void onButtonDone(View v) {
		exitActivity();	
	}

	/**
	 * Registered only between onResume and onPause, so a broadcast sent while the activity is not
	 * in the foreground is missed here; the inFacebookAuth check in onResume covers that case.
	 */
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
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(facebookLoginReceiver);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Forwards the result of the Facebook authorization screen so the SDK can complete its
	    // session.
	    RenteVioApp.facebook.authorizeCallback(requestCode, resultCode, data);
	}

	public void onButtonForgotPassword(View v) {
		String email = fldEmail.getText().toString();
		
		if (email.length() == 0) {
			Toast.makeText(this, "You must enter your email address.", 3).show();
		} else {
			RenteVioApp.DisplayProgress(this);			
			// The progress shown here is removed in callSuccess, callError or callFail.
			WebService.forgotPassword(email, this, REQUEST_TYPE_FORGOT_PASSWORD, true);
		}
	}

	public void onButtonSignIn(View v) {
		// Reads the same views that fldEmail and fldPassword hold.
		String email = ((EditText)findViewById(R.id.txtEmail)).getText().toString();
		String password = ((EditText)findViewById(R.id.txtPassword)).getText().toString();
		
		if (email.length() == 0) {
			Toast.makeText(this, "You must enter your email address.", 3).show();
		} else if (password.length() == 0) {
			Toast.makeText(this, "You must enter your password.", 3).show();
		} else {
			RenteVioApp.DisplayProgress(this);
			// A null Facebook id selects email/password sign-in; getFacebookUserInformation makes
			// the opposite call.
			WebService.signIn(email, password, null, this, REQUEST_TYPE_SIGN_IN, true);
		}
	}
	
	public void getFacebookUserInformation() {
		RenteVioApp.DisplayProgress(this);
		
		RenteVioApp.asyncFacebook.request("me", new AsyncFacebookRunner.RequestListener() {
			public void onComplete(String response, Object state) {
				try {
					JSONObject json = new JSONObject(response);

					// The id is required; without it a JSONException is thrown and only printed,
					// and the sign-in call below still runs.
					facebookId = json.getString("id");
					
					// These fields are not always present
					if (json.has("email")) facebookEmail = json.getString("email");
					if (json.has("name")) facebookName = json.getString("name");
					if (json.has("gender")) facebookGender = json.getString("gender");
					if (json.has("birthday")) facebookBirthday = json.getString("birthday");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Facebook sign-in sends no email or password; the answer arrives in callSuccess
				// as a sign-in request.
				WebService.signIn(null, null, facebookId, SignInActivity.this, REQUEST_TYPE_SIGN_IN, true);
			}
			
	        public void onIOException(IOException e, Object state) {
	        	// Each failure callback removes the progress shown at the start of the fetch
	        	// before showing the message.
	        	RenteVioApp.RemoveProgress();
	    		RenteVioApp.App().DisplayError(SignInActivity.this, e.getMessage());
	        }

	        public void onFileNotFoundException(FileNotFoundException e, Object state) {
	        	RenteVioApp.RemoveProgress();
	    		RenteVioApp.App().DisplayError(SignInActivity.this, e.getMessage());
	        }

	        public void onMalformedURLException(MalformedURLException e, Object state) {
	        	RenteVioApp.RemoveProgress();
	    		RenteVioApp.App().DisplayError(SignInActivity.this, e.getMessage());
	        }
	        
	        public void onFacebookError(FacebookError e, Object state) {
	        	RenteVioApp.RemoveProgress();
	        	RenteVioApp.App().DisplayError(SignInActivity.this, e.getMessage());
	        }	        
		});
	}
	
	public void onButtonFacebook(View v) {
		// With a valid session the profile is fetched at once; otherwise authorization runs first
		// and the fetch resumes through the broadcast or onResume.
		if (RenteVioApp.facebook.isSessionValid()) {
			getFacebookUserInformation();
		} else {
			inFacebookAuth = true;			
			RenteVioApp.App().FacebookAuthorize(this);
		}
	}

	public void callSuccess(Object obj, Object userData) throws Exception {
		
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
			
			// The branch is chosen by whether a Facebook profile fetch has set facebookId on this
			// activity instance.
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
		} else if (userData == REQUEST_TYPE_FORGOT_PASSWORD) {
			RenteVioApp.RemoveProgress();
			
			// The error dialog is used to show the password-reset confirmation text.
			RenteVioApp.App().DisplayError(SignInActivity.this, getString(R.string.updated_password_msg));
		}
	}
	
	public void callError(String error, Object userData) {
		RenteVioApp.RemoveProgress();
		RenteVioApp.App().DisplayError(this, error);
	}
	
	public void callFail(JSONObject json, Object userData) {
		// Only the progress is removed; no message is shown.
		RenteVioApp.RemoveProgress();
	}
}
