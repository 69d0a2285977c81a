/*
 * Frames its bounds, switching the caller's paint to a 3-pixel stroke.
 */
package semaphore.stocklib;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;

/** A shape that strokes the outline of its bounds. */
public class BorderShape extends Shape {
	private static final float STROKE = 3f;

	@Override
	public void draw(Canvas canvas, Paint paint) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(STROKE);
		// The rectangle is inset by half the stroke, so a 100-wide shape draws from 1.5 to 98.5
		// and the stroke covers 0 to 100.
		float h = STROKE / 2;
		canvas.drawRect(h, h, getWidth() - h, getHeight() - h, paint);
	}
}
