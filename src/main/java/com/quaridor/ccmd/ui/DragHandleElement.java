/*
 * Lets the user drag an image handle to resize the sibling views just before and after it inside a
 * percent-based linear layout. createViewInstance makes the component the touch listener of its
 * own view. On the first touch it finds the two neighbours, measures the space they leave free and
 * drops their percent heights. A down event stores where the finger sits relative to the before
 * view's edge, and each later move resizes the before view in pixels and gives the after view the
 * rest.
 */
package com.quaridor.ccmd.ui;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.quaridor.ccmd.ui.PercentLinearLayout.PercentLayoutParams;

import app.core.JsonData;

public class DragHandleElement extends ImageComponent implements View.OnTouchListener
{
	private static final String TAG = DragHandleElement.class.getName();

	private boolean dragging;
	private float downX;
	private float downY;
	private float touchOffset;
	private long downTime;

	private View beforeView;
	private View afterView;
	private View handleView;

	private int totalSpace;

	DragHandleElement(JsonData attributes, UiComponent parent)
	{
		super(attributes, parent);
	}

	/**
	 * Clamps the requested height to between 0 and the parent height minus the handle height, so a
	 * 1000 px parent with a 20 px handle caps it at 980. It refuses to grow the before view once
	 * the after view measures below 1 px, and a height of 0 changes nothing.
	 */
	private boolean resizeHeight(int newHeight)
	{
		newHeight = Math.max(0, newHeight);
		View parentView = (ViewGroup) handleView.getParent();
		newHeight = Math.min(newHeight, parentView.getMeasuredHeight() - handleView.getMeasuredHeight());

		LayoutParams beforeLayout = (PercentLayoutParams) beforeView.getLayoutParams();
		LayoutParams afterLayout = (PercentLayoutParams) afterView.getLayoutParams();

		// return false if the view after the handle has no room left
		if (afterView.getMeasuredHeight() < 1 && newHeight > beforeLayout.height)
		{
			return false;
		}
		if (newHeight > 0)
		{
			beforeLayout.height = newHeight;
			// With a 1000 px parent, a totalSpace of 20 and a new height of 500, the after view
			// gets 480 px.
			afterLayout.height = parentView.getMeasuredHeight() - newHeight - totalSpace;
			beforeView.setLayoutParams(beforeLayout);
		}
		return true;
	}

	private boolean resizeWidth(int newWidth)
	{
		newWidth = Math.max(0, newWidth);
		LayoutParams beforeLayout = (PercentLayoutParams) beforeView.getLayoutParams();

		// return false if the view after the handle has no room left
		if (afterView.getMeasuredWidth() < 1 && newWidth > beforeLayout.width)
		{
			return false;
		}

		if (newWidth >= 0)
		{
			beforeLayout.width = newWidth;
			beforeLayout.weight = 0f;
		}
		weightAfterView();
		beforeView.setLayoutParams(beforeLayout);

		return true;
	}

	private void weightAfterView()
	{
		LayoutParams afterLayout = (PercentLayoutParams) afterView.getLayoutParams();
		afterLayout.weight = 1f;
		afterView.setLayoutParams(afterLayout);
	}

	public int getBeforeSize()
	{
		if (getOrientation() == LinearLayout.VERTICAL)
		{
			return beforeView.getMeasuredHeight();
		}
		else
		{
			return beforeView.getMeasuredWidth();
		}
	}

	@Override
	public View createViewInstance(CcmdActivity activity, JsonData data)
	{
		handleView = super.createViewInstance(activity, data);
		handleView.setOnTouchListener(this);
		return handleView;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		if (beforeView == null)
		{
			ViewGroup parent = (ViewGroup) view.getParent();
			beforeView = parent.getChildAt(parent.indexOfChild(view) - 1);
			afterView = parent.getChildAt(parent.indexOfChild(view) + 1);
			// Parent space not taken by the two neighbours, which includes the handle itself;
			// resizeHeight subtracts it so the three views still fill the parent.
			totalSpace = parent.getMeasuredHeight() - beforeView.getMeasuredHeight() - afterView.getMeasuredHeight();
			
			// Drop the percent heights so the pixel heights take effect
			LayoutParams lp;
			lp = (LayoutParams)beforeView.getLayoutParams();
			((PercentLayoutParams)lp).getPercentLayoutInfo().heightPercent = -1;
			lp = (LayoutParams)afterView.getLayoutParams();
			((PercentLayoutParams)lp).getPercentLayoutInfo().heightPercent = -1;
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			dragging = true;
			downTime = SystemClock.elapsedRealtime();
			downX = event.getX();
			downY = event.getY();
			// The offset keeps the handle under the finger: a raw Y of 700 over a 400 px before
			// view gives 300, so a later move to a raw Y of 750 asks for 450.
			if (getOrientation() == LinearLayout.VERTICAL)
				touchOffset = event.getRawY() - getBeforeSize();
			else
				touchOffset = event.getRawX() - getBeforeSize();

			// Consuming the down event is what lets the later move events reach this listener.
			return true;
		}
		else if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			if (getOrientation() == LinearLayout.VERTICAL)
			{
				resizeHeight((int) (event.getRawY() - touchOffset));
			}
			else
			{
				resizeWidth((int) (event.getRawX() - touchOffset));
			}
		}
		return false;
	}

	public int getOrientation()
	{
		int orientation = LinearLayout.VERTICAL;
		return orientation;
	}
}
