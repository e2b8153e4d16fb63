/*
 * Draws a seek bar whose zero sits at the middle of its range: getPosition() and setPosition()
 * shift progress by half of max, and onDraw() paints a gray track, a cyan strip from the middle
 * toward the current value and slower/faster labels before the standard drawing.
 */
package com.alravio.efis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class SeekBarCenter extends SeekBar {
	private Rect r = new Rect();
	private int thickness = 5;
	private Paint p = new Paint();
	public SeekBarCenter(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
	public SeekBarCenter(Context context, AttributeSet attrs) { super(context, attrs); }
	public SeekBarCenter(Context context) { super(context); }
	/**
	 * With max 20, progress 13 reads as position 3, and setPosition(-5) sets progress 5.
	 */
	public int getPosition() { return this.getProgress() - (this.getMax()/2); }
	public void setPosition(int position) { this.setProgress(position + (this.getMax()/2)); }
	@Override protected synchronized void onDraw(Canvas c) {
		int center = this.getMax()/2;
		// A max below 2 gives center 0; returning skips all drawing, including super.onDraw(), and
		// avoids dividing by 2*center.
		if(center == 0) return;
		r.set(0, (getHeight() / 2) - (thickness/2), getWidth(), (getHeight() / 2) + (thickness/2));
		p.setColor(Color.GRAY);
		c.drawRect(r, p);
		if(this.getProgress() > center) {
			// Each step above center adds width/(2*center) px: width 400 and max 20 give 20 px per
			// step, so progress 13 fills 200 to 260.
			r.set(getWidth()/2, (getHeight() / 2) - (thickness/2), getWidth()/2 + getWidth()/(2*center)*(this.getProgress()-center), (getHeight() / 2) + (thickness/2));
			p.setColor(Color.CYAN);
			c.drawRect(r, p);
		}
		if(this.getProgress() < center) {
			r.set(getWidth()/2 - getWidth()/(2*center)*(center-this.getProgress()), (getHeight() / 2) - (thickness/2), getWidth()/2, (getHeight() / 2) + (thickness/2));
			p.setColor(Color.CYAN);
			c.drawRect(r, p);
		}
		p.setColor(Color.BLACK);
		p.setTextSize(getHeight() / 4);
		float w = p.measureText("faster");
        c.drawText("slower", 0, (getHeight() / 2) - (thickness / 2), p);
		c.drawText("faster", getWidth() - w, (getHeight() / 2) - (thickness / 2), p);
		// Called last so the standard thumb is drawn over the custom track and labels.
		super.onDraw(c);
	}
}
