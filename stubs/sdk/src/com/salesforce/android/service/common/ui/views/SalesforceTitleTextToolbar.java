// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.service.common.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

/**
 * A toolbar whose title is set as plain text.
 */
public class SalesforceTitleTextToolbar extends Toolbar {

    public SalesforceTitleTextToolbar(Context context) {
        super(context);
    }

    public SalesforceTitleTextToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SalesforceTitleTextToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTitleText(String title) {
        setTitle(title);
    }
}
