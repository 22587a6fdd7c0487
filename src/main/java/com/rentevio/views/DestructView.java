/*
 * A view that can be inflated from layout and whose onDraw is empty, so it draws nothing of its
 * own beyond what View itself draws.
 */
package com.rentevio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class DestructView extends View {
	
	// Constructors
	
	public DestructView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}
	
	// Methods
	
	@Override
	protected void onDraw(Canvas canvas) {
		
	}

}
