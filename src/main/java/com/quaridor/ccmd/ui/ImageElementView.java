/*
 * Image view for an image component that swaps between a normal and a selected image when its
 * selected state changes. dispatchSetSelected stores the state on the component, takes the value
 * for that state and shows it according to imageSource: a local drawable, a generated barcode, or
 * an image loaded through ImageLoader from a plain URL or an ImageCdn URL. The source and both
 * values are copied from the component at construction, and the setters can replace them before
 * the next selection change.
 */
package com.quaridor.ccmd.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

import app.secure.ImageLoader;
import app.ui.UiUtils;
import app.ui.dynamic.ImageCdn;
import barcode.BarcodeGenerator;
import formats.BarcodeType;

public class ImageElementView extends AppCompatImageView {

    private static final String TAG = ImageElementView.class.getSimpleName();
    private final Context context;
    private final ImageLoader imageLoader;
    /**
     * The component whose selected flag, size and background colour are read when the image is
     * drawn.
     */
    private ImageComponent          params;
    private String imageValue;
    private String  selectedImageValue;
    private String imageSource;

    public ImageElementView(ImageComponent params) {
        super(params.getActivity());
        this.context  = params.getActivity();
        this.imageValue   = params.value;
        this.selectedImageValue =  params.selectedImageValue;
        this.imageSource  = params.imageSource;
        this.imageLoader = ImageLoader.getInstance();
        this.params       = params;
    }

    /**
     * Called by setSelected; besides picking the image, it writes the new state back to the
     * component.
     */
    @Override
    protected void dispatchSetSelected(boolean selected) {
        int rs;
        String value;
        params.selected = selected;

        if (selected) {
            value = this.selectedImageValue;
        } else  {
            value = this.imageValue;
        }

        try {
             // Sources are matched in this order: "local", anything containing "barcode", anything
             // containing "CDN", then "URL"; any other source, or an empty one, goes through
             // ImageCdn.
             if (!TextUtils.isEmpty(this.imageSource)) {
                if (this.imageSource.equalsIgnoreCase("local") ) {
                    // Looks the value up by name as a drawable resource in the app's own package.
                    rs = context.getResources().getIdentifier("drawable/" + value, null, context.getPackageName());
                    Drawable drawable = context.getResources().getDrawable(rs);
                    setImageDrawable(drawable);
                }
                else if (this.imageSource.toLowerCase().contains("barcode")) {
                    Bitmap bitmap = null;
                    // Plain "barcode" gives a 600x300 CODE_128 image; other barcode sources take
                    // their format from the source name and draw a square as wide as the
                    // component's smaller side, in its first background colour.
                    if (this.imageSource.equalsIgnoreCase("barcode")) {
                        bitmap = BarcodeGenerator.encode(value, BarcodeType.CODE_128, 600, 300);
                    } else {
                        int size = UiUtils.getMinSize(params);
                        bitmap = BarcodeGenerator.encodeWithColor(value,UiUtils.barcodeFormatOf(this.imageSource),size,size,params.backColor.getFirstColor());
                    }
                    setImageBitmap(bitmap);
                } else if (this.imageSource.toUpperCase().contains("CDN")) {
                    imageLoader.load(ImageCdn.imageUrl(this.imageSource, value),this);
                } else if (this.imageSource.equalsIgnoreCase("URL")) {
                    imageLoader.load(value,this);
                }  else {
                    imageLoader.load(ImageCdn.imageUrl(this.imageSource, value),this);
                }
            }
            else {
                imageLoader.load(ImageCdn.imageUrl(this.imageSource, value),this);
            }
        } catch (Exception e) {
            // Any failure is logged, and the image shown before stays in place.
            Log.w(TAG, "Could not show image for source " + this.imageSource, e);
        }
    }



    public String getImageSource() {
        return imageSource;
    }

    public void setImageSource(String imageSource) {
        this.imageSource = imageSource;
    }

    public String getImageValue() {
        return imageValue;
    }

    public void setImageValue(String value) {
        this.imageValue = value;
    }

    public String getSelectedImageValue() {
        return selectedImageValue;
    }

    public void setSelectedImageValue(String value) {
        this.selectedImageValue = value;
    }
}
