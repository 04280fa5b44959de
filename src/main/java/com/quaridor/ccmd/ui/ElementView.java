/*
 * Holds a component's Android view and turns touches on it into named actions: a GestureDetector
 * sorts each touch into a click or a directional swipe, and the matching event goes out through
 * ActionDispatcher. It builds the component's LOAD actions once, applies them on each render and
 * then prepares the view. As an image-loading target, it places a rounded bitmap beneath the
 * view's existing background. The activity is found lazily through the view's context chain and
 * then cached.
 */
package com.quaridor.ccmd.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import analytics.ElementAnalyticsTracker;
import app.core.JsonData;
import app.ui.ActionDispatcher;
import app.ui.ActionRegistry;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.util.ArrayList;
import java.util.List;

public class ElementView implements Target {

  /**
   * Runners for the component's LOAD actions, built once in the constructor and applied with the
   * data on each render.
   */
  private List<ActionRunner> children = new ArrayList<ActionRunner>();
  private UiComponent element;
  private GestureDetector gestureDetector;
  private CcmdActivity activity;
  private View view;
  private int cornerRadius;
  /**
   * Written by the gesture listener during onTouchEvent and read right after it; it is reset
   * before each event, so one event fires at most one group of actions.
   */
  private String gesture = "";

  public ElementView(View p_view, UiComponent p_element) {
    this.view = p_view;
    this.element = p_element;
    if (view == null)
      return;

    // This getActivity() call also caches the activity, which the dispatch methods later read
    // straight from the field.
    children  = ActionDispatcher.buildActionsByName(p_element, "LOAD", getActivity(), p_view);

    SwipeGestureListener sgl = new SwipeGestureListener();
    gestureDetector = new GestureDetector(getActivity(), sgl );

    // The touch listener goes on the scroll content for a ScrollView, on the first inner child for
    // a label, and on the view itself otherwise; toggles get none.
    if ( p_element.hasActions()) {
      if (view instanceof ScrollView) {
        ((ScrollView) view).getChildAt(0).setOnTouchListener(touchListener);
      } else if (p_element.getType().equalsIgnoreCase("LABEL")) {
        ((PercentLinearLayout) view).getChildAt(0).setOnTouchListener(touchListener);
      } else   if (!p_element.getType().equalsIgnoreCase("TOGGLE")) {
        view.setOnTouchListener(touchListener);
      }
    }
  }

  /**
   * Unwraps ContextWrapper layers until a CcmdActivity is found; it returns null for a null view
   * or when the chain ends without one.
   */
  private static CcmdActivity findActivity(View view) {
    if (view == null) {
      return null;
    }
    Context context = view.getContext();
    while (context instanceof ContextWrapper) {
      if (context instanceof CcmdActivity) {
        return (CcmdActivity) context;
      }
      context = ((ContextWrapper) context).getBaseContext();
    }
    return null;
  }

  View.OnTouchListener touchListener = new View.OnTouchListener() {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      gesture = "";
      // The detector calls the listener synchronously, so gesture already holds this event's
      // classification when the switch runs.
      boolean result = gestureDetector.onTouchEvent(event);
      switch (gesture) {
        case "Swipe":
          sendSwipe();
          break;

        // Directional swipes send the generic SWIPE event first and then the direction-specific
        // one.
        case "SwipeUp":
          sendSwipe();
          sendSwipeUp();
          break;

        case "SwipeDown":
          sendSwipe();
          sendSwipeDown();
          break;

        case "SwipeRight":
          sendSwipe();
          sendSwipeRight();
          break;

        case "SwipeLeft":
          sendSwipe();
          sendSwipeLeft();
          break;

        case "Click":
          handleClick(v);
          break;
      }
      return result;
    }

  };

  /**
   * Logs a Tap for analytics before dispatching CLICK with the touched view.
   */
  private void handleClick(View v) {

    ElementAnalyticsTracker.Companion.getInstance().trackElement("Tap",element);
    ActionDispatcher.dispatch(element, "CLICK", activity, v);
  }

  private void sendSwipe(){
    ActionDispatcher.dispatch(element, "SWIPE", activity, view);
  }

  private void sendSwipeUp(){
    ActionDispatcher.dispatch(element, "SWIPEUP", activity, view);
  }

  private void sendSwipeDown(){
    ActionDispatcher.dispatch(element, "SWIPEDOWN", activity, view);
  }

  private void sendSwipeLeft(){
    ActionDispatcher.dispatch(element, "SWIPELEFT", activity, view);
  }

  private void sendSwipeRight(){
    ActionDispatcher.dispatch(element, "SWIPERIGHT", activity, view);
  }

  /**
   * Applies layout params, view setup, the background image and the component's render, in that
   * order, to the held view.
   */
  public View prepareView() {

    element.applyLayoutParams(view);
    element.setupView(view);

    element.applyBackImage();
    element.render();

    return view;
  }

  @Override
  public void onPrepareLoad(Drawable placeHolderDrawable) {

  }

  @Override
  public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
    RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(activity.getResources(), bitmap);
    // The corner radius is applied only on API 23 and above; older devices show the bitmap square.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      dr.setCornerRadius(cornerRadius);
    }
    // With an existing background, the bitmap becomes the bottom layer and the old background is
    // drawn over it; without one, the bitmap becomes the background.
    Drawable layers[] = new Drawable[2];
    Drawable originalDrawable = view.getBackground();

    if (originalDrawable != null) {
      layers[0] = dr;
      layers[1] = originalDrawable;
      LayerDrawable layerDrawable = new LayerDrawable(layers);
      view.setBackground(layerDrawable);
    } else {
      view.setBackground(dr);
    }
  }

  @Override
  public void onBitmapFailed(Exception e, Drawable errorDrawable) {

  }

  /**
   * Drops the view reference, after which render returns null; it always returns true.
   */
  public boolean release() {
      this.view = null;
      return true;
  }

  /**
   * When no activity is cached yet, it looks one up from the view; with a null view it returns
   * null and tries again on the next call.
   */
  public CcmdActivity getActivity() {
    if (activity == null) {
      activity = findActivity(view);
    }
    return activity;
  }

  public View getView() {
   return view;
  }

  /**
   * Returns null when no view is held; otherwise it resolves the value and analytics tag, applies
   * the LOAD actions to the data, then prepares and returns the view.
   */
  public View render(JsonData data) {
    if (view == null ) {
      return null;
    }
    element.resolveValue();
    element.resolveAnalyticsTag();

    if (children.size() > 0)
      ActionDispatcher.applyAll(children, data);

    return prepareView();
  }


  /**
   * onDown returns true so the detector keeps receiving the rest of the gesture; tap and fling
   * only set gesture and return false.
   */
  private final class SwipeGestureListener implements GestureDetector.OnGestureListener
  {

    @Override
    public boolean onDown(MotionEvent e) {
      return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      gesture = "Click";
      return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      try {

        float diffY = e2.getY() - e1.getY();
        float diffX = e2.getX() - e1.getX();

        // The larger axis decides the direction, and a swipe needs more than 100 px of travel and
        // more than 100 px/s of speed on that axis; e.g. dx=-150, dy=30, vx=-400 gives SwipeLeft,
        // while dx=80 gives Click.
        if (Math.abs(diffX) > Math.abs(diffY)) {
          if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
            gesture = "Swipe";
            if (diffX > 0) {
              gesture = "SwipeRight";
            }
            else {
              gesture = "SwipeLeft";
            }
          }
          else {
            gesture = "Click";
          }
        }
        else {
          if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
            if (diffY > 0) {
              gesture = "SwipeDown";
            }
            else {
              gesture = "SwipeUp";
            }
          }
          else {
            gesture = "Click";
          }
        }
      } catch (Exception exception) {
        exception.printStackTrace();
      }

      return false;
    }
  }

  public void setCornerRadius(int cornerRadius) {
    this.cornerRadius = cornerRadius;
  }

  public void setView(View view) {
    this.view = view;
  }

  /**
   * Clears each LOAD runner's page queue and removes it from the ActionRegistry.
   */
  public void releaseChildren()
  {
    for (ActionRunner child : children)
    {
      child.clearPageQueue();
      ActionRegistry.getInstance().remove(child);
    }
  }

}
