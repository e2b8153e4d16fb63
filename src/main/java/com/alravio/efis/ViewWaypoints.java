/*
 * Draws a route map of WaypointManager.waypoints scaled to fit the view. onDraw() refreshes the
 * size-derived scale, then drawWaypoints() paints a white background, an arrow for each leg
 * between consecutive waypoints, a dot per waypoint, the aircraft symbol at the current position
 * once a fix has ever been seen, and a short label per waypoint. Positions are projected around
 * the centre of the bounding box with one pixels-per-degree factor on both axes. The leg ending at
 * dest_index and the waypoint at dest_index are green, the rest dark red, and the aircraft is
 * green only while has_fix is set.
 */
package com.alravio.efis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class ViewWaypoints extends View {

	Context context = null;
	
	private float centerX;
	private float centerY;
	private float scale;	// 1.0 when the smaller side of the view is 300 px
	private int viewWidth;
	private int viewHeight;
	
    public ViewWaypoints(Context context) {
		super(context);
		Log.i("ViewWaypoints", "create");
		this.context = context;		
	}

    public ViewWaypoints(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.i("ViewWaypoints", "create");
		this.context = context;
	}

    private void drawWaypoints(Canvas canvas) {
    	
    	Paint	paint = new Paint();
        Path aircraftPath = new Path();
    	
    	double vcx = viewWidth / 2, vcy = viewHeight / 2;
    	
    	// Paint background white
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, viewWidth, viewHeight, paint);

    	long wc = WaypointManager.waypoints.size();
    	double minlon = 0.0, maxlon = 0.0, minlat = 0.0, maxlat = 0.0;
    	double latWidth, lonWidth;
    	
		// s sets the trim, 1.5*s*scale = 6*scale px, cut from each end of a leg so it stops clear
		// of the 4*scale px dots.
		int s = 4;
    	
    	for (int i = 0; i < wc; i++) {
    		Waypoint wp = WaypointManager.waypoints.get(i);
    		// The box is seeded from the first waypoint or, once a fix has ever been seen, a
    		// ±0.001 degree box around the current position, which keeps the aircraft on the map;
    		// with no waypoints it stays at 0.
    		if (i == 0) {
    			if (!WaypointManager.ever_had_fix) {
    				minlon = wp.lon;
    				maxlon = wp.lon;
    				minlat = wp.lat;
    				maxlat = wp.lat;
    			} else {
    				minlon = WaypointManager.current_lon - .001;
    				maxlon = WaypointManager.current_lon + .001;
    				minlat = WaypointManager.current_lat - .001;
    				maxlat = WaypointManager.current_lat + .001;
    			}
    		}
    		if (minlon > wp.lon) {
    			minlon = wp.lon;
    		}
    		if (maxlon < wp.lon) {
    			maxlon = wp.lon;
    		}
    		if (minlat > wp.lat) {
    			minlat = wp.lat;
    		}
    		if (maxlat < wp.lat) {
    			maxlat = wp.lat;
    		}
    	}
    	// A zero span (one point, or all points on one longitude or latitude) falls back to 1.0
    	// degree, avoiding a division by zero.
    	lonWidth = (maxlon - minlon) == 0.0 ? 1.0 : (maxlon - minlon);
    	latWidth = (maxlat - minlat) == 0.0 ? 1.0 : (maxlat - minlat);
    	double centerLon = (maxlon + minlon) / 2.0;
    	double centerLat = (maxlat + minlat) / 2.0;
    	double scaleX, scaleY;
    	
    	scaleX = (viewWidth * 0.8) / lonWidth;
    	scaleY = (viewHeight * 0.8) / latWidth;
    	double mapScale;
    	// The smaller factor fits both spans into 80% of the view: a 400x300 view with spans of
    	// 0.02 and 0.01 degrees gives 16000 and 24000 px per degree, so 16000 is used.
    	mapScale = scaleX < scaleY ? scaleX : scaleY;
    	
    	for (int i = 0; i < wc - 1; i++) {
    		Waypoint fwp = WaypointManager.waypoints.get(i);
    		Waypoint twp = WaypointManager.waypoints.get(i + 1);
        	int wpColor;
        	// The leg ending at dest_index is green; the others are dark red.
        	wpColor = (i + 1) == WaypointManager.dest_index ? 0xFF008000 : 0xFF800000;
    		
    		double x1, y1, x2, y2, cx, cy;
    		
    		x1 = vcx + (fwp.lon - centerLon) * mapScale;
    		// Screen y grows downward, so the latitude offset is subtracted.
    		y1 = vcy - (fwp.lat - centerLat) * mapScale;
    		x2 = vcx + (twp.lon - centerLon) * mapScale;
    		y2 = vcy - (twp.lat - centerLat) * mapScale;
    		
    		double dx, dy, dz;
    		
    		dx = x2 - x1;
    		dy = y2 - y1;
    		dz = Math.sqrt((dx * dx) + (dy * dy));

    		// Legs shorter than 8*scale px on screen are skipped, with no line or arrowhead.
    		if (dz < (8 * scale)) {
    			continue;
    		}
    		
    		cx = (dx / dz);
    		cy = (dy / dz);
    		
			x1 += 1.5 * s * cx * scale;
			y1 += 1.5 * s * cy * scale;
			
			x2 -= 1.5 * s * cx * scale;
			y2 -= 1.5 * s * cy * scale;

			paint.setColor(wpColor);
			paint.setStrokeWidth(2 * scale);

			canvas.drawLine((float) x1, (float) y1, (float) x2, (float) y2, paint);

			// Arrowhead at the destination end of the line
			double hx, hy;

			// h lies 30*scale px back from the tip along the leg, m halfway at 15*scale, and n is
			// the unit normal; at scale 1 a leg pointing right gives n = (0, 1) and wing ends at
			// (x2-15, y2±8).
			hx = x2 - (x2 - x1) / dz * 2 * 15 * scale;
			hy = y2 - (y2 - y1) / dz * 2 * 15 * scale;

			double mx, my, nx, ny;

			mx = (hx + x2) / 2.0;
			my = (hy + y2) / 2.0;
			nx = (y2 - hy) * -1.0 / (2 * 15 * scale);
			ny = (x2 - hx) / (2 * 15 * scale);

			double lx3, ly3, rx3, ry3;

			lx3 = mx + (8 * scale) * nx;
			ly3 = my + (8 * scale) * ny;
			rx3 = mx - (8 * scale) * nx;
			ry3 = my - (8 * scale) * ny;

			canvas.drawLine((float) x2, (float) y2, (float) lx3, (float) ly3, paint);
			canvas.drawLine((float) x2, (float) y2, (float) rx3, (float) ry3, paint);
    	}
    	// Dots are drawn after the lines so they sit on top of the leg ends.
    	for (int i = 0; i < wc; i++) {
    		Waypoint wp = WaypointManager.waypoints.get(i);
        	int wpColor;
        	wpColor = (i) == WaypointManager.dest_index ? 0xFF008000 : 0xFF800000;
    		
    		double wpx, wpy;
    		
    		wpx = vcx + (wp.lon - centerLon) * mapScale;
    		wpy = vcy - (wp.lat - centerLat) * mapScale;
    		
			paint.setColor(wpColor);
			paint.setStrokeWidth(2 * scale);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle((float) wpx, (float) wpy, 4 * scale, paint);
    	}
    	if (WaypointManager.ever_had_fix) {
    		int c = WaypointManager.has_fix ? 0xFF008000 : 0xFF800000;
        	double cx, cy;
        		
    		cx = vcx + (WaypointManager.current_lon - centerLon) * mapScale;
    		cy = vcy - (WaypointManager.current_lat - centerLat) * mapScale;
        		
			paint.setColor(c);
			paint.setStrokeWidth(2 * scale);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle((float) cx, (float) cy, 4 * scale, paint);

			canvas.save();
			// Rotating by current_track degrees about the position and then translating there puts
			// the path origin on the aircraft; the nose at (0, -15*scale) points up at track 0 and
			// turns clockwise as the track grows.
			canvas.rotate((float) WaypointManager.current_track, (float) cx, (float) cy);
			canvas.translate((float) cx, (float) cy);
			aircraftPath.moveTo(0, -15 * scale);
			aircraftPath.lineTo(-(15 * scale) / 2, 15 * scale);
			aircraftPath.lineTo(0, (15 * scale) / 2);
			aircraftPath.lineTo((15 * scale) / 2, 15 * scale);
			aircraftPath.lineTo(0, -15 * scale);
			paint.setColor(c);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawPath(aircraftPath, paint);
			// Undoes the rotation and translation before the labels are drawn.
			canvas.restore();
    	}
    	
    	for (int i = 0; i < wc; i++) {
    		Waypoint wp = WaypointManager.waypoints.get(i);
		
			double wpx, wpy;
    		
    		wpx = vcx + (wp.lon - centerLon) * mapScale;
    		wpy = vcy - (wp.lat - centerLat) * mapScale;
    		
    		// The label is the first space-separated word of the name with '^' turned into spaces,
    		// in a fixed 22x11 px box right of and below the dot, not scaled.
    		Rect r = new Rect((int)(wpx + 4 + 3), (int)(wpy + 4), (int) (wpx + 4 + 3 + 22), (int) (wpy + 4 + 11));
    		// Draw text in the Rect
    		EfisCanvasUtils.drawTextInRect(canvas, paint, String.format("%s", wp.name.split(" ")[0].replace('^', ' ')), 22, r, Color.BLACK, 0, 0, 0);
    	}
    	
    }

    public void updateDimensions() {
        viewWidth = getWidth();
        viewHeight = getHeight();
        centerX = viewWidth / 2f;
        centerY = viewHeight / 2f;
        // A 600x400 view gives scale 200/150 ≈ 1.33, and every drawn size grows with it.
        scale = Math.min(centerX, centerY) / 150f;
    }
    
    @Override 
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Dimensions are recomputed on every draw, so a size change applies from the next frame.
        updateDimensions();
        drawWaypoints(canvas);				
    }
}
