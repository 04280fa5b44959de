/*
 * Opens the formats page from the Login page and checks that labels are rendered through the
 * content's formats and styles. The member id label must show as 100-200-300, and the alert label
 * must carry exactly one bold StyleSpan. Links.waitFor and Links.text poll until the formatted
 * value shows.
 */
package com.quaridor.ccmd.links;

import static com.quaridor.ccmd.links.Links.text;
import static com.quaridor.ccmd.links.Links.waitFor;
import static org.junit.Assert.assertEquals;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;

import com.quaridor.ccmd.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The content's AppFormats and AppStyles pages, loaded by the formats and styles tasks at the start. */
@RunWith(RobolectricTestRunner.class)
public class FormatsTest {
    @Test
    public void theContentsFormatsAndStylesApplyToLabels() throws Exception {
        View root = AppStart.launch().getWindow().getDecorView();
        waitFor(root, "the Login page", () -> AppStart.shownText(root, "OpenLinksFormatsButton") != null);
        AppStart.shownText(root, "OpenLinksFormatsButton").performClick();
        // The label is compared as plain text, so any other rendering keeps waiting until the 30 s
        // limit and then fails.
        waitFor(root, "the formatted member id", () -> text(root, "LinksFormatsIdLabel").equals("100-200-300"));
        CharSequence alert = AppStart.shownText(root, "LinksFormatsAlertLabel").getText();
        // The cast requires the alert's text to be Spanned, and exactly one StyleSpan over its
        // length must be bold.
        StyleSpan[] bold = ((Spanned) alert).getSpans(0, alert.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
    }
}
