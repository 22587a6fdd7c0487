/*
 * Collects birthday, gender and postal code to finish registering a new account, either an
 * email/password sign-up or a Facebook one, depending on the extras it is started with. onCreate
 * reads those extras into fields and pre-fills the form. onButtonRegister turns the form into dob,
 * gender and zip, then sends them with the stored credentials to WebService.registerUser, with
 * this activity as delegate. callSuccess then builds and saves a User from the same fields, so
 * they must still hold the values captured when registration was sent.
 */
package com.rentevio.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.rentevio.RenteVioApp;
import com.rentevio.models.User;
import com.rentevio.utilities.WebService;
import com.rentevio.utilities.WebServiceDelegate;
import com.ralrimex.rentevio.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class SetupProfileActivity extends BaseActivity implements WebServiceDelegate {

	private String name;
	private String email;
	private String password;
	private String dob;
	private String gender;
	private String zip;
	private String facebookEmail;
	private String facebookId;
	
	private DatePicker datePicker;
    private RadioButton radioMale;
    private RadioButton radioFemale;
    private EditText fldZipCode;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_profile);
        
        datePicker = (DatePicker)findViewById(R.id.dateDOB);
        radioMale = (RadioButton)findViewById(R.id.radioGenderMale);
        radioFemale = (RadioButton)findViewById(R.id.radioGenderFemale);
        fldZipCode = (EditText)findViewById(R.id.txtZip);
        
        // Get parameters from the prior activity
		name = getIntent().getExtras().getString("name");
		
		// Put reasonable default values in
		radioMale.setChecked(true);
		// DatePicker months are zero-based, so 8 sets September 20, 1982; the Facebook branch
		// below may overwrite this default.
		datePicker.updateDate(1982, 8, 20);
        
		// Requires extras from the caller: the false branch expects email and password, the true
		// branch facebookid, facebookemail, gender and dob, any of which may be null.
		boolean isFacebook = getIntent().getExtras().getBoolean("isfacebook");
		if (!isFacebook) {
			email = getIntent().getExtras().getString("email");
			password = getIntent().getExtras().getString("password");
		} else {
			facebookId = getIntent().getExtras().getString("facebookid");
			facebookEmail = getIntent().getExtras().getString("facebookemail");
			
			gender = getIntent().getExtras().getString("gender");
			if (gender != null) {
				// Any non-null value other than exactly "male" selects the female button.
				if (gender.contentEquals("male")) {
					radioMale.setChecked(true);
				} else {
					radioFemale.setChecked(true);
				}				
			}
			
			dob = getIntent().getExtras().getString("dob");
			if (dob != null) {
				// Expects a month/day/year birthday such as "09/20/1982", which parses to
				// updateDate(1982, 8, 20); an unparseable string only prints the trace and leaves
				// the default date.
				SimpleDateFormat dateFormatter = new SimpleDateFormat("MM'/'dd'/'yyyy");
				
				try {
					Date date = dateFormatter.parse(dob);
					Calendar cal = Calendar.getInstance();
					cal.setTime(date);	
					
					datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
    }
    
    // Buttons
    
    public void onButtonDone(View view) {
    	exitActivity();
    }
    
    public void onButtonRegister(View view) {
    	// Get the form fields
    	int year = datePicker.getYear();
    	// Converts back to a one-based month, so picker month 8, day 20, year 1982 becomes
    	// "1982-09-20", the format callSuccess parses again.
    	int month = datePicker.getMonth() + 1;
    	int day = datePicker.getDayOfMonth();
    	dob = String.format(Locale.US, "%04d-%02d-%02d", year, month, day);

    	gender = radioMale.isChecked() ? "male" : "female";		
		zip = fldZipCode.getText().toString();
		
		// Only the length is checked: "1234" and "123456" are rejected, and any five characters
		// pass.
		if (zip.length() != 5) {
    		Toast.makeText(this, "You must enter a valid postal code.", Toast.LENGTH_LONG).show();
		} else {
			// A null facebookId means onCreate took the email/password branch; the Facebook call
			// sends no email or password.
			if (facebookId == null) {
				WebService.registerUser(name, email, password, null, null, gender, dob, zip, this, 0, true);
			} else {
				WebService.registerUser(name, null, null, facebookId, facebookEmail, gender, dob, zip, this, 0, true);
			}
		}
    }
    
    // Web service response
    
    public void callSuccess(Object obj, Object userData) throws Exception {
        // Reached after registerUser succeeds; the server's MobileUserID becomes the new user's
        // login id.
        int loginId = ((JSONObject) obj).getInt("MobileUserID");
        
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        
        // Create user
        User user = new User();
        user.LoginId = loginId;
        user.Name = name;
        user.Email = email;
        user.Password = password;
        user.Gender = gender;
        user.FacebookID = facebookId;
        user.FacebookEmail = facebookEmail;
        // Re-parses the dob string built in onButtonRegister; a parse failure leaves Birthday
        // unset but the user is still saved.
        try { user.Birthday = dateFormatter.parse(dob); } catch (ParseException e) { e.printStackTrace(); }
        user.PostalCode = zip;
        user.save();
        
        // The saved user is made current before the app is told about the sign-in, then this
        // screen closes.
        RenteVioApp.App().currentUser = user;        
        RenteVioApp.App().userSignedIn(loginId, true);
    	exitActivity();
    }
	
	public void callError(String error, Object userData) {
		RenteVioApp.App().DisplayError(this, error);
	}
	
	public void callFail(JSONObject json, Object userData) {
		// Shows a generic message; the JSON payload is not inspected.
		RenteVioApp.App().DisplayError(this, "Fail");
	}
}
