package com.quaridor.ccmd.ui;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import android.support.percent.PercentLayoutHelper;

import app.core.DataStore;
import app.core.JsonData;
import app.ui.dynamic.CircleProgressView;
import app.secure.ColorValue;
import app.secure.Dimension;
import app.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a progress value in one of three forms chosen by displayType: a bar, a row of segments or
 * a filled circle.
 */
public class ProgressElement extends UiComponent
{
	protected List<JsonData> progressActions = new ArrayList<JsonData>();
	private List<UiComponent> segments = new ArrayList<UiComponent>();
	private final String typeProgressBar = "PROGRESSBAR";
	private final String typeSegmentedProgress = "SEGMENTEDPROGRESS";
	private final String typeFillProgress = "FILLPROGRESS";
	private String displayType;
	private String totalBinding;
	private String progressBinding;
	private Float total;
	private Float progress;
	private ColorValue progressBackColor;
	private ColorValue progressColor;
	private Dimension fillStyle;

	/**
	 * @param attributes
	 *        A JsonObject with the attributes of this ProgressElement
	 * @param parent
	 *        The parent component
	 */
	public ProgressElement(JsonData attributes, UiComponent parent)
	{
		super(attributes, parent);

		// Read a few extra properties
		readParams(attributes);
	}

	private void readParams(JsonData attributes)
	{
		// Defaults to the bar. The type is compared ignoring case here and upper-cased in render,
		// so any casing in the attributes works.
		displayType = attributes.getString("displayType", typeProgressBar);
		totalBinding = attributes.getString("totalBinding");
		progressBinding = attributes.getString("progressBinding");
		progressBackColor = attributes.getColorValue("backColor", "Transparent");
		progressColor = attributes.getColorValue("progressColor", "Transparent");

		String temp;
		// A missing or empty totalValue or progressValue gives 0, never null, so later arithmetic
		// can unbox safely.
		temp = attributes.getString("totalValue");
		if( !TextUtils.isEmpty( temp))
			total = Float.valueOf(temp);
		else
			total = 0.0f;

		temp = attributes.getString("progressValue");
		if( !TextUtils.isEmpty( temp))
			progress = Float.valueOf(temp);
		else
			progress = 0.0f;

		// The fill style keeps the border size of the component;
		// border and background attributes are then reset so only the circle is drawn
		if (displayType.equalsIgnoreCase(typeFillProgress))
		{
			// This must be read before updateAttributes, which resets borderSize to "0m". The
			// circle keeps the configured border size while the component itself draws no border.
			fillStyle = borderSize; // from the UiComponent

			String[] names = { "borderSize", "backColor", "backImage" };
			String[] values = { "0m", "Transparent", "" };
			updateAttributes(names, values);
		}

		// The default empty list is replaced only when the attributes hold an array. Otherwise
		// getActionList("PROGRESS") returns the empty list.
		if (attributes.isArray("progressActions"))
		{
			progressActions.clear();
			progressActions = attributes.getList("progressActions");
		}
	}

	private void addSegment(UiComponent element)
	{
		// Each segment's index equals its position in segments. render clears the list, so indexes
		// restart at 0 on every render.
		element.setCurrentIndex(segments.size());
		segments.add(element);
	}

	private Drawable createRoundedDrawable(int color)
	{
		GradientDrawable drawable = new GradientDrawable();
		// Eight radii are x/y pairs for the four corners, so every corner is rounded by 30 px.
		drawable.setCornerRadii(new float[] { 30f, 30f, 30f, 30f, 30f, 30f, 30f, 30f });
		drawable.setColor(color);
		return drawable;
	}

	/**
	 * Returns the root's first child's first child. Returns null if the view or either level is
	 * missing.
	 */
	public View getProgressView()
	{
		// Return a specific view that matches our progress view template
		if (viewHolder == null)
			return null;
		if (viewHolder.getView() == null)
			return null;
		PercentLinearLayout parent = (PercentLinearLayout) viewHolder.getView();
		if (parent.getChildAt(0) == null)
			return null;
		PercentLinearLayout child = (PercentLinearLayout) parent.getChildAt(0);
		if (child.getChildAt(0) == null)
			return null;

		return (PercentLinearLayout) child.getChildAt(0);
	}

	public Float getTotal()
	{
		return total;
	}

	@Override
	public boolean isLoadTriggered(String datapath)
	{
		boolean binding_related = super.isLoadTriggered(datapath);

		// Check for bindings that have the [selected] qualifier
		String[] parts = datapath.split("\\.");

		// Only bindings carrying "[selected]" trigger a load. The path's first segment is matched
		// as a substring of the binding.
		if (!TextUtils.isEmpty(totalBinding) && totalBinding.contains(parts[0]))
			if (totalBinding.contains("[selected]"))
				binding_related = true;

		if (!TextUtils.isEmpty(progressBinding) && progressBinding.contains(parts[0]))
			if (progressBinding.contains("[selected]"))
				binding_related = true;

		return binding_related;
	}

	@Override
	public String getProperty(String name)
	{
		String key = "";
		String value = "";

		// A name without a dot leaves key empty, so it is always looked up on this element first.
		if (name.contains("."))
			key = name.split("\\.")[0];

		if (TextUtils.isEmpty(key) || getName().equalsIgnoreCase(key))
			value = super.getProperty(name);
		else
			return "";

		// If this element has no value for the name, the first segment with a non-empty value
		// supplies it.
		if (TextUtils.isEmpty(value))
		{
			// Look the property up in the segments
			String newName = name.replaceFirst(getName() + ".", "");
			for (UiComponent component : segments)
			{
				value = component.getProperty(newName);
				if (!TextUtils.isEmpty(value))
					break;
			}
		}

		return value;
	}

	@Override
	public View createViewInstance(CcmdActivity activity, JsonData data)
	{
		setActivity(activity);

		// Create the root container
		PercentLinearLayout contentView = new PercentLinearLayout(getActivity(), null);
		tagView(contentView);

		viewHolder = new ElementView(contentView, this);

		updateView(data);
		return viewHolder.getView();
	}

	@Override
	public void resolveValue()
	{
		super.resolveValue();

		try
		{
			// Resolve the bindings against the path of this element
			if (!TextUtils.isEmpty(totalBinding))
			{
				// An empty store value keeps the previous total. An unparseable one resets it to 0
				// and logs the error.
				String deepPath = UiUtils.resolveIndexedPath(getPath(), totalBinding);
				String value = DataStore.getInstance().getValue(deepPath);
				if (!TextUtils.isEmpty(value))
					total = Float.valueOf(value);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			total = 0.0f;
		}

		try
		{
			if (!TextUtils.isEmpty(progressBinding))
			{
				String deepPath = UiUtils.resolveIndexedPath(getPath(), progressBinding);
				String value = DataStore.getInstance().getValue(deepPath);
				if (!TextUtils.isEmpty(value))
					progress = Float.valueOf(value);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			progress = 0.0f;
		}
	}

	@Override
	public void render()
	{
		// Renders into the view held by the viewHolder
		segments.clear();

		PercentLinearLayout viewContainer = (PercentLinearLayout) viewHolder.getView();

		// An unknown display type renders nothing and leaves the container as it was.
		switch (displayType.toUpperCase())
		{
		case typeFillProgress:
			createFill(viewContainer);
			break;

		case typeProgressBar:
			createBar(viewContainer);
			break;

		case typeSegmentedProgress:
			createSegmentedBar(viewContainer);
			break;

		default:
			break;
		}
	}

	@Override
	public List<JsonData> getActionList(String name)
	{

		switch (name.toUpperCase())
		{
		case "PROGRESS":
			return progressActions;

		default:
			return super.getActionList(name);
		}
	}

	/**
	 * Override to return true if the specified DataPath is bound to this
	 * ProgressElement
	 * 
	 * @param datapath
	 *        The data path to check
	 * @return true if the path is bound to this element
	 */
	@Override
	public boolean isBoundTo(String datapath)
	{
		boolean binding_related = super.isBoundTo(datapath);

		// Check the total and progress bindings
		String[] parts = datapath.split("\\.");

		// Unlike isLoadTriggered, any total or progress binding that contains the path's first
		// segment counts, with or without "[selected]".
		if (!TextUtils.isEmpty(totalBinding) && totalBinding.contains(parts[0]))
			binding_related = true;

		if (!TextUtils.isEmpty(progressBinding) && progressBinding.contains(parts[0]))
			binding_related = true;

		return binding_related;
	}

	/**
	 * Helper to return the fractional section of the bar that's filled
	 * 
	 * @return the filled fraction, 0 if the total or the progress is 0
	 */
	public float getProgressFraction()
	{
		// Handle divide by zero errors
		if (total == 0f)
			return 0f;
		// The result is not clamped. For example, 3 of 4 gives 0.75, and 6 of 4 gives 1.5.
		if (progress == 0f)
			return 0f;
		else
			return progress / total;
	}

	public Float getProgress()
	{
		return progress;
	}

	private void createBar(PercentLinearLayout parent)
	{
		// Clear the background
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(Color.TRANSPARENT);
		parent.setBackground(drawable);

		// Inner container holding the progress bar
		LinearLayout container = new PercentLinearLayout(getActivity(), null);
		container.setBackgroundColor(progressBackColor.getValue());
		container.setLayoutParams(new PercentLinearLayout.PercentLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		container.setBackground(createRoundedDrawable(progressBackColor.getColor()));

		LinearLayout element = new PercentLinearLayout(getActivity(), null);
		element.setBackgroundColor(progressColor.getValue());
		PercentLinearLayout.PercentLayoutParams params = new PercentLinearLayout.PercentLayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		PercentLayoutHelper.PercentLayoutInfo info = params.getPercentLayoutInfo();
		// widthPercent takes a 0..1 fraction, not a percent. For example, 25 of 100 fills 0.25 of
		// the container. 0 of 0 is NaN and draws an empty bar.
		Float dblPercent = getProgress() / getTotal(); // percentage based.
		// The value needs to be in the form of a equivalent to a percent but
		// between 0 and 1.
		if (!Float.isNaN(dblPercent) && !Float.isInfinite(dblPercent))
			info.widthPercent = dblPercent;
		else
			info.widthPercent = 0f;
		element.setLayoutParams(params);
		// Background based on the progress color
		element.setBackground(createRoundedDrawable(progressColor.getValue()));

		container.addView(element);

		// Clearing first stops repeated renders from stacking bars.
		parent.removeAllViews();
		parent.addView(container);
	}

	private void createFill(PercentLinearLayout parent)
	{
		parent.removeAllViews();

		Float dblPercent = getProgress() / getTotal(); // percentage based.
		View view = new CircleProgressView(getActivity(), progressBackColor.getValue(), progressColor.getValue(), borderColor.getValue(),
				dblPercent, fillStyle);
		parent.addView(view);
	}

	private void createSegmentedBar(PercentLinearLayout parent)
	{
		JsonData json = new JsonData();
		// Every segment gets this same data object.
		json.putBoolean("isFirstTimePageLoad", false);

		// Determine number of filled & unfilled segments
		Integer filled = getTotal().intValue();
		Integer progress = getProgress().intValue();
		Integer unfilled = filled - progress;

		parent.setOrientation(LinearLayout.HORIZONTAL);

		parent.removeAllViews();

		UiComponent segment;
		for (int i = 0; i < progress; i++)
		{
			segment = UiComponent.createComponent(definition.getObject("progressElement"), this);
			addSegment(segment);

			// Create the child view and add it to the parent
			View view = segment.createViewInstance(getActivity(), json);
			parent.addView(view);
		}

		for (int i = 0; i < unfilled; i++)
		{
			segment = UiComponent.createComponent(definition.getObject("defaultElement"), this);
			addSegment(segment);

			// Create the child view and add it to the parent
			View view = segment.createViewInstance(getActivity(), json);
			parent.addView(view);
		}
	}
}
