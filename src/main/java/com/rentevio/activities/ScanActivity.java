package com.rentevio.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * Only runs the default Activity creation and sets no layout.
 */
public class ScanActivity extends Activity
{
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
