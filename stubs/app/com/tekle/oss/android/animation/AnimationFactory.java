// Small working replacement for the AnimationFactory of the com.tekle.oss flip-animation library:
// builds the out and in halves of a card flip about the vertical axis.
package com.tekle.oss.android.animation;

import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

public class AnimationFactory {

	/**
	 * The sense of the turn: LEFT_RIGHT turns the card one way, RIGHT_LEFT the other.
	 */
	public enum FlipDirection {
		/**
		 * The library's FlipDirection also has methods giving each view's start and end angle and
		 * the other direction; here only the two constants exist.
		 */
		LEFT_RIGHT,
		RIGHT_LEFT
	}

	/**
	 * Returns {out, in}: the out animation turns fromView from flat to edge-on in the first half
	 * of duration, and the in animation turns toView from edge-on to flat in the second half
	 * (its start offset is duration / 2). Both halves use interpolator when it is given;
	 * otherwise the turn speeds up into the edge-on point and slows down out of it.
	 */
	public static Animation[] flipAnimation(View fromView, View toView, FlipDirection dir,
			long duration, Interpolator interpolator) {
		// fromView and toView are never read: each half takes its pivot from the size passed to
		// initialize, whereas the library's version takes it from fromView's size.
		long half = duration / 2;
		float sense = (dir == FlipDirection.LEFT_RIGHT ? 1f : -1f);

		Animation outAnimation = new FlipAnimation(0f, 90f * sense);
		outAnimation.setDuration(half);
		outAnimation.setInterpolator(interpolator != null ? interpolator : new AccelerateInterpolator());

		Animation inAnimation = new FlipAnimation(-90f * sense, 0f);
		inAnimation.setDuration(half);
		inAnimation.setStartOffset(half);
		inAnimation.setInterpolator(interpolator != null ? interpolator : new DecelerateInterpolator());

		return new Animation[] { outAnimation, inAnimation };
	}

	/**
	 * Turns a view about the vertical axis through its centre, from one angle to another
	 * (degrees; 0 is flat, 90 is edge-on), seen in perspective from three times its larger side away.
	 */
	private static class FlipAnimation extends Animation {

		private final float fromDegrees;
		private final float toDegrees;
		private float centerX;
		private float centerY;
		private float distance;

		FlipAnimation(float fromDegrees, float toDegrees) {
			this.fromDegrees = fromDegrees;
			this.toDegrees = toDegrees;
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			centerX = width / 2f;
			centerY = height / 2f;
			distance = Math.max(3f * Math.max(width, height), 1f);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			double radians = Math.toRadians(fromDegrees + (toDegrees - fromDegrees) * interpolatedTime);
			float cos = (float) Math.cos(radians);
			float sin = (float) Math.sin(radians);

			// About the centre, a point x across turns to x * cos across and x * sin deep; the
			// bottom row divides by the depth, so the side turning away shrinks.
			Matrix matrix = t.getMatrix();
			matrix.setValues(new float[] {
				cos, 0f, 0f,
				0f, 1f, 0f,
				sin / distance, 0f, 1f
			});
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}
	}
}
