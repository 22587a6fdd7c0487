// Small working replacement for the ViewBadger library's BadgeView: a hidden text badge that
// puts itself over a corner of its target view by wrapping the target in a FrameLayout.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

	public static final int POSITION_TOP_RIGHT = 2;

	/**
	 * Creates the badge (hidden until show()) and attaches it over the target's top-right corner.
	 */
	public BadgeView(Context context, View target) {
		super(context);

		float density = context.getResources().getDisplayMetrics().density;
		int padX = (int) (5 * density + 0.5f);
		int padY = (int) (2 * density + 0.5f);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.RED);
		setPadding(padX, padY, padX, padY);
		setVisibility(View.GONE);

		attachTo(target);
	}

	/**
	 * Moves the badge to a corner of the target; POSITION_TOP_RIGHT is the one corner offered.
	 */
	public void setBadgePosition(int position) {
		// Other values are ignored, whereas ViewBadger's BadgeView also places badges at the top
		// left, bottom left, bottom right and centre.
		if (position != POSITION_TOP_RIGHT) {
			return;
		}
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params instanceof FrameLayout.LayoutParams) {
			((FrameLayout.LayoutParams) params).gravity = Gravity.TOP | Gravity.RIGHT;
			setLayoutParams(params);
		}
	}

	/**
	 * Unlike ViewBadger's BadgeView, there is no animated show(boolean) and no toggle().
	 */
	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	/**
	 * Puts a FrameLayout in the target's place in its parent (same index and layout params),
	 * with the target filling it and the badge on top. A target without a parent view group is
	 * left as it is and the badge stays unattached.
	 */
	private void attachTo(View target) {
		if (target == null) {
			return;
		}
		ViewParent parent = target.getParent();
		if (!(parent instanceof ViewGroup)) {
			return;
		}
		ViewGroup group = (ViewGroup) parent;
		int index = group.indexOfChild(target);
		ViewGroup.LayoutParams targetParams = target.getLayoutParams();

		group.removeView(target);
		FrameLayout container = new FrameLayout(getContext());
		group.addView(container, index, targetParams);

		container.addView(target, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		container.addView(this, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.RIGHT));
	}
}
