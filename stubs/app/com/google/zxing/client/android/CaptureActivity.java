// Stand-in for ZXing's CaptureActivity (the camera scanner): the code the camera would read is
// typed into a text field; "Scan" returns it as the "flipcode" extra, Back cancels.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {

	private EditText codeText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		codeText = new EditText(this);
		codeText.setSingleLine(true);
		codeText.setHint("Code");
		layout.addView(codeText, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		Button scanButton = new Button(this);
		scanButton.setText("Scan");
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				// An empty field still gives RESULT_OK with an empty code, which a camera scan
				// never returns.
				result.putExtra("flipcode", codeText.getText().toString().trim());
				setResult(RESULT_OK, result);
				finish();
			}
		});
		layout.addView(scanButton, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(layout);
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
