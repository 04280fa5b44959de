/*
 * Wraps a SwitchCompat toggle whose checked state lives in the inherited selected flag. That flag
 * is mirrored into the "selected" attribute and into a string cache keyed by root name, instance
 * id and component name. The constructor and createViewInstance both seed the flag from the
 * definition's "selected" value. createViewInstance then lets bound data override it through
 * resolveValue, optionally restores the cached value, and calls updateView. Clicks flip the flag,
 * cache it and dispatch a CLICK action, while render pushes the flag onto the widget and caches it
 * again.
 */
package com.quaridor.ccmd.ui;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import app.core.DataStore;
import app.core.JsonData;
import app.ui.ActionDispatcher;
import app.ui.UiUtils;

public class SwitchComponent extends UiComponent {

    /**
     * Thumb tint for the disabled and unchecked states; the checked state uses the first color of
     * backColor instead.
     */
    private int thumbColor = 0xFFD0D0D2;
    /**
     * Text read from the data store at the boundActionParam path by resolveValue and attached to
     * the widget through tagViewWithParam; stays null until such a value is found.
     */
    protected String stateText;

    public SwitchComponent(JsonData json, UiComponent parent) {
        super(json, parent);
        loadSelected();

    }

    private void fireClick(View view) {
        ActionDispatcher.dispatch(this, "CLICK", getActivity(), view);
    }

    private void applyThumbTint(SwitchCompat switchCompat) {
        int uncheckedColor = thumbColor;
        int checkedColor = backColor.getFirstColor();

        // ColorStateList uses the first state set that matches, so the disabled entry wins over
        // checked: a disabled but checked switch still shows thumbColor, and the empty set catches
        // the enabled unchecked case.
        ColorStateList thumbTint = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{uncheckedColor, checkedColor, uncheckedColor}
        );
        switchCompat.setThumbTintList(thumbTint);
    }

    private void restoreChecked(JsonData data) {
        // Restores only when "withPreviousState" is the string "true" in any case;
        // Boolean.parseBoolean gives false for a missing entry, so a switch that was never cached
        // comes back unchecked.
        if (data != null && data.has("withPreviousState") && data.getString("withPreviousState").equalsIgnoreCase("true")) {
            selected = Boolean.parseBoolean(UiComponent.getCachedString(getRoot().getName(), instanceId, getName()));
            setSelected(selected);
        }
    }

    private void loadSelected() {
        // Definition default is false when "selected" is absent; setSelected also writes the
        // attribute so both stay in step.
        selected = getDefinitionCopy().getBoolean("selected", false);
        setSelected(selected);
    }

    @Override
    public View createViewInstance(CcmdActivity activity, JsonData data) {
        setActivity(activity);

        //Read switch attributes
        loadSelected();

        //Set attributes and add onClick listener
        SwitchCompat switchCompat = new SwitchCompat(activity);
        switchCompat.setBackground(null);
        applyThumbTint(switchCompat);

        switchCompat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flag is toggled before caching so the cache holds the new state, and CLICK is
                // dispatched last so its actions see the updated "selected" attribute.
                setSelected(!isSelected());
                UiComponent.setCachedString(getRoot().getName(), instanceId, getName(), Boolean.toString(selected));
                fireClick(view);
            }
        });
        // Resolved before tagging so the tag carries the current stateText rather than a stale
        // one.
        resolveValue();
        tagViewWithParam(switchCompat, stateText);
        viewHolder = new ElementView(switchCompat, this);
        // Runs after resolveValue, so a restored cached state overrides a value taken from the
        // binding.
        restoreChecked(data);
        updateView(data);

        return viewHolder.getView();
    }

    @Override
    public void resolveValue() {
        super.resolveValue();

        if (!TextUtils.isEmpty(getBinding())) {
            String newBoundActionParam = UiUtils.resolveIndexedPath(getPath(), getBinding());
            String boundActionParamValue = DataStore.getInstance().getValue(newBoundActionParam);
            // Only a non-empty stored value replaces the flag; "TRUE" gives true, while any other
            // text such as "yes" gives false.
            if (!TextUtils.isEmpty(boundActionParamValue))
                selected = Boolean.parseBoolean(boundActionParamValue);
        }
        if (!TextUtils.isEmpty(boundActionParam)) {
            String newBoundActionParam = UiUtils.resolveIndexedPath(getPath(), boundActionParam);
            String boundActionParamValue = DataStore.getInstance().getValue(newBoundActionParam);
            if (!TextUtils.isEmpty(boundActionParamValue))
                stateText = boundActionParamValue;
        }
    }

    @Override
    protected void applyLayoutParams(View view) {
        super.applyLayoutParams(view);
        (((SwitchCompat) viewHolder.getView())).setEnabled(enabled);
    }

    @Override
    public void render() {
        SwitchCompat switchCompat = (SwitchCompat) viewHolder.getView();
        switchCompat.setBackground(null);
        switchCompat.setChecked(selected);
        tagViewWithParam(switchCompat, stateText);

        // Caching on every render lets a later restoreChecked bring back the last state shown.
        UiComponent.setCachedString(getRoot().getName(), instanceId, getName(), Boolean.toString(selected));
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        setAttribute("selected", Boolean.toString(selected));
    }
}
