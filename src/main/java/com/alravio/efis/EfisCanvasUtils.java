/*
 * Static helpers that draw aligned text, labelled circles, arcs and ladders of tick marks on an
 * Android Canvas. Each one sets the colour, style and size it needs on the Paint it is given
 * before drawing, so settings from an earlier call do not carry over. computeScale should run
 * first with a representative Paint. It stores the ratio of a capital letter's height to the text
 * size, which the text helpers use to turn a text size into a glyph height for vertical placement.
 */
package com.alravio.efis;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

public class EfisCanvasUtils {
    /**
     * Stays 1.0 until computeScale runs, so until then the vertical offsets use the full text size
     * as the glyph height.
     */
    public static float scale = 1.0f;

    public static void computeScale(Paint p) {
        p.setTextSize(20);
        Rect bounds = new Rect();
        p.getTextBounds("X", 0, 1, bounds);

        // For example, if "X" measures 14 px tall at size 20, scale is 0.7, and a size-30 label is
        // treated as 21 px tall.
        scale = bounds.height()/20.0f;
    }

    // Alignment codes -1 and 1 select an edge, any other value centres the text.
    public static void drawTextAligned(Canvas canvas, Paint p, String text, int px, int py, int horizontal, int vertical, int textSize, int color) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        p.setTextSize(textSize);

        float font_height = textSize * scale;
        float text_width=p.measureText(text);

        float x;
        switch (horizontal) {
            case -1:
                x = px;
                break;
            case 1:
                x = px - text_width;
                break;
            default:
                x = px - text_width/2;
                break;
        }

        float y;
        // Vertical 1 puts the baseline at py so the text sits above it, -1 puts the baseline one
        // glyph height below py so the text hangs from it, and any other value centres the capital
        // height on py.
        switch (vertical) {
            case 1:
                y = py;
                break;
            case -1:
                y = py + font_height;
                break;
            default:
                y = py + font_height/2;
                break;
        }

        canvas.drawText(text, x, y, p);
    }

    public static void drawCircleLabel(Canvas canvas, Paint p, String title, int ts, float tx, float ty, int radius, int color, int background_color) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(background_color);
        canvas.drawCircle(tx, ty, radius, p);
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        p.setTextSize(ts);
        // Centres the title on the circle: x moves back by half the measured width and the
        // baseline drops by half the scaled glyph height.
        canvas.drawText(title, tx-p.measureText(title)/2,ty+ts*scale/2,p);
    }

    public static void drawTextInRect(Canvas canvas, Paint paint, String text, int textSize, Rect bounds, int color, int align_x, int align_y, int horizontalMargin) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(textSize);

        int top = bounds.top;

        float text_width = paint.measureText(text);
        float font_height = textSize * scale;

        float x;
        // The horizontal codes are the reverse of drawTextAligned's: here 1 means the left edge
        // plus the margin and -1 means the right edge minus the margin.
        switch (align_x) {
            case 1:
                x = bounds.left + horizontalMargin;
                break;
            case -1:
                x = bounds.right - text_width - horizontalMargin;
                break;
            default:
                x = bounds.centerX() - text_width/2;
                break;
        }
        float y;
        switch (align_y) {
            case 1:
                // horizontalMargin also serves as the vertical inset for top and bottom alignment.
                y = top + font_height + horizontalMargin;
                break;
            case -1:
                y = bounds.bottom - horizontalMargin;
                break;
            default:
                y = bounds.centerY() + font_height/2;
                break;
        }

        canvas.drawText(text,x,y,paint);
    }

    public static void drawArc(Canvas canvas, Paint p, float center_x, float center_y, float r, float start_angle, float angle, float stroke_width, int color, int alpha) {
        RectF rectf = new RectF();
        rectf.set(center_x - r, center_y - r, center_x + r, center_y + r);
        Path path = new Path();
        // Angles are in degrees, measured clockwise from the 3 o'clock direction. forceMoveTo set
        // to true starts a new contour at the arc's start, so no line is drawn to it from the
        // path's origin.
        path.arcTo(rectf, start_angle, angle, true);
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        // Set after setColor, because setColor replaces the alpha. The Paint is left in STROKE
        // style with this alpha.
        p.setAlpha(alpha);
        p.setStrokeWidth(stroke_width);
        canvas.drawPath(path, p);
    }

    public static void drawTickMarks(Canvas canvas, Paint p, float left, float right, float y0, float top_y, float stroke_width, float spacing2, int green, int red) {
        float y;
        int direction;
        // The sign of top_y picks both direction and colour: a positive value draws green lines
        // upward from y0 and a negative one draws red lines downward, filling |top_y| pixels.
        if (top_y < 0) {
            direction = -1;
        }
        else {
            direction = 1;
        }
        p.setColor(direction > 0 ? green : red);
        p.setStrokeWidth(stroke_width);
        p.setStyle(Paint.Style.STROKE);
        // The first line's centre sits spacing2 plus half a stroke from y0, and each next one is
        // spacing2+stroke_width further, leaving gaps of spacing2 between stroke edges. For
        // example, spacing2 4, stroke 2 and top_y 20 give lines at 5, 11 and 17.
        for (float iy = spacing2 + stroke_width/2; iy < Math.abs(top_y) ; iy+=spacing2+stroke_width) {
            y = y0 - direction*iy;
            canvas.drawLine(left, y, right, y, p);
        }
    }
}
