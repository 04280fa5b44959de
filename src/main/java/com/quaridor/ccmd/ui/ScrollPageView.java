/*
 * A vertical container element that wraps its content in a ScrollView (FixedScrollView below API
 * 23) holding a PercentFrameLayout. The default view adds the element's existing children. The
 * static view instead repeats a template element value times, setting a SelectionState count for
 * each copy so the copy's path resolves to its own index. onRemoved and onCleared run on the UI
 * thread: they rebuild this element when the event concerns it and otherwise pass the event to the
 * children. No carousel view is produced.
 */
package com.quaridor.ccmd.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import android.support.percent.PercentFrameLayout;

import app.core.JsonData;
import app.core.SelectionState;
import app.ui.dynamic.FixedScrollView;

public class ScrollPageView extends ContainerElement {

	public ScrollPageView(JsonData definition, UiComponent parent) {
		super(definition, parent, LinearLayout.VERTICAL);
	}

	// Builds one child from the template element for every counted item.
	private void addChildPages(PercentFrameLayout parentLayout, JsonData args) {
		this.resetState();
		// The count key is the last path segment: a.b.items gives items, and a path without a dot
		// is used whole.
		String currentKey = getPath().substring(getPath().lastIndexOf(".") + 1);
		if (value != null) {
			// value is parsed as a count on every pass, so "3" builds copies for counts 0, 1 and
			// 2; a non-numeric value throws NumberFormatException.
			for (int i = 0; i < Integer.parseInt(value); i++) {
				SelectionState.getInstance().setCount(currentKey, i);
				String resolvedPath = SelectionState.getInstance().resolvePathUnselected(getPath());
				// Each copy is built from the template definition re-parsed from its text, giving
				// every child its own JsonData.
				UiComponent child = createComponent(new JsonData(getTemplateElement().getDefinitionCopy().toString()), this);
				child.setActivity(getActivity());
				child.setPath(resolvedPath);
				parentLayout.addView(child.createViewInstance(getActivity(), args));
			}
			// The count is removed after the loop so later path resolution no longer sees the last
			// index.
			SelectionState.getInstance().removeCount(currentKey);
		}
	}

	@Override
	public View createDefaultView(JsonData args) {
		ScrollView v;
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			v = new FixedScrollView(getActivity());
		} else {
			v = new ScrollView(getActivity());
		}
		PercentFrameLayout frameLayout = new PercentFrameLayout(getActivity(), null);
		v.addView(frameLayout);
		// Height wraps the content so it can grow past the screen and scroll; setFillViewport
		// stretches short content to fill the view.
		frameLayout.setLayoutParams(new PercentFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		v.setFillViewport(true);
		this.setupView(frameLayout);
		for (UiComponent child : getChildren()) {
			frameLayout.addView(child.createViewInstance(getActivity(), args));
		}

		return v;
	}

	@Override
	public View createStaticView(JsonData args) {
		ScrollView v;
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			v = new FixedScrollView(getActivity());
		} else {
			v = new ScrollView(getActivity());
		}

		PercentFrameLayout frameLayout = new PercentFrameLayout(getActivity(), null);
		v.addView(frameLayout);

		v.setFillViewport(true);
		this.addChildPages(frameLayout, args);

		return v;
	}

	@Override
	public View createCarouselView(JsonData args) {
		return null;
	}

	@Override
	public void onRemoved(final String name) {
		// Nothing has been drawn yet, so there is nothing to update.
		if (getViewHolder() == null) {
			return;
		}
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// viewHolder is checked again because it may be released before this runnable
					// runs.
					if (viewHolder == null) {
						return;
					}
					if (isLoadTriggered(name)) {
						JsonData args = new JsonData();
						args.putBoolean("isFirstTimePageLoad", true);
						updateView(args);
						if (getTemplateElement() != null) {
							// Child 0 of the ScrollView is the frame layout added by the create
							// methods.
							PercentFrameLayout layout = (PercentFrameLayout) ((ScrollView) viewHolder.getView())
									.getChildAt(0);
							addChildPages(layout, args);
						} else {
							for (UiComponent child : getChildren()) {
								child.onRemoved(name);
							}
						}
					} else {
						for (UiComponent child : getChildren()) {
							child.onRemoved(name);
						}
					}
				}
			});
		}
	}

	@Override
	public void onCleared(final String name) {
		if (getViewHolder() == null) {
			return;
		}
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (viewHolder == null) {
						return;
					}
					// The same rebuild as onRemoved, but triggered when this element is bound to
					// the cleared name.
					if (isBoundTo(name)) {
						JsonData args = new JsonData();
						args.putBoolean("isFirstTimePageLoad", true);
						updateView(args);
						if (getTemplateElement() != null) {
							PercentFrameLayout layout = (PercentFrameLayout) ((ScrollView) viewHolder.getView())
									.getChildAt(0);
							addChildPages(layout, args);
						} else {
							for (UiComponent child : getChildren()) {
								child.onCleared(name);
							}
						}
					} else {
						for (UiComponent child : getChildren()) {
							child.onCleared(name);
						}
					}
				}
			});
		}
	}
}
