/*
 * Turns MotionEvents, fed one by one to onTouchEvent, into one-finger tracking and two-finger
 * gestures, following at most two pointer ids. With one finger it is in mode 0 and only tracks the
 * position. A second finger switches to mode 1, fixes start positions for both fingers and reports
 * phase 0 to the GestureCallback. Each move then reports phase 1 with scale and rotation measured
 * against those starts. Lifting either finger reports phase 2 and hands tracking back to the
 * remaining finger in mode 0; third and later pointers are ignored.
 */
package com.torletro.huf4android;

import android.util.Log;
import android.view.MotionEvent;

public final class TouchGestureHandler
{
  protected GestureCallback callback;
  protected int maxPointers = 1;
  /**
   * 0 while one finger is tracked, 1 during a two-finger gesture; it is changed only through
   * setMode.
   */
  protected int gestureMode = 0;
  /**
   * -1 means no pointer is tracked in that slot.
   */
  protected int primaryPointerId = -1;
  protected int secondaryPointerId = -1;
  protected float currentX = 0.0F;
  protected float currentY = 0.0F;
  protected float currentX2 = 0.0F;
  protected float currentY2 = 0.0F;
  /**
   * Start positions are fixed when tracking or a gesture begins; scale, rotation and the reported
   * center are all measured from them.
   */
  protected float startX = 0.0F;
  protected float startY = 0.0F;
  protected float startX2 = 0.0F;
  protected float startY2 = 0.0F;

  public TouchGestureHandler(GestureCallback callback)
  {
    this.callback = callback;
  }

  // Angle of the line from (x1, y1) to (x2, y2), in radians within [0, 2*PI).
  private static float angle(float x1, float y1, float x2, float y2)
  {
    // acos gives 0 to PI, and flipping when y1 < y2 measures the angle counter-clockwise as seen
    // on screen, where y grows downward. Example: (0,0) to (1,1) gives acos(1/√2) = PI/4, then
    // 2*PI - PI/4 = 7*PI/4. Coincident points divide by zero and give NaN.
    double radians = Math.acos((x2 - x1) / distance(x1, y1, x2, y2));
    if (y1 - y2 < 0.0F)
      radians = 6.283185307179586D - radians;
    return (float)radians;
  }

  private static float angleDelta(float startX1, float startY1, float startX2, float startY2, float currentX1, float currentY1, float currentX2, float currentY2)
  {
    float original = angle(startX1, startY1, startX2, startY2);
    float current = angle(currentX1, currentY1, currentX2, currentY2);
    float diff = original - current;
    // The change is wrapped into -PI to PI so that crossing zero is not a full turn: original
    // 350°, current 10° gives 340°, wrapped to -20°. The degrees returned are positive when the
    // line turned clockwise on screen.
    if (diff > 3.141592653589793D)
      diff = (float)(diff - 6.283185307179586D);
    else if (diff < -3.141592653589793D)
      diff = (float)(diff + 6.283185307179586D);
    Log.d("detectGesture", "diff = " + Math.toDegrees(diff) + ", original degree:" + Math.toDegrees(original) + ", current degree:" + Math.toDegrees(current));
    return (float)Math.toDegrees(diff);
  }

  private static float computeScale(float startX1, float startY1, float startX2, float startY2, float currentX1, float currentY1, float currentX2, float currentY2)
  {
    float startDistance = distance(startX1, startY1, startX2, startY2);
    // Example: a start distance of 100 and a current one of 150 give 1.5; a start distance of 0
    // gives infinity or NaN.
    return distance(currentX1, currentY1, currentX2, currentY2) / startDistance;
  }

  private static float distance(float x1, float y1, float x2, float y2)
  {
    float dx = x1 - x2;
    float dy = y1 - y2;
    return (float)Math.sqrt(dy * dy + dx * dx);
  }

  private void resetPrimary()
  {
    this.currentX = 0.0F;
    this.startX = this.currentX;
    this.currentY = 0.0F;
    this.startY = this.currentY;
    this.primaryPointerId = -1;
  }

  private void resetSecondary()
  {
    this.currentX2 = 0.0F;
    this.startX2 = this.currentX2;
    this.currentY2 = 0.0F;
    this.startY2 = this.currentY2;
    this.secondaryPointerId = -1;
  }

  private void setMode(int mode)
  {
    this.gestureMode = mode;
    Log.d("onTouch", (mode == 0 ? "Mouse" : "Gesture") + " mode start");
  }

  /**
   * Makes the given pointer the only tracked one, in mode 0, with start and current both at its
   * point.
   */
  private void beginPrimaryTouch(float x, float y, int pointerId)
  {
    setMode(0);
    this.primaryPointerId = pointerId;
    this.currentX = x;
    this.startX = x;
    this.currentY = y;
    this.startY = y;
    resetSecondary();
  }

  public final void onTouchEvent(MotionEvent event)
  {
    // Masking drops the pointer index bits so that multi-touch actions match their cases.
    switch (event.getAction() & MotionEvent.ACTION_MASK)
    {
    case MotionEvent.ACTION_DOWN:
    {
      beginPrimaryTouch(event.getX(), event.getY(), event.getPointerId(0));
      Log.d("onTouch", "ACTION_DOWN");
      break;
    }
    case MotionEvent.ACTION_UP:
    {
      if (this.primaryPointerId == -1)
      {
        Log.w("onTouch", "ACTION_UP: Ignore the 3rd or later pointer: " + this.primaryPointerId + ", " + this.secondaryPointerId);
        break;
      }
      int pointerIndex = event.findPointerIndex(this.primaryPointerId);
      float x = event.getX(pointerIndex);
      float y = event.getY(pointerIndex);
      Log.d("onTouch", "ACTION_UP, id: " + this.primaryPointerId + " index:" + pointerIndex);
      // A lift within 1 pixel of both the start and the last stored position counts as a tap;
      // either way only a log line results and no callback is made.
      if (!((Math.abs(this.currentX - x) < 1.0F) && (Math.abs(this.currentY - y) < 1.0F) && (Math.abs(this.startX - x) < 1.0F) && (Math.abs(this.startY - y) < 1.0F)))
        Log.d("onTouch", "ACTION_UPnot tap");
      resetPrimary();
      break;
    }
    case MotionEvent.ACTION_MOVE:
    {
      if (this.primaryPointerId == -1)
      {
        Log.w("onTouch", "ACTION_MOVE: Ignore the 3rd or later pointer: " + this.primaryPointerId + ", " + this.secondaryPointerId);
        break;
      }
      // Example: starts (100,100) and (200,100), now (50,100) and (250,100), give scale 200/100 =
      // 2, rotation 0 and center (150,100), the midpoint of the starts rather than of the current
      // points.
      if (this.gestureMode == 1)
      {
        int primaryIndex = event.findPointerIndex(this.primaryPointerId);
        int secondaryIndex = event.findPointerIndex(this.secondaryPointerId);
        float x1 = event.getX(primaryIndex);
        float y1 = event.getY(primaryIndex);
        float x2 = event.getX(secondaryIndex);
        float y2 = event.getY(secondaryIndex);
        this.currentX = x1;
        this.currentY = y1;
        this.currentX2 = x2;
        this.currentY2 = y2;
        float scale = computeScale(this.startX, this.startY, this.startX2, this.startY2, this.currentX, this.currentY, this.currentX2, this.currentY2);
        float rotation = angleDelta(this.startX, this.startY, this.startX2, this.startY2, this.currentX, this.currentY, this.currentX2, this.currentY2);
        float centerX = (this.startX + this.startX2) / 2.0F;
        float centerY = (this.startY + this.startY2) / 2.0F;
        this.callback.onGesture(1, scale, rotation, centerX, centerY);
        break;
      }
      int pointerIndex = event.findPointerIndex(this.primaryPointerId);
      float x = event.getX(pointerIndex);
      float y = event.getY(pointerIndex);
      // One finger updates the stored position only after moving more than 5 pixels on an axis:
      // from (100,100), a move to (103,104) is ignored and a move to (106,100) is stored.
      if ((x > 5.0F + this.currentX) || (y > 5.0F + this.currentY) || (x < -5.0F + this.currentX) || (y < -5.0F + this.currentY))
      {
        this.currentX = x;
        this.currentY = y;
      }
      break;
    }
    case MotionEvent.ACTION_CANCEL:
      // Both slots are cleared without a phase 2 callback, so a gesture in progress gets no end
      // report.
      resetPrimary();
      resetSecondary();
      break;
    case MotionEvent.ACTION_POINTER_DOWN:
    {
      int pointerIndex = (MotionEvent.ACTION_POINTER_INDEX_MASK & event.getAction()) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
      int pointerId = event.getPointerId(pointerIndex);
      float x = event.getX(pointerIndex);
      float y = event.getY(pointerIndex);
      // With no primary pointer yet, this finger starts plain tracking instead of a gesture.
      if (this.primaryPointerId == -1)
      {
        Log.d("onTouch", "ACTION_DOWN");
        beginPrimaryTouch(x, y, pointerId);
        break;
      }
      // Once two pointers are tracked, any new id is ignored.
      if ((this.secondaryPointerId != -1) && (pointerId != this.primaryPointerId) && (pointerId != this.secondaryPointerId))
      {
        Log.w("onTouch", "ACTION_POINTER_DOWN: Ignore the 3rd or later pointer: " + pointerId + ", " + this.primaryPointerId + ", " + this.secondaryPointerId);
        break;
      }
      setMode(1);
      // Both starts are reset to the current positions, so the gesture begins at scale 1 and
      // rotation 0.
      int primaryIndex = event.findPointerIndex(this.primaryPointerId);
      this.currentX = event.getX(primaryIndex);
      this.startX = this.currentX;
      this.currentY = event.getY(primaryIndex);
      this.startY = this.currentY;
      this.secondaryPointerId = pointerId;
      this.currentX2 = x;
      this.startX2 = this.currentX2;
      this.currentY2 = y;
      this.startY2 = this.currentY2;
      Log.d("onTouch", "ACTION_POINTER_DOWN, id:" + pointerId + " index:" + pointerIndex);
      // The start report passes a center of (0,0), not the midpoint.
      this.callback.onGesture(0, 1.0F, 0.0F, 0.0F, 0.0F);
      break;
    }
    case MotionEvent.ACTION_POINTER_UP:
    {
      int pointerIndex = (MotionEvent.ACTION_POINTER_INDEX_MASK & event.getAction()) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
      int pointerId = event.getPointerId(pointerIndex);
      // The primary lifted with no second finger down, so this runs the same tap check as
      // ACTION_UP.
      if ((pointerId == this.primaryPointerId) && (this.secondaryPointerId == -1))
      {
        int primaryIndex = event.findPointerIndex(this.primaryPointerId);
        float x = event.getX(primaryIndex);
        float y = event.getY(primaryIndex);
        Log.d("onTouch", "ACTION_UP, id: " + this.primaryPointerId + " index:" + primaryIndex);
        if (!((Math.abs(this.currentX - x) < 1.0F) && (Math.abs(this.currentY - y) < 1.0F) && (Math.abs(this.startX - x) < 1.0F) && (Math.abs(this.startY - y) < 1.0F)))
          Log.d("onTouch", "ACTION_UPnot tap");
        resetPrimary();
        break;
      }
      if ((pointerId != this.primaryPointerId) && (pointerId != this.secondaryPointerId))
      {
        Log.w("onTouch", "ACTION_POINTER_UP: Ignore the 3rd or later pointer: " + pointerId + ", " + this.primaryPointerId + ", " + this.secondaryPointerId);
        break;
      }
      // End values come from the positions stored by the last move, not from the lifting event.
      float scale = computeScale(this.startX, this.startY, this.startX2, this.startY2, this.currentX, this.currentY, this.currentX2, this.currentY2);
      float rotation = angleDelta(this.startX, this.startY, this.startX2, this.startY2, this.currentX, this.currentY, this.currentX2, this.currentY2);
      float centerX = (this.startX + this.startX2) / 2.0F;
      float centerY = (this.startY + this.startY2) / 2.0F;
      this.callback.onGesture(2, scale, rotation, centerX, centerY);
      Log.d("onTouch", "ACTION_POINTER_UP, id:" + pointerId + " index:" + pointerIndex);
      // The remaining finger becomes the primary pointer.
      if (pointerId == this.primaryPointerId)
      {
        // The remaining finger's last stored position becomes both start and current, the mode
        // returns to 0 and the secondary slot is cleared.
        beginPrimaryTouch(this.currentX2, this.currentY2, this.secondaryPointerId);
        break;
      }
      beginPrimaryTouch(this.currentX, this.currentY, this.primaryPointerId);
      break;
    }
    default:
      break;
    }
  }
}
