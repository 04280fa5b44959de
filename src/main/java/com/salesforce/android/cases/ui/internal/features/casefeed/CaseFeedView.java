/*
 * Builds the case feed screen as a passive view. The constructor inflates the layout, finds the
 * child views and wires listeners on the text input, keyboard action, focus, swipe refresh,
 * toolbar and send button, and each listener forwards the user's action to the presenter.
 * setPresenter must be called before setCaseId, which passes the case id to the presenter's
 * create. The presenter then drives the screen through the show and hide methods, which fade the
 * feed container, spinner and error panels. It also fills the message adapter that is bound to the
 * RecyclerView. Sending is allowed only while the send button is enabled, and the button tracks
 * whether the input has any text.
 */
package com.salesforce.android.cases.ui.internal.features.casefeed;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.material.snackbar.Snackbar;
import com.salesforce.android.cases.R;
import com.salesforce.android.cases.core.internal.util.StringUtils;
import com.salesforce.android.cases.ui.internal.features.casefeed.adapter.MessageViewFactory;
import com.salesforce.android.cases.ui.internal.utils.ViewUtils;
import com.salesforce.android.service.common.ui.internal.android.LayoutInflaterFactory;
import com.salesforce.android.service.common.ui.internal.messaging.MessageFeedAdapter;
import com.salesforce.android.service.common.ui.internal.text.SalesforceTextWatcher;
import com.salesforce.android.service.common.ui.views.SalesforceProgressSpinner;
import com.salesforce.android.service.common.ui.views.SalesforceTitleTextToolbar;

import java.util.List;

/**
 * This is the view for the feed of posts and comments that make up the info from a user's
 * included Case Feed.
 */
public class CaseFeedView extends CoordinatorLayout implements CaseFeedContract.View,
        SalesforceTextWatcher.OnAfterTextChangedListener {

    /* package */ CaseFeedContract.Presenter presenter;
    /* package */ View caseFeedContainer;
    /* package */ MessageFeedAdapter messageFeedAdapter;
    /* package */ EditText messageEditText;
    /* package */ SwipeRefreshLayout swipeRefreshLayout;
    /* package */ SalesforceProgressSpinner progressSpinner;
    /* package */ SalesforceTitleTextToolbar toolbar;
    /* package */ RecyclerView recyclerView;
    /* package */ ViewGroup networkErrorView;
    /* package */ ViewGroup genericErrorView;
    /* package */ View sendButton;
    /* package */ SalesforceTextWatcher messageInputTextWatcher;

    /**
     * Both shorter constructors chain to the three-argument one with null attributes and a default
     * style of 0, so all setup lives in one place.
     */
    public CaseFeedView(Context context) {
        this(context, null);
    }

    public CaseFeedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CaseFeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // attachToRoot is true, so the layout's children become children of this CoordinatorLayout
        // and the findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.case_feed_view, this, true);
        toolbar = findViewById(R.id.toolbar);
        caseFeedContainer = findViewById(R.id.case_feed_container);

        recyclerView = findViewById(R.id.recycler_view);
        progressSpinner = findViewById(R.id.progress_spinner);

        genericErrorView = findViewById(R.id.case_generic_error_view);
        networkErrorView = findViewById(R.id.case_network_error_view);
        messageEditText = findViewById(R.id.salesforce_message_input);
        sendButton = findViewById(R.id.salesforce_send_message_button);

        // Initialize the message input field text change watcher
        messageInputTextWatcher = new SalesforceTextWatcher();
        // This view is its own listener, so every edit to the input reaches onAfterTextChanged,
        // which sets the send button's enabled state.
        messageInputTextWatcher.setOnAfterTextChangedListener(this);


        // The input field is optional at this point, and only the setup inside this block checks
        // it for null.
        if (messageEditText != null) {
            // Tints the field's existing background with the secondary contrast colour, then keeps
            // that tinted drawable so it can be put back when focus leaves the field.
            messageEditText.getBackground().setColorFilter(ContextCompat
                    .getColor(context.getApplicationContext(), R.color.salesforce_contrast_secondary), PorterDuff.Mode.SRC_IN);
            final Drawable initialMessageEditTextBackground = messageEditText.getBackground();
            // With horizontal scrolling off and no cap on lines, long messages wrap and the field
            // grows onto as many lines as they need.
            messageEditText.setHorizontallyScrolling(false);
            messageEditText.setMaxLines(Integer.MAX_VALUE);
            messageEditText.addTextChangedListener(messageInputTextWatcher);
            messageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                // Handles only the keyboard's send action, and only while the send button is
                // enabled, so an empty message cannot be sent from the keyboard. Returning false
                // for any other action leaves it to default handling.
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                    // Send the message on the IME send action
                    if (actionId == EditorInfo.IME_ACTION_SEND && sendButton.isEnabled()) {
                        postComment();
                        return true;
                    }
                    return false;
                }
            });

            messageEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // A focused field gets a transparent background, and on blur the tinted
                    // drawable saved above is restored.
                    if (hasFocus) {
                        messageEditText.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                    } else {
                        messageEditText.setBackground(initialMessageEditTextBackground);
                    }
                }
            });
        }

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        if (swipeRefreshLayout != null){
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The presenter is read when the gesture fires, so one set after construction
                    // is used. refreshComplete is what stops the refresh animation.
                    presenter.refresh();
                }
            });
        }

        if (toolbar != null) {
            // Navigation Icon Click Listener
            toolbar.setNavigationIcon(VectorDrawableCompat.create(getResources(), R.drawable.cases_ic_arrow_back, null));
            toolbar.setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the toolbar's back arrow to the same presenter back handling that
                    // onToolbarNavigationClicked uses.
                    onToolbarNavigationClicked();
                }
            });

            toolbar.setNavigationContentDescription(R.string.cases_navigate_back_content_description);
        }

        // Message feed
        messageFeedAdapter = new MessageFeedAdapter.Builder()
                .viewHolderFactory(new MessageViewFactory())
                .layoutInflaterFactory(new LayoutInflaterFactory())
                .build();

        if (recyclerView != null) {
            // Binding attaches the adapter to the list. addMessage relies on this, because it
            // scrolls through the RecyclerView's layout manager.
            messageFeedAdapter.bind(recyclerView);
        }

        // Send message button
        if (sendButton != null) {
            // Starts disabled because the input starts empty, and onAfterTextChanged enables it
            // once the first character is typed.
            sendButton.setEnabled(false);
            sendButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    postComment();
                }
            });
        }
    }

    @Override
    public void addMessage(Object item) {
        messageFeedAdapter.add(item);
        // Scrolls to the last index, which is the item count minus one. For example, with 5 items
        // it scrolls to position 4, keeping the newest message in view.
        recyclerView.getLayoutManager().scrollToPosition(messageFeedAdapter.getItemCount() - 1);
    }

    @Override
    public void addMessages(List<Object> items) {
        // Replaces the whole feed: the adapter is cleared first, then each item goes through
        // addMessage, so the list ends scrolled to the last item. An empty list leaves the feed
        // empty.
        messageFeedAdapter.clear();
        for (Object item : items) {
            addMessage(item);
        }
    }

    @Override
    public void clearMessageEditText() {
        messageEditText.setText("");
    }

    @Override
    public void disableMessageSendButton() {
        sendButton.setEnabled(false);
    }

    @Override
    public void enableMessageEditText() {
        messageEditText.setEnabled(true);
    }

    @Override
    public void enableMessageSendButton() {
        sendButton.setEnabled(true);
    }

    @Override
    public Context getApplicationContext() {
        // Returns the application context rather than the view's own context.
        return getContext().getApplicationContext();
    }

    @Override
    public void hideCaseFeed() {
        // Every visibility change goes through a ViewUtils fade, and each hide method has a
        // matching show method below.
        ViewUtils.fadeOut(caseFeedContainer);
    }

    @Override
    public void hideGenericError() {
        ViewUtils.fadeOut(genericErrorView);
    }

    @Override
    public void hideKeyboard() {
        ViewUtils.hideKeyboard(this);
    }

    @Override
    public void hideLoadingIndicator() {
        ViewUtils.fadeOut(progressSpinner);
    }

    @Override
    public void hideNetworkError() {
        ViewUtils.fadeOut(networkErrorView);
    }

    @Override
    public void onAfterTextChanged(Editable editable) {
        // Length is the only check, so any character counts. For example, a single space gives
        // length 1 and enables the button.
        final boolean enableMessageSendButton = editable.length() > 0;

        // Enable or disable the message send button depending on length of message
        if (enableMessageSendButton) {
            enableMessageSendButton();
        } else {
            disableMessageSendButton();
        }
    }

    @Override
    public void onToolbarNavigationClicked() {
        presenter.handleBack();
    }

    /**
     * Posts the given message through the presenter when it is not empty.
     */
    /* package */ void postComment(String message) {
        // Does nothing when no presenter is set or the message is empty. The input is not cleared
        // here; that is left to clearMessageEditText.
        if (presenter != null && StringUtils.isNotEmpty(message)) {
            presenter.postComment(message);
        }
    }

    @Override
    public void refreshComplete() {
        // Stops the pull-to-refresh animation that the swipe gesture started.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void setCaseId(String caseId) {
        // Throws instead of ignoring a missing presenter or id, so setPresenter must run first and
        // the id must be non-null.
        if (presenter == null || caseId == null) {
            throw new IllegalStateException("CaseFeedContract.Presenter and caseId cannot be null.");
        }

        presenter.create(caseId);
    }

    @Override
    public void setPresenter(CaseFeedContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void setTitle(String title) {
        toolbar.setTitleText(title);
    }

    @Override
    public void showCaseFeed() {
        ViewUtils.fadeIn(caseFeedContainer);
    }

    @Override
    public void showGenericError() {
        ViewUtils.fadeIn(genericErrorView);
    }

    @Override
    public void showLoadingIndicator() {
        ViewUtils.fadeIn(progressSpinner);
    }

    @Override
    public void showNetworkError() {
        ViewUtils.fadeIn(networkErrorView);
    }

    @Override
    public void showPostCommentErrorSnackbar() {
        // LENGTH_INDEFINITE keeps the snackbar up until it is dismissed or retry is tapped. Retry
        // sends whatever text is in the input at that moment, not a saved copy of the failed
        // message.
        final Snackbar snackbar = Snackbar.make(this, R.string.cases_post_comment_error_snackbar_text, Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(ContextCompat.getColor(getContext(), R.color.cases_error_snackbar_action_text_color))
                .setAction(R.string.cases_snackbar_retry_action_text, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        postComment();
                    }
                });

        // The error background and text colours are applied through ViewUtils after the snackbar
        // is built and before it is shown.
        ViewUtils.styleSnackbar(snackbar,
                ContextCompat.getColor(getContext(), R.color.cases_error_snackbar_background_color),
                ContextCompat.getColor(getContext(), R.color.cases_error_snackbar_text_color));
        snackbar.show();
    }

    private void postComment() {
        // Reads the current input text and hands it to the overload, which checks for a presenter
        // and empty text.
        postComment(messageEditText.getText().toString());
    }
}
