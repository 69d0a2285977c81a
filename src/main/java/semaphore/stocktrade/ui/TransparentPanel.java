package semaphore.stocktrade.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

//Linear layout drawn over a rounded panel with a border
public class TransparentPanel extends LinearLayout {

    private Paint innerPaint, borderPaint ;
    //constructor
    public TransparentPanel(Context context, AttributeSet attrs) {
       super(context, attrs);     
       init();
    }
    public TransparentPanel(Context context) {
       super(context);
       init();
    }
    //initialise the object: set strokes and colours
    private void init () {  
      innerPaint = new Paint() ;
      innerPaint.setARGB(255, 255, 255, 255) ;//inner colour of the panel
      innerPaint.setAntiAlias(true) ;

      borderPaint = new Paint() ;
      borderPaint.setARGB(255, 225, 225, 225) ;//colour of the border of the panel
      borderPaint.setAntiAlias(true) ;
      borderPaint.setStyle(Paint.Style.STROKE) ;
      borderPaint.setStrokeWidth(2) ;     
    }
    /**
     * The setters do not invalidate, so a new paint shows only on the next draw.
     */
    public void setInnerPaint(Paint innerPaint) {
      this.innerPaint = innerPaint;
    }
    public void setBorderPaint(Paint borderPaint) {
      this.borderPaint = borderPaint;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
       // The panel is painted before super.dispatchDraw so the children appear on top. The 2px
       // stroke is centred on the view edge, so half of the border falls outside the bounds.
       RectF drawRect = new RectF() ;              
       drawRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight()) ;
       canvas.drawRoundRect(drawRect, 5, 5, innerPaint) ;//draw inner colour
       canvas.drawRoundRect(drawRect, 5, 5, borderPaint) ;//draw border

       super.dispatchDraw(canvas) ;
    }
}
