/*
 * Lets the user write a message of up to 120 characters with no newlines and send a gift share for
 * one VisitID to the Facebook user named in the launching intent, whose name and picture are
 * shown. The input filter caps and cleans typing, the watcher keeps a remaining-characters
 * counter, and the send button starts a WebService.shareGift call whose outcome comes back through
 * the three WebServiceDelegate callbacks. Send stays disabled while a request is out and is
 * re-enabled on error or failure; on success the gift's SharedCount grows by one, is saved, and
 * the activity closes with RESULT_OK.
 */
package com.rentevio.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rentevio.RenteVioApp;
import com.rentevio.models.DataManager;
import com.rentevio.models.Gift;
import com.rentevio.utilities.WebService;
import com.rentevio.utilities.WebServiceDelegate;
import com.rentevio.views.LoaderImageView;
import com.ralrimex.rentevio.R;

import org.json.JSONObject;

public class GiftShare extends BaseActivity implements WebServiceDelegate
{
	private String facebookID = null;
	private int VisitID = 0;
	private Gift gift;
	private EditText editText;
	private TextView txtCharacterCount;
	private Button btnSend;
	
	private final int MAX_CHARACTERS = 120;

	/**
	 * Passed as userData to shareGift and compared with == in callSuccess to recognize this
	 * request's reply.
	 */
	private final Number REQUEST_TYPE_GIFT_SHARE = 0;

	public InputFilter textFilter = new InputFilter() 
	{
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
		{
			// Once the text reaches the limit, every insertion is replaced with nothing, and a longer
			// insertion is cut to what fits. Deletions still go through because the filter only
			// replaces inserted text.
			if (editText.getText().toString().length() < GiftShare.this.MAX_CHARACTERS)
			{
				// Remove the newlines
				for (int i = start; i < end; ++i)
				{
					// Any newline in the inserted text rejects the whole insertion, not just the
					// newline.
					if (source.charAt(i) == '\n')
					{
						return "";
					}
				}
		
                // room is the space left once the replaced range is removed: with 110 characters
                // in the field and a 15-character paste at the cursor, room is 10 and only the
                // first 10 pasted characters are kept.
                int room = GiftShare.this.MAX_CHARACTERS - (dest.length() - (dend - dstart));
                if (end - start > room)
                	return source.subSequence(start, start + room);

                // Keep the original input
                return null;
			} 
			else 
			{
				// Strip everything
				return "";
			}
		}
	};
	
	public TextWatcher textWatcher = new TextWatcher() 
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) 
		{
			
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
			
		}
		
		@Override
		public void afterTextChanged(Editable editable) 
		{
			int num = editable.toString().length();
			// Shows characters left over the limit, e.g. 30 typed gives 90/120.
			txtCharacterCount.setText(String.format("%d/%d", MAX_CHARACTERS - num, MAX_CHARACTERS));
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.gift_share);
	    
	    facebookID = getIntent().getStringExtra("FacebookUserId");
	    VisitID = getIntent().getIntExtra("VisitID", 0);
	    
	    gift = DataManager.giftByID(VisitID);
	    
	    // Name
	    TextView name = (TextView)findViewById(R.id.txtName);
	    // Picture
	    LoaderImageView picture = (LoaderImageView)findViewById(R.id.imgFacebook);
	     
	    name.setText(getIntent().getStringExtra("FacebookName"));
	    picture.setImageDrawable(getIntent().getStringExtra("FacebookPictureURL"));

	    txtCharacterCount = (TextView)findViewById(R.id.txtCharacterCount);
	    editText = (EditText)findViewById(R.id.editText);
	    editText.setFilters(new InputFilter[] { textFilter });
	    editText.addTextChangedListener(textWatcher);
	    
	    btnSend = (Button)findViewById(R.id.btnSend);
	}

	public void onButtonCancel(View view)
	{
	    setResult(RESULT_CANCELED);
	    exitActivity();
	}
	
	/**
	 * Behaves exactly like onButtonCancel: RESULT_CANCELED, then exit.
	 */
	public void onButtonChangeRecepient(View view)
	{
	    setResult(RESULT_CANCELED);
	    exitActivity();
	}
	
	public void onButtonSend(View view)
	{
		String msg = editText.getText().toString();
		if (msg.length() == 0)
		{
			RenteVioApp.App().DisplayError(this, getResources().getString(R.string.emtpy_share_message));
		}
		else
		{
			// Disabled before the request so a second tap cannot send the share twice; callError
			// and callFail turn it back on.
			btnSend.setEnabled(false);
			
	        RenteVioApp.DisplayProgress(this);
	        WebService.shareGift(VisitID, 0, facebookID, msg, this, REQUEST_TYPE_GIFT_SHARE, true);
		}
	}

	@Override
	public void callSuccess(Object obj, Object userData) throws Exception 
	{
		RenteVioApp.RemoveProgress();
		
		try
		{
			if (userData == REQUEST_TYPE_GIFT_SHARE)
			{
				gift.SharedCount += 1;
				gift.save();
				
		    	setResult(RESULT_OK);
		    	exitActivity();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void callError(String error, Object userData) 
	{
		RenteVioApp.RemoveProgress();
		btnSend.setEnabled(true);
		
        RenteVioApp.App().DisplayError(this, error);
	}

	@Override
	public void callFail(JSONObject json, Object userData) 
	{
		// Unlike callError, a failure re-enables send and clears the progress but shows the user
		// no message.
		RenteVioApp.RemoveProgress();
		btnSend.setEnabled(true);
	}
}
