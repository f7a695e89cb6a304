/*
 * Draws a filled white right triangle in the top-left corner of the view, sized from the view's
 * width.
 */
package com.welsanor.frsiplibrary.custom.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view for triangle shape
 */
public class TriangleShapeView extends View {

  public TriangleShapeView(Context context) {
    super(context);
  }

  public TriangleShapeView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public TriangleShapeView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int width = this.getWidth();
    // Both legs use width / 3, so a 300-pixel-wide view gets a triangle with 100-pixel legs along
    // the top and left edges; the view's height is never read, and integer division drops any
    // remainder.
    int height = width / 3;

    Path path = new Path();
    path.moveTo(0, 0); // Top left
    path.lineTo(height, 0); // Top right
    path.lineTo(0, height); // Bottom left
    path.lineTo(0, 0); // Top left
    path.close();

    Paint paint = new Paint();
    paint.setColor(Color.WHITE);
    canvas.drawPath(path, paint);
  }
}
