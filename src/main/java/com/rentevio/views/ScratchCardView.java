/*
 * Draws a scratch-off card into an offscreen bitmap and erases it as the user drags. onDraw builds
 * the card once, centred at the size the hosting ScratcherActivity reports, then copies the bitmap
 * to the screen. Touch moves stamp an erasing brush into that bitmap and scatter flecks near the
 * card's border. They also queue vibrations, scaled to how much cover was under the brush, on a
 * background looper thread.
 */
package com.rentevio.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.rentevio.RenteVioApp;
import com.rentevio.activities.ScratcherActivity;
import com.ralrimex.rentevio.R;

import java.util.Random;

public class ScratchCardView extends View {
	
	public interface Delegate {
		void prizeRevealed();
	}
	
	/**
	 * Runs its own looper so vibration requests from touch handling are served off the UI thread.
	 * handler stays null until run has prepared the looper, and each message's arg1 is the
	 * duration in milliseconds.
	 */
	private class VibrateThread extends Thread {
		public Handler handler;
		
		public void run() {
			Looper.prepare();
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					try {
						vibrator.vibrate(msg.arg1);
					} catch (Exception e) {
						
					}
				}
			};
			Looper.loop();
		}
	}
	
	private class Point {
		public float x;
		
		public float y;
		
		public Point(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}
	
    private ScratcherActivity activity;
	
	private Bitmap backBuffer;
	private Bitmap scratchoff;
	private Bitmap scratchBrush;
	private Bitmap[] flecks;
	
	private VibrateThread vibrateThread;
	
	private Canvas backCanvas;
	
	private Paint brushPaint;
	private Paint fleckPaint;
	
	private Random random;
	private Vibrator vibrator;
	
	private Point lastTouchPoint;
	private boolean touching;
	private boolean revealed;
	
	private Delegate delegate;
	
	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * The context must be a ScratcherActivity, or the cast throws; onDraw and touchMove read the
	 * scratch-area size from it. The vibration thread starts here.
	 */
	public ScratchCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (ScratcherActivity) context;
		
		scratchoff = BitmapFactory.decodeResource(getResources(), R.drawable.scratchoff);
		scratchBrush = BitmapFactory.decodeResource(getResources(), R.drawable.scratchbrush);

		flecks = new Bitmap[4];
		flecks[0] = BitmapFactory.decodeResource(getResources(), R.drawable.fleck1);
		flecks[1] = BitmapFactory.decodeResource(getResources(), R.drawable.fleck2);
		flecks[2] = BitmapFactory.decodeResource(getResources(), R.drawable.fleck3);
		flecks[3] = BitmapFactory.decodeResource(getResources(), R.drawable.fleck4);

		brushPaint = new Paint();
		brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		
		vibrateThread = new VibrateThread();
		vibrateThread.start();
		
		random = new Random();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The vibration thread's loop ends with the view.
		if (vibrateThread.handler != null) {
			vibrateThread.handler.getLooper().quit();
		}
	}
	
	/**
	 * Lets a caller supply or restore the card bitmap. A non-null bitmap must be mutable to back a
	 * Canvas, and null makes the next onDraw rebuild a fresh card.
	 */
	public void setScratchBitmap(Bitmap b) {
		backBuffer = b;
		if (backBuffer != null) {
			backCanvas = new Canvas(backBuffer);
		}
	}
	
	public Bitmap getScratchBitmap() {
		return backBuffer;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int width = activity.getScratchAreaWidth();
		int height = activity.getScratchAreaHeight();
		
		// The card is built once per buffer, sized to the view. For a 600x400 view and a 300x200
		// scratch area, the artwork lands at 150,100 to 450,300; later draws just copy the
		// scratched buffer.
		if (backBuffer == null) {
			backBuffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			backCanvas = new Canvas(backBuffer);
			
			Rect src = new Rect(0, 0, scratchoff.getWidth(), scratchoff.getHeight());
			int l = getWidth()/2 - width/2;
			int t = getHeight()/2 - height/2;
			int r = l + width;
			int b = t + height;
			Rect dst = new Rect(l, t, r, b);
			Paint paint = new Paint();
			
			backCanvas.drawBitmap(scratchoff, src, dst, paint);
			
			paint.setColor(Color.WHITE);
			paint.setTypeface(RenteVioApp.tfGeorgiaBoldItalic);
			paint.setTextSize(26);
			paint.setAntiAlias(true);
			// Each label is centred by subtracting half its measured width; the small word sits 25
			// px above centre and the large one 50 px below.
			float tw = paint.measureText("Scratch");
			backCanvas.drawText("Scratch", getWidth()/2 - (tw/2), getHeight()/2 - 25, paint);
			
			paint.setTypeface(RenteVioApp.tfLeagueGothic);
			paint.setTextSize(80);
			tw = paint.measureText("HERE");
			backCanvas.drawText("HERE", getWidth()/2 - (tw/2), getHeight()/2 + 50, paint);
		}
		
		canvas.drawBitmap(backBuffer, 0, 0, new Paint());
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchStart(new Point(event.getX(), event.getY()));
			break;
		case MotionEvent.ACTION_MOVE:
			touchMove(new Point(event.getX(), event.getY()));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touchEnd(new Point(event.getX(), event.getY()));
			break;
		}

		return true;
	}
	
	private void touchStart(Point p) {
		touching = true;
		lastTouchPoint = p;
	}

	private void touchMove(Point p) {
		if (backBuffer == null) {
			return;
		}
		
		if (!touching) {
			touchStart(p);
		} else {
			// Moves under 5 px on both axes are dropped without updating lastTouchPoint, so slow
			// drags build up until they cross the threshold.
			if ((Math.abs(p.x - lastTouchPoint.x) < 5) && (Math.abs(p.y - lastTouchPoint.y) < 5)) {
				return;
			}
			
			float brushCenterX = scratchBrush.getWidth()/2;
			float brushCenterY = scratchBrush.getHeight()/2;
			
			int steps = (int) Math.sqrt((p.x - lastTouchPoint.x)*(p.x - lastTouchPoint.x) + (p.y - lastTouchPoint.y)*(p.y - lastTouchPoint.y));
			
			// atan2 takes dx first, so sin of the angle gives the x share of each step and cos the
			// y share.
			double angle = Math.atan2(p.x - lastTouchPoint.x, p.y - lastTouchPoint.y);
			double sin = Math.sin(angle);
			double cos = Math.cos(angle);
			
			int brushMaxPixels = (scratchBrush.getWidth()/5)*(scratchBrush.getHeight()/5);
			
			// Stamps the brush every half brush-width along the segment, and the z == 0 test makes
			// even a zero-length move stamp once. With a 40 px brush and a 50 px drag, stamps fall
			// at 0, 20 and 40.
			for (int z = 0; (z <= steps) || (z == 0); z += brushCenterX) {
				int pixelCount = 0;
				int x = (int) (lastTouchPoint.x + (z * sin) - brushCenterX);
				int y = (int) (lastTouchPoint.y + (z * cos) - brushCenterY);
				
				// sample every 5th pixel under the brush to count what is still covered
				for (int j = y; (j < y+scratchBrush.getHeight()) && (j >= 0 && j < backBuffer.getHeight()); j+=5) {
					for (int k = x; (k < x+scratchBrush.getWidth()) && (k >= 0 && k < backBuffer.getWidth()); k+=5) {
						int color = backBuffer.getPixel(k, j);
						// A sample whose blue channel is above zero counts as still covered. A row
						// or column outside the bitmap ends its loop at once, so a stamp that
						// starts off the bitmap samples nothing.
						if (Color.blue(color) > 0) {
							pixelCount++;
						}
					}
				}
				
				backCanvas.drawBitmap(scratchBrush, x, y, brushPaint);
				
				// brushMaxPixels roughly equals the number of samples: a 40x40 brush gives 64
				// samples, and 32 still covered yields 0.5.
				double coverPercent = (double) pixelCount / brushMaxPixels;
				
				int brushSpace = scratchBrush.getWidth() * 2;
				int l = backCanvas.getWidth()/2 - activity.getScratchAreaWidth()/2;
				int t = backCanvas.getHeight()/2 - activity.getScratchAreaHeight()/2;
				int r = l + activity.getScratchAreaWidth();
				int b = t + activity.getScratchAreaHeight();
				// Flecks appear only within two brush widths of the border of the card as onDraw
				// draws it, centred on the canvas.
				if ((x < l+brushSpace) || (y < t+brushSpace) || (x > r-brushSpace) || (y > b-brushSpace)) {
					// A fleck's chance is 0.2 plus the cover fraction, so above 0.8 cover one is
					// always thrown; a second independent try follows with a different angle
					// offset.
					if (random.nextDouble() < 0.2 + coverPercent) {
						double randomAngle = (Math.random() * 360) + (Math.PI/2);
						double sinRandomAngle = Math.sin(randomAngle);
						double cosRandomAngle = Math.cos(randomAngle);
						
						// A fleck lands the brush half-size plus up to 10 px away in a random
						// direction. It is drawn only if that point is still in the border band,
						// at a half to a fifth of its image size.
						int xx = (int) (x + (brushCenterX + (Math.random() * 10)) * sinRandomAngle);
						int yy = (int) (y + (brushCenterY + (Math.random() * 10)) * cosRandomAngle);
						
						if ((xx < l+brushSpace) || (yy < t+brushSpace) || (xx > r-brushSpace) || (yy > b-brushSpace)) {
							int flecknum = (int) (random.nextDouble() * 4);
							int sizemod = (int) (random.nextDouble() * 4) + 2;
							
							Rect src = new Rect(0, 0, flecks[flecknum].getWidth(), flecks[flecknum].getHeight());
							Rect dst = new Rect(xx, yy, xx + flecks[flecknum].getWidth()/sizemod, yy + flecks[flecknum].getHeight()/sizemod);
							
							backCanvas.drawBitmap(flecks[flecknum], src, dst, fleckPaint);
						}
					}
					
					if (random.nextDouble() < 0.2 + coverPercent) {
						double randomAngle = (Math.random() * 360) + ((3 * Math.PI) / 2);
						double sinRandomAngle = Math.sin(randomAngle);
						double cosRandomAngle = Math.cos(randomAngle);
						
						int xx = (int) (x + (brushCenterX + (Math.random() * 10)) * sinRandomAngle);
						int yy = (int) (y + (brushCenterY + (Math.random() * 10)) * cosRandomAngle);
						
						if ((xx < l+brushSpace) || (yy < t+brushSpace) || (xx > r-brushSpace) || (yy > b-brushSpace)) {
							int flecknum = (int) (random.nextDouble() * 4);
							int sizemod = (int) (random.nextDouble() * 4) + 2;
							
							Rect src = new Rect(0, 0, flecks[flecknum].getWidth(), flecks[flecknum].getHeight());
							Rect dst = new Rect(xx, yy, xx + flecks[flecknum].getWidth()/sizemod, yy + flecks[flecknum].getHeight()/sizemod);
							
							backCanvas.drawBitmap(flecks[flecknum], src, dst, fleckPaint);
						}
					}
				}
				
				// Vibration length scales up to 50 ms with the covered share, so 32 of 64 samples
				// gives 25 ms; one message is queued per stamp.
				int vibms = (int) (((float) pixelCount / brushMaxPixels) * 50.0);
				
				Message msg = new Message();
				msg.arg1 = vibms;
				vibrateThread.handler.sendMessage(msg);
			}

			invalidate();
			lastTouchPoint = p;
		}
	}

	private void touchEnd(Point p) {
		touching = false;
		
		// revealed latches on the first touch end, so the delegate fires once, however little was
		// scratched.
		if (!revealed) {
			revealed = true;
			if (delegate != null) {
				delegate.prizeRevealed();
			}
		}
	}

}
