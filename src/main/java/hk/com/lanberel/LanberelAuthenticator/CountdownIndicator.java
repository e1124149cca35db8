/*
 * Draws a filled pie wedge whose angle follows a phase between 0 and 1, with an outline circle
 * drawn on top. The constructor picks one color, from the view's theme attributes or else a color
 * resource, and gives it to both paints. setPhase stores a checked phase, and invalidate makes the
 * framework call onDraw, which turns the phase into an arc.
 */
package hk.com.lanberel.LanberelAuthenticator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.auth.ui.ThemeAttrs;

import hk.com.lanberel.ccint.token1.R;

/**
 * Displays a pie with a portion filled based on the given phase.
 */
public class CountdownIndicator extends View {
 
  public final Paint strokePaint;
  public final Paint fillPaint;
  public double phase;
  public int defaultColor = 0xFF3060C0;
  
  public CountdownIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
    defaultColor = getResources().getColor(R.color.pin_rotate_bg);
    int textColor = defaultColor;
 
    Resources.Theme theme = context.getTheme();
    TypedArray textStyle =
        theme.obtainStyledAttributes(attrs, ThemeAttrs.singleAttrs, 0, 0);
    if (textStyle != null) {
      int indexCount = textStyle.getIndexCount();
      // If several attributes are present, the color read last wins.
      for (int i = 0; i < indexCount; ++i) {
        int attr = textStyle.getIndex(i);
        textColor = textStyle.getColor(attr, defaultColor);
      }
      textStyle.recycle();
    }
 
    strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    strokePaint.setStrokeWidth(0);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setColor(textColor);
 
    fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    fillPaint.setColor(strokePaint.getColor());
  }
 
  @Override
  public final void onDraw(Canvas canvas) {
    float fillAngleDegrees = (float) (360.0 * phase);
    // Android measures angles clockwise from 3 o'clock, so 270 is 12 o'clock and the wedge always
    // ends there; for phase 0.25 the sweep is 90 degrees starting at 180.
    float startAngle = 270 - fillAngleDegrees;
 
    // Insetting the oval by one pixel keeps the outline inside the view's bounds.
    final float strokeOffset = 1;
    @SuppressLint("DrawAllocation") RectF oval =
        new RectF(
            strokeOffset, strokeOffset, getWidth() - strokeOffset, getHeight() - strokeOffset);
 
    if (startAngle < 360) {
      canvas.drawArc(oval, startAngle, fillAngleDegrees, true, fillPaint);
    } else {
      canvas.drawOval(oval, fillPaint);
    }
 
    canvas.drawOval(oval, strokePaint);
  }
 
  public void setPhase(double phase) {
    // Rejecting values outside 0 to 1 keeps the sweep between 0 and 360 degrees.
    if (phase < 0.0 || phase > 1.0) {
      throw new IllegalArgumentException("phase: " + phase);
    }
 
    this.phase = phase;
    invalidate();
  }
}
