/*
 * Shows a text element's value in a TextView wrapped in a horizontal PercentLinearLayout, with
 * optional formatting, markdown links, styling and underline. Alignment and underline come from
 * the element definition at construction; the linkified flag is recomputed on every render from
 * whether the value contains markdown. render either displays the text at once or, for markdown,
 * waits for the first pre-draw pass so the measured size can be recorded as attributes first.
 * Text-size and style hooks unwrap the layout so they reach the TextView.
 */
package com.quaridor.ccmd.ui;

import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.core.JsonData;
import app.secure.SpanStyler;
import android.text.style.UnderlineSpan;
import markdown.MarkdownParser;

public class TextComponent extends UiComponent {

    protected int horizontalAlignment;
    protected int verticalAlignment;
    protected boolean underlined;
    protected boolean linkified;

    public TextComponent( JsonData attributes, UiComponent parent) {
        super(attributes, parent);
        readTextAttributes();
    }

    private void readTextAttributes() {
        // Both alignments default to "MIN"; their parsed values are combined with OR as the
        // TextView's gravity.
        horizontalAlignment = parseAlignH(getDefinitionCopy().getString("textAlignH", "MIN"));
        verticalAlignment = parseAlignV(getDefinitionCopy().getString("textAlignV", "MIN"));

        underlined = getDefinitionCopy().getBoolean("underline");
    }

    private SpannableString applyLinks( SpannableString spannable, String s ) {
        // When linkified, the parser builds a new spannable from the raw text and the one passed
        // in is discarded, which is why links run before style and underline.
        return (linkified) ? MarkdownParser.Parser.parse(s, this) : spannable;
    }

    private SpannableString applyStyle( SpannableString spannable ) {
        return (style != null) ? SpanStyler.applyStyles(spannable, style) : spannable;
    }

    private SpannableString applyUnderline( SpannableString spannable ) {
        if ( underlined ) {
            // Covers the whole text, from 0 to its length.
            spannable.setSpan(new UnderlineSpan(), 0, spannable.length(), 0);
        }

        return spannable;
    }

    private String transformText( String s ) {
        return (format != null ) ? format.formatValue(s) : s;
    }

    public void displayText( String s, TextView tv ) {

        if (format != null)
            s = transformText(s);

        // A null text, possibly produced by the formatter, leaves the TextView unchanged.
        if (s != null) {
            SpannableString spans = new SpannableString( s );

            spans = applyLinks( spans, s );
            spans = applyStyle( spans);
            spans = applyUnderline( spans );

            // Needed for link spans produced by the markdown parser to respond to taps.
            tv.setMovementMethod(LinkMovementMethod.getInstance());

            tv.setText(spans);
            tv.setGravity( horizontalAlignment | verticalAlignment );
        }
    }

    @Override public View createViewInstance( CcmdActivity ctx, JsonData attrs ) {

        setActivity(ctx);

        // The outer layout spans the parent's width and wraps its content height; the TextView
        // fills the layout.
        PercentLinearLayout.PercentLayoutParams outerLayoutParams = new PercentLinearLayout.PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        PercentLinearLayout.PercentLayoutParams tvLayoutParams = new PercentLinearLayout.PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        PercentLinearLayout parent = new PercentLinearLayout(getActivity(), null);
        parent.setLayoutParams(outerLayoutParams);
        parent.setOrientation( LinearLayout.HORIZONTAL );

        TextView tv = new TextView(ctx);
        tv.setLayoutParams(tvLayoutParams);
        tv.setGravity( horizontalAlignment | verticalAlignment );
        parent.addView(tv);

        // The holder keeps the layout, not the TextView, so render and the text hooks reach the
        // TextView as child 0.
        viewHolder = new ElementView( parent, this );

        updateView(attrs);

        return viewHolder.getView();
    }

    @Override protected void applyTextSize(int size, View v, CcmdActivity ctx) {
        // A layout is unwrapped to its first child, a bare TextView passes straight through, and
        // any other view is ignored.
        if (v instanceof PercentLinearLayout) {
            super.applyTextSize(size, ((PercentLinearLayout) v).getChildAt(0), ctx);
        }
        else if (v instanceof TextView) {
            super.applyTextSize(size, v, ctx);
        }
    }

    @Override protected void applyTextStyle(View v, CcmdActivity ctx) {
        if (v instanceof PercentLinearLayout) {
            super.applyTextStyle(((PercentLinearLayout) v).getChildAt(0), ctx);
        }
        else if (v instanceof TextView) {
            super.applyTextStyle(v, ctx);
        }
    }

    @Override public void render() {
        PercentLinearLayout parent = (PercentLinearLayout) viewHolder.getView();
        final TextView tv = (TextView) parent.getChildAt(0);

        // Must be set before displayText, because applyLinks reads it.
        linkified = MarkdownParser.Parser.containsRule(value);

        if (linkified) {
            // markdown text is shown once the view has been measured
            ViewTreeObserver vto = tv.getViewTreeObserver();
            vto.addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            ViewTreeObserver vto = tv.getViewTreeObserver();
                            // Removed at once so the size is recorded and the text shown only on
                            // the first pass.
                            vto.removeOnPreDrawListener(this);

                            setAttribute("height", String.valueOf(tv.getMeasuredHeight()));
                            setAttribute("width", String.valueOf(tv.getMeasuredWidth()));
                            displayText(value, tv);

                            // Returning true lets this draw pass go ahead.
                            return true;
                        }
                    });
        }
        else {
            displayText(value, tv);
        }
    }
}
