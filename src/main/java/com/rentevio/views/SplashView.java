/*
 * Draws the splash screen straight onto the canvas. The logo is centred horizontally with its
 * middle a third of the way down. A white loading line is centred horizontally three quarters of
 * the way down. The paints are rebuilt on every draw, while the logo bitmap is decoded only once,
 * in the constructor.
 */
package com.rentevio.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.rentevio.RenteVioApp;
import com.ralrimex.rentevio.R;

public class SplashView extends View {
	
	private final String loading = "loading the AWESOME...";
	
	private Bitmap rentevioLogo;
	
	public SplashView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		rentevioLogo = BitmapFactory.decodeResource(getResources(), R.drawable.rentevio_logo);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		
		canvas.drawBitmap(rentevioLogo, getWidth()/2 - rentevioLogo.getWidth()/2, getHeight()/3 - rentevioLogo.getHeight()/2, paint);
		
		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.argb(255, 255, 255, 255));
		textPaint.setTypeface(RenteVioApp.tfTrebuchetMSBold);
		textPaint.setTextSize(26);
		float tw = textPaint.measureText(loading);
		canvas.drawText(loading, getWidth()/2 - tw/2.0f, getHeight() - getHeight()/4, textPaint);
	}

}
