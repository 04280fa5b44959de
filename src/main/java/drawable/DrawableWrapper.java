/*
 * Presents another drawable as its own and registers itself as that drawable's callback.
 * Invalidation and scheduling requests from the inner drawable are re-issued as the wrapper's own,
 * so the host of the wrapper receives them. setWrappedDrawable moves the callback link when the
 * inner drawable is swapped. The delegating methods dereference the inner drawable directly, so
 * one must be set before they run.
 */
package drawable;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Drawable that forwards its calls to a wrapped drawable.
 */
public class DrawableWrapper extends Drawable implements Drawable.Callback {

  private Drawable drawable;

  public DrawableWrapper(Drawable drawable) {
    setWrappedDrawable(drawable);
  }

  public Drawable getWrappedDrawable() {
    return drawable;
  }

  public void setWrappedDrawable(Drawable drawable) {
    // Clears the old drawable's callback first so it can no longer invalidate or schedule through
    // this wrapper, then hooks the new one; null leaves nothing wrapped.
    Drawable oldDrawable = this.drawable;
    if (oldDrawable != null) {
      oldDrawable.setCallback(null);
    }
    this.drawable = drawable;
    if (drawable != null) {
      drawable.setCallback(this);
    }
  }

  @Override
  public void draw(Canvas canvas) {
    drawable.draw(canvas);
  }

  @Override
  public void setAlpha(int alpha) {
    drawable.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    drawable.setColorFilter(cf);
  }

  @Override
  public int getOpacity() {
    return drawable.getOpacity();
  }

  @Override
  public boolean isStateful() {
    return drawable.isStateful();
  }

  @Override
  public boolean setState(int[] state) {
    return drawable.setState(state);
  }

  @Override
  public int[] getState() {
    return drawable.getState();
  }

  @Override
  public void jumpToCurrentState() {
    drawable.jumpToCurrentState();
  }

  @SuppressLint("NewApi")
  @Override
  public int getChangingConfigurations() {
    return drawable.getChangingConfigurations();
  }

  @SuppressLint("NewApi")
  @Override
  public Drawable getCurrent() {
    return drawable.getCurrent();
  }

  @SuppressLint("NewApi")
  @Override
  public int getIntrinsicHeight() {
    return drawable.getIntrinsicHeight();
  }

  @SuppressLint("NewApi")
  @Override
  protected void onBoundsChange(Rect bounds) {
    // The inner drawable gets its bounds only here, so it is resized to the wrapper's rectangle
    // whenever that changes.
    drawable.setBounds(bounds);
  }

  @SuppressLint("NewApi")
  @Override
  public int getIntrinsicWidth() {
    return drawable.getIntrinsicWidth();
  }

  @Override
  public int getMinimumHeight() {
    return drawable.getMinimumHeight();
  }

  @Override
  public int getMinimumWidth() {
    return drawable.getMinimumWidth();
  }

  @Override
  public boolean getPadding(Rect padding) {
    return drawable.getPadding(padding);
  }

  @SuppressLint("NewApi")
  @Override
  public Region getTransparentRegion() {
    return drawable.getTransparentRegion();
  }

  @SuppressLint("NewApi")
  @Override
  public void invalidateDrawable(Drawable who) {
    // The who argument is ignored: any invalidation from the inner drawable invalidates the
    // wrapper, which passes it on to its own callback.
    invalidateSelf();
  }

  @SuppressLint("NewApi")
  @Override
  public boolean isAutoMirrored() {
    // DrawableCompat chooses the call suited to the running API level for this and the other
    // compat calls below.
    return DrawableCompat.isAutoMirrored(drawable);
  }

  @Override
  protected boolean onLevelChange(int level) {
    // Returns the inner drawable's answer, so the wrapper reports a level change only when the
    // inner one did.
    return drawable.setLevel(level);
  }

  @SuppressLint("NewApi")
  @Override
  public void scheduleDrawable(Drawable who, Runnable what, long when) {
    // Relays the inner drawable's scheduled frame to the wrapper's callback; unscheduleDrawable
    // mirrors this for removal.
    scheduleSelf(what, when);
  }

  @SuppressLint("NewApi")
  @Override
  public void setAutoMirrored(boolean mirrored) {
    DrawableCompat.setAutoMirrored(drawable, mirrored);
  }

  @SuppressLint("NewApi")
  @Override
  public void setChangingConfigurations(int configs) {
    drawable.setChangingConfigurations(configs);
  }

  @SuppressLint("NewApi")
  @Override
  public void setDither(boolean dither) {
    drawable.setDither(dither);
  }

  @SuppressLint("NewApi")
  @Override
  public void setFilterBitmap(boolean filter) {
    drawable.setFilterBitmap(filter);
  }

  @SuppressLint("NewApi")
  @Override
  public void setHotspot(float x, float y) {
    DrawableCompat.setHotspot(drawable, x, y);
  }

  @SuppressLint("NewApi")
  @Override
  public void setHotspotBounds(int left, int top, int right, int bottom) {
    DrawableCompat.setHotspotBounds(drawable, left, top, right, bottom);
  }

  @SuppressLint("NewApi")
  @Override
  public void setTint(int tint) {
    DrawableCompat.setTint(drawable, tint);
  }

  @SuppressLint("NewApi")
  @Override
  public void setTintList(ColorStateList tint) {
    DrawableCompat.setTintList(drawable, tint);
  }

  @SuppressLint("NewApi")
  @Override
  public void setTintMode(PorterDuff.Mode tintMode) {
    DrawableCompat.setTintMode(drawable, tintMode);
  }

  @Override
  public boolean setVisible(boolean visible, boolean restart) {
    // The non-short-circuit | runs both calls even when the first returns true. The wrapper's own
    // flag and the inner drawable are both updated, and the result is true if either changed.
    return super.setVisible(visible, restart) | drawable.setVisible(visible, restart);
  }

  @Override
  public void unscheduleDrawable(Drawable who, Runnable what) {
    unscheduleSelf(what);
  }
}
