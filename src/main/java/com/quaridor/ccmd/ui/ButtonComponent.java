/*
 * Builds an Android Button for a JSON-defined element, with text alignment, background and colours
 * taken from the element's definition, and runs the element's CLICK actions shortly after each
 * tap.
 */
package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import analytics.ElementAnalyticsTracker;
import app.core.JsonData;
import app.ui.ActionDispatcher;

public class ButtonComponent extends UiComponent {
    private String rippleSetting = "";
    protected int textAlignHorizontal;
    protected int textAlignVertical;
    private Button button;

    public ButtonComponent(JsonData data, UiComponent parent) {
        super(data, parent);

        applyTextAlignment(data);
    }

    private void applyTextAlignment(JsonData data) {
        // Reads from getDefinitionCopy() rather than the data argument. Each axis defaults to
        // "MID", and createViewInstance ORs the two parsed values into a single gravity.
        String alignHorizontal = getDefinitionCopy().getString("textAlignH", "MID");
        textAlignHorizontal = parseAlignH(alignHorizontal);
        String alignVertical = getDefinitionCopy().getString("textAlignV", "MID");
        textAlignVertical = parseAlignV(alignVertical);
    }

    @Override
    public View createViewInstance(CcmdActivity activity, JsonData definition) {
        setActivity(activity);
        button = new Button(activity);
        // Zeroing the minimum sizes and padding and turning off all-caps leaves the size and text
        // as the definition sets them, not as the platform button defaults would.
        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setPadding(0, 0, 0, 0);
        button.setAllCaps(false);
        button.setGravity(textAlignHorizontal | textAlignVertical);
        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        button.setBackgroundResource(typedValue.resourceId);
        viewHolder = new ElementView(button, this);
        viewHolder.getView().setOnTouchListener(null);
        viewHolder.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // Analytics tracking and the CLICK dispatch run 500 ms after the tap, posted to
                // the activity's main handler. The tapped view is passed on to the dispatched
                // actions.
                getActivity().getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ElementAnalyticsTracker.Companion.getInstance().trackElement("Tap", ButtonComponent.this);
                        ActionDispatcher.dispatch(ButtonComponent.this, "CLICK", getActivity(), view);
                    }
                }, 500);
            }
        });

        updateView(definition);
        return viewHolder.getView();
    }

    @Override
    public void render() {
        Button button = (Button)viewHolder.getView();
        button.setText(value);
    }

    @Override
    protected void readVisualStyle(JsonData data) {
        rippleSetting = data.getString("ripple", "");

        // A ripple value of "true", in any letter case, replaces backImage with "ripple_effect";
        // any other value takes backImage from the definition.
        if (!TextUtils.isEmpty(rippleSetting) && rippleSetting.equalsIgnoreCase("true")) {
            backImage = "ripple_effect";
        } else {
            backImage = data.getString("backImage");
        }

        // The background colour is read only when no image was chosen, so a ripple of "true" never
        // reads backColor.
        if (TextUtils.isEmpty(backImage)) {
            backColor = data.getColor("backColor");
        }

        // Without a foreColor key, the value already held is kept.
        if (data.has("foreColor")) {
            foreColor = data.getColor("foreColor");
        }
    }
}
