/*
 * Shows a gift as wrapping paper to be scratched away. The first draw with a gift and no supplied
 * bitmap paints tiled paper, a label and three text bands into an off-screen bitmap, which each
 * draw then copies out. Drags erase that bitmap with a brush stamp, and each stamp asks a looper
 * thread to vibrate for a time scaled by the paper under it. A short tap reports window
 * coordinates to the delegate, and the first ended drag fires giftRevealed once.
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
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.rentevio.RenteVioApp;
import com.rentevio.activities.GiftActivity;
import com.rentevio.models.DataManager;
import com.rentevio.models.Gift;
import com.rentevio.models.WrappingPaper;
import com.ralrimex.rentevio.R;

import java.util.Random;

public class GiftWrapView extends View {

	// Fields

	private Bitmap backBuffer;

	// Virtual properties

	private GiftActivity activity;
	/**
	 * Five brushes are loaded; touchMove both stamps and samples with the first.
	 */
	private Bitmap[] scratchBrush;
	/**
	 * DST_OUT clears the bitmap where the brush is opaque, making the paper transparent there.
	 */
	private Paint brushPaint;
	private Paint brushPaintEdge;
	private Bitmap[] flecks;
	private Paint fleckPaint;
	private boolean touching;
	private Point startTouchPoint;
	private Point lastTouchPoint;
	private boolean revealed;
	private Canvas backCanvas;
	private Delegate delegate;
	
	private Vibrator vibrator;
	private VibrateThread vibrateThread;

	// Properties

	public Gift gift;
	
	// Constructors

	public GiftWrapView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		// The view must be inflated in a GiftActivity; any other context makes this cast throw.
		this.activity = (GiftActivity) context;

		this.scratchBrush = new Bitmap[5];
		
		for (int i=0; i<5; i++) {
			int brush = getResources().getIdentifier(String.format("scratchbrush_large_white%d",i+1), "drawable",
					getContext().getPackageName());
			this.scratchBrush[i] = BitmapFactory.decodeResource(getResources(), brush);
		}

		this.brushPaint = new Paint();
		this.brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		
		this.brushPaintEdge = new Paint();
		this.brushPaintEdge.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		
		this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// The thread creates its handler only once it runs, so handler can be null just after
		// construction.
		this.vibrateThread = new VibrateThread();
		this.vibrateThread.start();
		
		this.random = new Random();
			
	}
	
	// Methods
	
	public void setDelegate(Delegate newDelegate) {
		this.delegate = newDelegate;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The vibration thread's loop ends with the view.
		if (this.vibrateThread.handler != null)
			this.vibrateThread.handler.getLooper().quit();
	}

	/**
	 * Lets a saved bitmap resume an earlier scratch; a Canvas needs it to be mutable. Null makes
	 * the next onDraw rebuild the paper.
	 */
	public void setScratchBitmap(Bitmap bitmap) {
		this.backBuffer = bitmap;
		if (this.backBuffer != null)
			this.backCanvas = new Canvas(this.backBuffer);
	}

	public Bitmap getScratchBitmap() {
		return this.backBuffer;
	}

	/**
	 * Shrinks the text size by 1 until the text fits max_lines and the rect's height, stopping at
	 * 12, then centers the rendered text vertically in rect; both rect and paint are left changed.
	 */
	protected void drawTextInRect(String text, Rect rect, TextPaint paint,
			Layout.Alignment alignment, Canvas canvas, int max_lines) {
		int width = rect.right - rect.left;
		float textSize = paint.getTextSize();
		StaticLayout layout = new StaticLayout(text, paint, width, alignment,
				1.0f, 0.0f, true);
		int height = layout.getHeight();
		while (textSize > 12
				&& (layout.getLineCount() > max_lines || height > (rect.bottom - rect.top))) {
			textSize -= 1;
			paint.setTextSize(textSize);
			layout = new StaticLayout(text, paint, width, alignment, 1.0f,
					0.0f, true);
			height = layout.getHeight();
		}

		// Target bitmap

		Bitmap textBM = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas textCanvas = new Canvas(textBM);
		layout.draw(textCanvas);

		Rect sourceRect = new Rect(0, 0, width, height);

		// Vertical centering: a rect from 100 to 214 holding 80 px of text becomes 117 to 197.
		rect.top = rect.top + (rect.bottom - rect.top) / 2 - height / 2;
		rect.bottom = rect.top + height;

		canvas.drawBitmap(textBM, sourceRect, rect, paint);
		textBM.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Built once, lazily, since the view's size is only known at draw time; createBitmap
		// throws if the width or height is still 0.
		if (this.backBuffer == null && this.gift != null) {

			this.backBuffer = Bitmap.createBitmap(this.getWidth(), this.getHeight(),
					Bitmap.Config.ARGB_8888);
			this.backCanvas = new Canvas(this.backBuffer);

			// Draw wrapping paper

			WrappingPaper wrappingPaper = DataManager
					.getWrappingPaper(this.gift.GiftWrappingPaperID);

			// Falls back to the bundled paper if the record is missing or the downloaded file
			// won't decode.
			Bitmap wpTile = null;
			if (wrappingPaper != null) {
				wpTile = BitmapFactory
						.decodeFile(RenteVioApp.App().getFilesDir() + "/"
								+ wrappingPaper.fileName());
			}
			if (wpTile == null) {
				wpTile = BitmapFactory.decodeResource(getResources(),
						R.drawable.default_wrapping_paper);
			}

			// Rounding up covers the whole view: 480 px over a 100 px tile needs 5 columns, the
			// last cut off by the canvas edge.
			int tileCols = (int) Math
					.ceil((double) this.getWidth() / wpTile.getWidth());
			int tileRows = (int) Math
					.ceil((double) this.getHeight() / wpTile.getHeight());

			Paint paint = new Paint();

			for (int ty = 0; ty < tileRows; ty++) {
				for (int tx = 0; tx < tileCols; tx++) {
					Rect sourceRect = new Rect(0, 0, wpTile.getWidth(),
							wpTile.getHeight());
					int left = tx * wpTile.getWidth();
					int top = ty * wpTile.getHeight();
					Rect targetRect = new Rect(left, top, left
							+ wpTile.getWidth(), top + wpTile.getHeight());  
					this.backCanvas.drawBitmap(wpTile, sourceRect, targetRect,
							paint);
				}
			}
			wpTile.recycle();

			// Draw gift wrap label

			Bitmap giftWrapLabel = BitmapFactory.decodeResource(getResources(),
					R.drawable.giftwraplabel);
			// The label takes 90% of the width and keeps its aspect ratio: 480 px wide gives 432,
			// and a 2:1 image then gives 216 px of height.
			int gwlWidth = (int) (this.getWidth() * 0.90d);
			int gwlHeight = (int) (gwlWidth * ((double) giftWrapLabel.getHeight() / giftWrapLabel
					.getWidth()));
			Rect sourceRect = new Rect(0, 0, giftWrapLabel.getWidth(),
					giftWrapLabel.getHeight());
			int left = this.getWidth() / 2 - gwlWidth / 2;
			int top = this.getHeight() / 2 - gwlHeight / 2;
			Rect giftWrapLabelRect = new Rect(left, top, left + gwlWidth, top
					+ gwlHeight);

			this.backCanvas.drawBitmap(giftWrapLabel, sourceRect, 
					giftWrapLabelRect, paint);
			giftWrapLabel.recycle();

			// Draw gift wrap label texts

			String name;
			String text;
			if (this.gift.SharedByName != null) {
				name = this.gift.SharedByName;
				text = this.getContext()
						.getString(R.string.shared_a_gift);
			} else {
				name = this.gift.SentFrom;
				text = this.getContext()
						.getString(R.string.sent_you_a_gift);
			}

			int width = (int) (gwlWidth * 0.90d);

			TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setColor(Color.argb(0xFF, 0x46, 0x46, 0x46));
			textPaint.setTypeface(RenteVioApp.tfGeorgiaBoldItalic);
			textPaint.setTextSize(36);

			// The label height cancels out, leaving a near-fixed 114 px band, while the top
			// offsets scale by gwlHeight/406: gwlHeight 203 puts this band 3 px below the label's
			// top.
			int height = (int) (gwlHeight * (114.0d / gwlHeight));
			left = this.getWidth() / 2 - width / 2;
			top = giftWrapLabelRect.top
					+ (int) (6 * ((double) gwlHeight / 406));
			Rect textRect = new Rect(left, top, left + width, top + height);
			drawTextInRect(name, textRect, textPaint, Layout.Alignment.ALIGN_CENTER,
					this.backCanvas, 2);

			height = (int) (gwlHeight * (64.0d / gwlHeight));
			top = giftWrapLabelRect.top
					+ (int) (138 * ((double) gwlHeight / 406));
			textRect = new Rect(left, top, left + width, top + height);
			textPaint.setTypeface(RenteVioApp.tfLeagueGothic);
			textPaint.setTextSize(60);
			drawTextInRect(text, textRect, textPaint, Layout.Alignment.ALIGN_CENTER,
					this.backCanvas, 1);

			height = (int) (gwlHeight * (76.0d / gwlHeight));
			top = giftWrapLabelRect.top
					+ (int) (261 * ((double) gwlHeight / 406));
			textRect = new Rect(left, top, left + width, top + height);
			textPaint.setTypeface(RenteVioApp.tfGeorgiaBoldItalic);
			textPaint.setTextSize(22);
			drawTextInRect(getContext().getString(R.string.tear_open),
					textRect, textPaint,
					Layout.Alignment.ALIGN_CENTER, this.backCanvas, 2);

		}

		if (this.backBuffer != null) {
			canvas.drawBitmap(this.backBuffer, 0.0f, 0.0f, new Paint());
		}

	}
	
	// Touch Methods
	
	private int edgeWidth;
	private boolean bigger;
	private final int MIN_EDGE_WIDTH = 1;
	private final int MAX_EDGE_WIDTH = 1;
	private final float EDGE_CHANGE_CHANCE = 0.2f;
	private Random random;

	/**
	 * Steps edgeWidth toward its bound on about 80% of calls and flips direction there; with both
	 * bounds at 1 it only flips.
	 */
	private void updateEdgeWidth() {
		if (Math.random() > EDGE_CHANGE_CHANCE) {
			if (this.bigger) {
				if (this.edgeWidth < MAX_EDGE_WIDTH) this.edgeWidth++;
				else this.bigger = !this.bigger;
			} else {
				if (this.edgeWidth > MIN_EDGE_WIDTH) this.edgeWidth--;
				else this.bigger = !this.bigger;
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Touches are ignored until a bitmap exists, but true is always returned so the view keeps
		// getting the gesture's later events.
		if (this.backBuffer != null) {
			switch (event.getAction()) {
				case (MotionEvent.ACTION_DOWN):
					touchStart(new Point(event.getX(), event.getY()));
					break;
				case (MotionEvent.ACTION_MOVE):
					touchMove(new Point(event.getX(), event.getY()));
					break;
				case (MotionEvent.ACTION_UP):
				case (MotionEvent.ACTION_CANCEL):
					touchEnd(new Point(event.getX(), event.getY()));
					break;
			}
		}
		
		return true;

	}

	private class Point {
		public float x;
		public float y; 

		public Point(float x0, float y0) {
			this.x = x0;
			this.y = y0;
		}

	}
	
	private void touchStart(Point newPoint) {
		
		this.touching = true;
		this.startTouchPoint = newPoint;
		this.lastTouchPoint = newPoint;
		
		this.edgeWidth = 1;
		this.bigger = true;
		
	}
	
	/**
	 * Moves under 5 px on both axes are skipped without moving lastTouchPoint, so small moves add
	 * up until one crosses the limit.
	 */
	private void touchMove(Point newPoint) {
		
		if (!this.touching) {
		
			touchStart(newPoint);
		
		} else if (!(Math.abs(newPoint.x - this.lastTouchPoint.x) < 5 && 
			Math.abs(newPoint.y - this.lastTouchPoint.y) < 5)) {

			float brushHalfWidth = this.scratchBrush[0].getWidth() / 2;
			float brushHalfHeight = this.scratchBrush[0].getHeight() / 2;
			
			// atan2 takes dx first, so sin gives the x step and cos the y step: a drag 30 px
			// straight right has angle π/2, sin 1 and cos 0.
			int distance = (int) Math.sqrt((newPoint.x - this.lastTouchPoint.x)
					* (newPoint.x - this.lastTouchPoint.x)
					+ (newPoint.y - this.lastTouchPoint.y)
					* (newPoint.y - this.lastTouchPoint.y));
			double angle = Math.atan2(newPoint.x - this.lastTouchPoint.x,
					newPoint.y - this.lastTouchPoint.y);
			double sin = Math.sin(angle);
			double cos = Math.cos(angle);
			
			// Samples in a full 5 px grid over the brush: a 100 x 80 brush gives 20 x 16 = 320.
			int pixelsMax = (this.scratchBrush[0].getWidth() / 5) * (this.scratchBrush[0].getHeight() / 5);

			// Stamps start at the last point and step by half a brush width: a 120 px drag with a
			// 100 px brush stamps at z = 0, 50 and 100.
			for (int z = 0; z <= distance || z == 0; z += brushHalfWidth) {
				// Sample every 5th pixel under the brush to estimate how much paper is left
				int count = 0;
				int x = (int) (this.lastTouchPoint.x + z * sin - brushHalfWidth);
				int y = (int) (this.lastTouchPoint.y + z * cos - brushHalfHeight);
				// The bounds sit in the loop test, so a stamp whose corner lies above or left of
				// the bitmap samples nothing.
				for (int y2 = y; y2 < y + this.scratchBrush[0].getHeight() && 
					y2 >= 0 && y2 < this.backBuffer.getHeight(); y2 += 5) {
					for (int x2 = x; x2 < x + this.scratchBrush[0].getWidth() && 
						x2 >=0 && x2 < this.backBuffer.getWidth(); x2 += 5) {
						if (Color.blue(this.backBuffer.getPixel(x2, y2)) > 0) count++;
					}
				}
				this.backCanvas.drawBitmap(this.scratchBrush[0], x, y,
						this.brushPaint);
				
				// A full brush of paper gives about 50 ms: 160 of 320 samples gives 25 ms, and an
				// already cleared area gives 0.
				int vibms = (int) (50.0 * ((float) count / pixelsMax));
				Message msg = new Message();
				msg.arg1 = vibms;
				// One request per stamp, queued to the vibration thread so the vibrate calls run
				// off the UI thread.
				this.vibrateThread.handler.sendMessage(msg);
			}
			
			invalidate();
			this.lastTouchPoint = newPoint;
		}
			
	}
	
	/**
	 * A release within 10 px of the start on both axes counts as a tap, sent to the delegate
	 * (which must be set) in window coordinates.
	 */
	private void touchEnd(Point newPoint) {
		
		if (Math.abs((int) this.startTouchPoint.x - (int) newPoint.x) < 10 && 
			Math.abs((int) this.startTouchPoint.y - (int) newPoint.y) < 10) {
			
			int[] screenLocation = new int[2];
			this.getLocationInWindow(screenLocation);
			
			this.delegate.tapped(screenLocation[0] + (int) newPoint.x, screenLocation[1] + (int) newPoint.y);
			
		} else {
			
			// giftRevealed fires at the end of the first drag, however little was scratched.
			this.touching = false;
			if (!this.revealed) {
				this.revealed = true;
				if (this.delegate != null) this.delegate.giftRevealed();
			}
			
		}
	}
	
	// Interface Delegate
	
	public interface Delegate {
		
		public void giftRevealed();
		public void tapped(int lx, int ly);
		
	}
	
	/**
	 * Runs its own Looper so vibration requests are handled in order off the UI thread; the
	 * Handler made after Looper.prepare binds to this thread's queue.
	 */
	private class VibrateThread extends Thread {
		
		public Handler handler;
		
		@Override
		public void run() {
			
			Looper.prepare();
			
			this.handler = new Handler() {
				
				@Override
				public void handleMessage(Message msg) {
					vibrator.vibrate(msg.arg1);
				}
				
			};
			
			// Processes vibration requests until the view is detached.
			Looper.loop();
			
		}
		
	}

}
