/*
 * Shows an image that can be pinch-zoomed and dragged by driving one Matrix applied in MATRIX
 * scale mode. onMeasure fits and centers the drawable and records its fitted size. The touch
 * listener passes events to a ScaleGestureDetector and pans on drag, while ScaleListener
 * multiplies currentZoom within minZoom and maxZoom. After each pan or scale, fixTranslation reads
 * the matrix offsets back and shifts them so larger content covers the view and smaller content
 * stays inside it. touchMode carries the gesture state between them: 0 idle, 1 dragging, 2
 * scaling.
 */
package brarolio.fastsaver.instasave.repost;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class ZoomImageView
  extends AppCompatImageView
{
  Context context;
  /**
   * Fitted image size in view pixels at zoom 1, set in onMeasure; the zoomed size is this times
   * currentZoom.
   */
  protected float contentWidth;
  protected float contentHeight;
  int viewWidth;
  int viewHeight;
  int prevWidth;
  int lastHeight;
  /**
   * Scratch array for Matrix.getValues, where index 2 holds the x offset and index 5 the y offset.
   */
  float[] matrixValues;
  ScaleGestureDetector scaleDetector;
  Matrix matrix;
  
  public ZoomImageView(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
    init(paramContext);
  }
  
  private void init(Context paramContext)
  {
    super.setClickable(true);
    this.context = paramContext;
    this.scaleDetector = new ScaleGestureDetector(paramContext, new ScaleListener());
    this.matrix = new Matrix();
    this.matrixValues = new float[9];
    setImageMatrix(this.matrix);
    setScaleType(ImageView.ScaleType.MATRIX);
    setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View paramAnonymousView, MotionEvent paramAnonymousMotionEvent)
      {
        // The detector sees each event first, so a pinch sets touchMode to 2 before the switch and
        // later moves stop panning.
        ZoomImageView.this.scaleDetector.onTouchEvent(paramAnonymousMotionEvent);
        PointF localPointF = new PointF(paramAnonymousMotionEvent.getX(), paramAnonymousMotionEvent.getY());
        switch (paramAnonymousMotionEvent.getAction())
        {
        case MotionEvent.ACTION_POINTER_UP: 
          ZoomImageView.this.touchMode = 0;
          break;
        case MotionEvent.ACTION_DOWN: 
          // startTouch keeps the press point for click detection, while lastTouch advances with
          // every move.
          ZoomImageView.this.lastTouch.set(localPointF);
          ZoomImageView.this.startTouch.set(ZoomImageView.this.lastTouch);
          ZoomImageView.this.touchMode = 1;
          break;
        case MotionEvent.ACTION_UP: 
          ZoomImageView.this.touchMode = 0;
          // A release close to the press point counts as a click
          int i = (int)Math.abs(localPointF.x - ZoomImageView.this.startTouch.x);
          int j = (int)Math.abs(localPointF.y - ZoomImageView.this.startTouch.y);
          // Offsets are truncated first, so a 2.9-pixel drift still counts as a click and a
          // 3-pixel one does not.
          if ((i < 3) && (j < 3)) {
            ZoomImageView.this.performClick();
          }
          break;
        case MotionEvent.ACTION_MOVE: 
          if (ZoomImageView.this.touchMode == 1)
          {
            // Deltas are taken from the previous move event, so the image follows the finger step
            // by step.
            float f1 = localPointF.x - ZoomImageView.this.lastTouch.x;
            float f2 = localPointF.y - ZoomImageView.this.lastTouch.y;
            float f3 = ZoomImageView.this.scrollableTranslation(f1, ZoomImageView.this.viewWidth, ZoomImageView.this.contentWidth * ZoomImageView.this.currentZoom);
            float f4 = ZoomImageView.this.scrollableTranslation(f2, ZoomImageView.this.viewHeight, ZoomImageView.this.contentHeight * ZoomImageView.this.currentZoom);
            ZoomImageView.this.matrix.postTranslate(f3, f4);
            ZoomImageView.this.fixTranslation();
            ZoomImageView.this.lastTouch.set(localPointF.x, localPointF.y);
          }
          break;
        }
        ZoomImageView.this.setImageMatrix(ZoomImageView.this.matrix);
        ZoomImageView.this.invalidate();
        return true;
      }
    });
  }
  
  // Returns the offset that moves the content back inside the view bounds, or 0 if it is already inside
  float clampTranslation(float paramFloat1, float paramFloat2, float paramFloat3)
  {
    float f1;
    float f2;
    // With view 1000 and content 1500 the allowed offsets are -500..0, so 40 returns -40 and -600
    // returns 100; with content 600 they are 0..400.
    if (paramFloat3 <= paramFloat2)
    {
      f1 = paramFloat2 - paramFloat3;
      f2 = 0.0F;
    }
    else
    {
      f1 = 0.0F;
      f2 = paramFloat2 - paramFloat3;
    }
    if (paramFloat1 < f2) {
      return -paramFloat1 + f2;
    }
    if (paramFloat1 > f1) {
      return -paramFloat1 + f1;
    }
    return 0.0F;
  }
  
  void fixTranslation()
  {
    this.matrix.getValues(this.matrixValues);
    float f1 = this.matrixValues[2];
    float f2 = this.matrixValues[5];
    float f3 = clampTranslation(f1, this.viewWidth, this.contentWidth * this.currentZoom);
    float f4 = clampTranslation(f2, this.viewHeight, this.contentHeight * this.currentZoom);
    if ((f3 != 0.0F) || (f4 != 0.0F)) {
      this.matrix.postTranslate(f3, f4);
    }
  }
  
  // Dragging along an axis is only allowed when the content is larger than the view on that axis
  float scrollableTranslation(float paramFloat1, float paramFloat2, float paramFloat3)
  {
    if (paramFloat3 <= paramFloat2) {
      return 0.0F;
    }
    return paramFloat1;
  }
  
  @Override
  protected void onMeasure(int paramInt1, int paramInt2)
  {
    super.onMeasure(paramInt1, paramInt2);
    this.viewWidth = View.MeasureSpec.getSize(paramInt1);
    this.viewHeight = View.MeasureSpec.getSize(paramInt2);
    // A zero size, as in an early measure pass, would give a fit scale of 0, so such passes are
    // skipped.
    if (((this.lastHeight != this.viewWidth) || (this.lastHeight != this.viewHeight)) && (this.viewWidth != 0) && (this.viewHeight != 0))
    {
      this.lastHeight = this.viewHeight;
      this.prevWidth = this.viewWidth;
      // Refits only at zoom 1, so a relayout while zoomed keeps the zoom and just re-clamps the
      // offsets.
      if (this.currentZoom == 1.0F)
      {
        Drawable localDrawable = getDrawable();
        if ((localDrawable == null) || (localDrawable.getIntrinsicWidth() == 0) || (localDrawable.getIntrinsicHeight() == 0)) {
          return;
        }
        int i = localDrawable.getIntrinsicWidth();
        int j = localDrawable.getIntrinsicHeight();
        Log.d("bmSize", "bmWidth: " + i + " bmHeight : " + j);
        // Fit the image into the view and center it
        float f1 = Math.min((float)this.viewWidth / i, (float)this.viewHeight / j);
        this.matrix.setScale(f1, f1);
        // E.g. view 1080x1920 and image 2000x1000: scale min(0.54, 1.92) is 0.54, the image draws
        // 1080x540, and the 1380-pixel vertical gap becomes a 690 offset.
        float f2 = this.viewHeight - f1 * j;
        float f3 = this.viewWidth - f1 * i;
        f2 /= 2.0F;
        f3 /= 2.0F;
        this.matrix.postTranslate(f3, f2);
        this.contentWidth = (this.viewWidth - 2.0F * f3);
        this.contentHeight = (this.viewHeight - 2.0F * f2);
        setImageMatrix(this.matrix);
      }
      fixTranslation();
    }
  }
  
  int touchMode = 0;
  PointF lastTouch = new PointF();
  PointF startTouch = new PointF();
  /**
   * Zoom is relative to the fitted size from onMeasure, so 1 is the fit and 3 triples it.
   */
  float minZoom = 1.0F;
  float maxZoom = 3.0F;
  float currentZoom = 1.0F;
  
  public void setMaxZoom(float paramFloat)
  {
    // A currentZoom already above the new maximum is only clamped by the next scale gesture.
    this.maxZoom = paramFloat;
  }
  
  private class ScaleListener
    extends ScaleGestureDetector.SimpleOnScaleGestureListener
  {
    private ScaleListener() {}
    
    @Override
    public boolean onScaleBegin(ScaleGestureDetector paramScaleGestureDetector)
    {
      ZoomImageView.this.touchMode = 2;
      return true;
    }
    
    @Override
    public boolean onScale(ScaleGestureDetector paramScaleGestureDetector)
    {
      float f1 = paramScaleGestureDetector.getScaleFactor();
      float f2 = ZoomImageView.this.currentZoom;
      ZoomImageView.this.currentZoom *= f1;
      if (ZoomImageView.this.currentZoom > ZoomImageView.this.maxZoom)
      {
        ZoomImageView.this.currentZoom = ZoomImageView.this.maxZoom;
        // Rescales the step so the matrix lands on the limit: zoom 2.8 with factor 1.2 would reach
        // 3.36, so currentZoom becomes 3 and the matrix scales by 3/2.8, about 1.071.
        f1 = ZoomImageView.this.maxZoom / f2;
      }
      else if (ZoomImageView.this.currentZoom < ZoomImageView.this.minZoom)
      {
        ZoomImageView.this.currentZoom = ZoomImageView.this.minZoom;
        f1 = ZoomImageView.this.minZoom / f2;
      }
      // Scale around the gesture focus only when the content exceeds the view in both directions
      if ((ZoomImageView.this.contentWidth * ZoomImageView.this.currentZoom > ZoomImageView.this.viewWidth) && (ZoomImageView.this.contentHeight * ZoomImageView.this.currentZoom > ZoomImageView.this.viewHeight)) {
        ZoomImageView.this.matrix.postScale(f1, f1, paramScaleGestureDetector.getFocusX(), paramScaleGestureDetector.getFocusY());
      } else {
        // Integer division gives the center, e.g. (540, 960) for a 1080x1920 view.
        ZoomImageView.this.matrix.postScale(f1, f1, ZoomImageView.this.viewWidth / 2, ZoomImageView.this.viewHeight / 2);
      }
      ZoomImageView.this.fixTranslation();
      return true;
    }
  }
}
