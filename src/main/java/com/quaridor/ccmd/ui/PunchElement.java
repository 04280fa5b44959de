/*
 * Shows a set of punch images, up to six in one row or twelve in two rows, and sets how many are
 * shown and how many are selected from attributes or data bindings. createViewInstance builds the
 * rows from the stored attributes through buildPunches and stacks their views vertically, while
 * punchNames records each image name in display order. resolveValue reads the shown count from the
 * component binding and the selected count from selectedCountBinding. render then looks each image
 * up by its name to set its visibility and selection.
 */
package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import app.core.JsonData;
import app.core.DataStore;
import app.ui.UiUtils;
import app.ui.dynamic.HorizontalContainer;

import java.util.ArrayList;
import java.util.List;

public class PunchElement extends UiComponent{
	
	/**
	 * Row containers made by buildPunches, one or two, in top-to-bottom order.
	 */
	List<UiComponent> children;
	/**
	 * Number of punches shown; render hides any punch at or past this index.
	 */
	private int replicatingChildCount = 1;
	private int selectedChildCount = 0;
	/**
	 * Image names in the order render walks them, so list position i is punch number i + 1.
	 */
	private ArrayList<String> punchNames = new ArrayList<String>();
	protected String imageSource;
	protected String valueName;
	protected String selectedValueName;
	private String selectedCountBinding;
	 /**
	  * Attributes kept so buildPunches can run when the view is created.
	  */
	 JsonData spec;
	
	public PunchElement(JsonData attributes, UiComponent parent) {
		super(attributes, parent);
		spec = attributes;
		
		if (attributes.has("selectedCountBinding")){
			selectedCountBinding = attributes.getString("selectedCountBinding");
		}
	}

	// Adds the punch index to the image file name
	private String punchFileName( int index, String file)
	{
		// Only these four extensions are recognised: index 3 with "stamp.png" gives "stamp_3.png",
		// and with "stamp" it gives "stamp_3".
		String regex = ".png";
		if (!file.endsWith(regex) )
		{
			if (file.endsWith(".jpg"))
				regex = ".jpg";
			else if (file.endsWith(".jpeg"))
				regex = ".jpeg";
			else if (file.endsWith(".gif"))
				regex = ".gif";
			else
				regex = "";
		}
		
		// String.replace matches literal text, not a regular expression, and replaces every
		// occurrence of the extension text.
		if (TextUtils.isEmpty(regex))
			return file + "_" + index;
		else
			return file.replace( regex, "_" + index + regex);
	}
	
	private void buildPunches(JsonData obj)
	{
		// These reads overwrite any counts set earlier by resolveValue. The count read here is the
		// only thing that chooses between the one-row and two-row layouts, and it is 12 when the
		// attribute is absent.
		replicatingChildCount = obj.getInt("replicatingChildCount", 12);
		selectedChildCount = obj.getInt("selectedChildCount", 0);
		children = new ArrayList<UiComponent>();
		punchNames.clear();
		// holds the location the image files are loaded from
		imageSource = obj.getString("imageSource");
		// Each punch's file name is derived from the value given in the attributes.
		valueName = obj.getString("value");
		selectedValueName = obj.getString("selectedValue");
		
		// Branch here, one version for the one row version, one for the two rows version
		if(replicatingChildCount <= 6)
		{
			// Six images, Punch11 to Punch16, each 15% wide with a 2% right margin, in a row with
			// sizeV 45%.
			JsonData jsonObjForInflater = new JsonData("{\"type\":\"ContainerHorizontal\",\"name\":\"PunchesHorizontalContainer11\",\"sizeV\":\"45%\",\"marginT\":\"25.5%\",\"children\":[{\"type\":\"Image\",\"name\":\"Punch11\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch12\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch13\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch14\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch15\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch16\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"}]}");
			for(int i=0; i < jsonObjForInflater.getChildren().size(); i++)
			{
	    		JsonData childObj1 = (JsonData) jsonObjForInflater.getChildren().get(i);
				// Image i gets file suffix i + 1, so this row uses suffixes 1 to 6 for both the
				// normal and the selected images.
				childObj1.putString("value", punchFileName(i + 1, valueName));
				childObj1.putString("selectedValue", punchFileName(i + 1, selectedValueName));
	    		childObj1.putString("imageSource", imageSource); 
	    		//punchNames keeps names for hiding and showing the punches later on.
	    		punchNames.add(childObj1.getString("name"));
	        }
			HorizontalContainer elementView = (HorizontalContainer)UiComponent.createComponent(jsonObjForInflater, this);
			children.add(elementView);
		}
		else
		{
			// Both rows have the same 45% height with 2.5% top and bottom margins; the first holds
			// Punch21 to Punch26.
			JsonData jsonObjForInflater1 = new JsonData("{\"type\":\"ContainerHorizontal\",\"name\":\"PunchesHorizontalContainer21\",\"sizeV\":\"45%\",\"marginT\":\"2.5%\",\"marginB\":\"2.5%\",\"children\":[{\"type\":\"Image\",\"name\":\"Punch21\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch22\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch23\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch24\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch25\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch26\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"}]}");
			for(int i=0; i < jsonObjForInflater1.getChildren().size(); i++)
			{
	    		JsonData childObj1 = (JsonData) jsonObjForInflater1.getChildren().get(i);
				childObj1.putString("value", punchFileName(i + 1, valueName));
				childObj1.putString("selectedValue", punchFileName(i + 1, selectedValueName));
				childObj1.putString("imageSource", imageSource); 
	    		punchNames.add(childObj1.getString("name"));
	        }
			JsonData jsonObjForInflater2 = new JsonData("{\"type\":\"ContainerHorizontal\",\"name\":\"PunchesHorizontalContainer22\",\"sizeV\":\"45%\",\"marginT\":\"2.5%\",\"marginB\":\"2.5%\",\"children\":[{\"type\":\"Image\",\"name\":\"Punch31\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch32\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch33\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch34\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch35\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch36\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"}]}");
			for(int i=0; i < jsonObjForInflater2.getChildren().size(); i++)
			{
	    		JsonData childObj2 = (JsonData) jsonObjForInflater2.getChildren().get(i);
				// The second row continues the numbering, so its files use suffixes 7 to 12 while
				// its names are Punch31 to Punch36.
				childObj2.putString("value", punchFileName(i + 1 + 6, valueName));
				childObj2.putString("selectedValue", punchFileName(i + 1 + 6, selectedValueName));
				childObj2.putString("imageSource", imageSource);
	    		punchNames.add(childObj2.getString("name"));
	        }
			HorizontalContainer parent1= (HorizontalContainer)UiComponent.createComponent(jsonObjForInflater1, this);
			HorizontalContainer parent2 = (HorizontalContainer)UiComponent.createComponent(jsonObjForInflater2, this);
			children.add(parent1);
			children.add(parent2);
		}
	}
	

	// Builds the punches and maps each punch to its own numbered image file
	@Override
	public View createViewInstance(CcmdActivity activity, JsonData data) {
		
		// buildPunches must run first because the loop below needs children, and render later
		// needs punchNames filled.
		buildPunches( spec);
		
		setActivity(activity);
		LinearLayout contentView = new PercentLinearLayout(activity, null);
		viewHolder = new ElementView(contentView, this);

		// Vertical, so the second row sits under the first.
		contentView.setOrientation(LinearLayout.VERTICAL);

		// Create the views for the container
		for (UiComponent component: children)
		{
			View view = component.createViewInstance(activity, data);
			contentView.addView(view);
		}
		updateView(data);
		return viewHolder.getView();
	}

	@Override
	public void resolveValue()
	{
		super.resolveValue();

		if (!TextUtils.isEmpty(getBinding()))
		{
			String deepPath = UiUtils.resolveIndexedPath(getPath(), getBinding());
			String value = DataStore.getInstance().getValue(deepPath);
			// The value is parsed as a double and truncated, so "4.0" gives 4 and "2.7" gives 2; a
			// non-numeric value throws out of this method.
			if (!TextUtils.isEmpty(value))
				replicatingChildCount = (int) Double.parseDouble(value);
		}

		if (!TextUtils.isEmpty(selectedCountBinding))
		{
			String deepPath = UiUtils.resolveIndexedPath(getPath(), selectedCountBinding);
			String value = DataStore.getInstance().getValue(deepPath);
			if (!TextUtils.isEmpty(value))
				selectedChildCount = (int) Double.parseDouble(value);
		}
	}

	@Override
	public void render()
	{
		// The viewHolder exists by now!
		LinearLayout viewContainer = (PercentLinearLayout) viewHolder.getView();
		ImageElementView _punch;
		for (int i = 0; i < punchNames.size(); i++)
		{
			// Views are looked up by a tag equal to the punch name.
			_punch = (ImageElementView) viewContainer.findViewWithTag(punchNames.get(i));

			// A name with no matching view is skipped. For the rest, INVISIBLE keeps a hidden
			// punch's space, so with a count of 8 in two rows, indices 8 to 11 stay laid out but
			// unseen.
			if (_punch != null)
			{
				// Hide unused punches
				if (i > replicatingChildCount - 1)
					_punch.setVisibility(View.INVISIBLE);
				else
					_punch.setVisibility(View.VISIBLE);

				// The first selectedChildCount punches are selected, so 3 selects indices 0 to 2,
				// and this can include punches hidden by the count.
				if (i + 1 <= selectedChildCount)
				{
					_punch.dispatchSetSelected(true);
				}
				else
				{
					_punch.dispatchSetSelected(false);
				}
			}
		}
	}

}
