/*
 * Gives subclasses one exit path, finish plus a slide-down animation, also used for Back.
 */
package com.rentevio.activities;

import android.app.Activity;

import com.ralrimex.rentevio.R;

public class BaseActivity extends Activity 
{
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
}
