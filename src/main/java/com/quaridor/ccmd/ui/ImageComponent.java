/*
 * Binds an image element to the shared data store and draws it as an ImageElementView inside an
 * ElementView holder. The constructor reads the element's attributes once (source, scale and
 * binding paths), resolveValue refreshes the image value, selected image, selection flag and tag
 * name from the store, and render pushes that state into the view. createViewInstance must run
 * before render does any work, because render only acts once the view holder exists. onCleared
 * drops the selection when a cleared store path is one this element is bound to.
 */
package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import app.core.DataStore;
import app.core.JsonData;
import app.ui.UiUtils;
import app.ui.MessageLog;

public class ImageComponent extends UiComponent {

    /**
     * Only stored and exposed through isRequired; nothing in this class checks it.
     */
    protected boolean required;

    /**
     * Store paths, relative to this element's path, for the selected image value and the boolean
     * selection flag.
     */
    protected String selectedBinding;
    protected String isSelectedBinding;

    protected String selectedImageValue;
    protected String imageSource;
    protected ImageView.ScaleType scaleType;
    protected String selectedImageName;
    private JsonData attributes;

    ImageComponent(JsonData attributes, UiComponent parent) {
        super(attributes, parent);

        this.attributes = attributes;

        readAttributes(attributes);
    }

    /**
     * Applies the scale type only when one is given, then tags the view with the selected name and
     * sets its selection both on the view and through dispatchSetSelected.
     */
    private ImageElementView applyImageState(ImageElementView imageView, CcmdActivity ctx, String selectedName, boolean selected, ImageView.ScaleType newDimension) {
        if (newDimension != null) {
            imageView.setScaleType(newDimension);
        }

        tagViewWithParam(imageView, selectedName);
        imageView.setSelected(selected);
        imageView.dispatchSetSelected(selected);

        return imageView;
    }

    private ImageView.ScaleType resolveScaleType(final JsonData imageAttrs) {
        // Case-insensitive, so "fit" and "Fit" both give CENTER_CROP.
        String scaleTrans = imageAttrs.getString("scale").toUpperCase();

        switch (scaleTrans) {
            case "FIT":
                return ImageView.ScaleType.CENTER_CROP;
            case "GAP":
                return ImageView.ScaleType.CENTER_INSIDE;
            case "FILL":
                return ImageView.ScaleType.FIT_XY;
        }

        // Any other value, and "FILL", falls back to FIT_XY.
        return ImageView.ScaleType.FIT_XY;
    }

    private void readAttributes(final JsonData properties) {
        // Defaults to "CDN" when the attribute is absent.
        imageSource = properties.getString("imageSource", "CDN");
        selectedBinding = properties.getString("selectedBinding");
        isSelectedBinding = properties.getString("isSelectedBinding");
        selectedImageValue = properties.getString("selectedValue");
        required = properties.getBoolean("required");
        this.scaleType = resolveScaleType(properties);

        // Accepts CDN, local and url in any case, or any value containing BARCODE once upper-cased
        // (for example "qrBarcode"); anything else is logged and replaced by "CDN".
        if (!(imageSource.equalsIgnoreCase("CDN")
                || imageSource.toUpperCase().contains("BARCODE")
                || imageSource.equalsIgnoreCase("local")
                || imageSource.equalsIgnoreCase("url"))) {
            MessageLog.log("Invalid image source : " + imageSource);
            imageSource = "CDN";
        }
    }

    @Override
    public void resolveValue() {
        super.resolveValue();

        // Each binding is resolved against this element's indexed path, and an empty store value
        // leaves the current field as it was.
        if ( ! TextUtils.isEmpty(getBinding()) ) {
            String path = UiUtils.resolveIndexedPath(getPath(), getBinding());
            String val = DataStore.getInstance().getValue(path);
            if (!TextUtils.isEmpty(val)) {
                value = val;
            }
        }

        if ( ! TextUtils.isEmpty(selectedBinding) ) {

            String path = UiUtils.resolveIndexedPath(getPath(), selectedBinding);
            String val = DataStore.getInstance().getValue(path);
            if (!TextUtils.isEmpty(val)) {
                selectedImageValue = val;
            }
        }

        if ( ! TextUtils.isEmpty(isSelectedBinding) ) {

            String path = UiUtils.resolveIndexedPath(getPath(), isSelectedBinding);
            String val = DataStore.getInstance().getValue(path);
            boolean selectionState = false;
            if (!TextUtils.isEmpty(val)) {
                selectionState = Boolean.parseBoolean(val);
            }

            // an existing selection is kept
            selected = selected || selectionState;
        }

        // The action parameter's store value becomes the tag applied to the view in
        // applyImageState.
        if ( ! TextUtils.isEmpty(boundActionParam) ) {
            String path = UiUtils.resolveIndexedPath(getPath(), boundActionParam);
            String val = DataStore.getInstance().getValue(path);
            if (!TextUtils.isEmpty(val)) {
                selectedImageName = val;
            }
        }
    }

    @Override public void onCleared(String modifiedPath) {

        // Nothing to update before a view has been created.
        if ( getViewHolder() == null)
            return;

        if (isBoundTo(modifiedPath)) {
            // The selection is cleared before delegating, so the parent works with the deselected
            // state.
            selected = false;
        }

        super.onCleared(modifiedPath);
    }

    @Override public void render() {

        if (viewHolder != null) {

            ImageElementView imageView = (ImageElementView) viewHolder.getView();
            // Pushes the resolved values into the view and then reapplies scale, tag and
            // selection, storing the returned view back into the holder.
            imageView.setImageValue(value);
            imageView.setSelectedImageValue(selectedImageValue);
            imageView.setImageSource(imageSource);
            viewHolder.setView( applyImageState( imageView, getActivity(), selectedImageName, selected, scaleType ));
        }
    }

    public boolean isRequired() {
        return required;
    }

    @Override
    public View createViewInstance( CcmdActivity ctx, JsonData attrs ) {

        // Sets the activity first so getActivity returns it for the rest of this method and later
        // renders.
        setActivity(ctx);

        ImageElementView imageView = new ImageElementView( ImageComponent.this );
        // The holder must exist before updateView, since render does nothing while it is null.
        viewHolder = new ElementView(imageView, ImageComponent.this);

        updateView(attrs);

        return viewHolder.getView();
    }

}
