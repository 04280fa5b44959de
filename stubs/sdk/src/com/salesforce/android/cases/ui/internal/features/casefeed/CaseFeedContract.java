// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.ui.internal.features.casefeed;

import android.content.Context;

import com.salesforce.android.cases.ui.internal.features.shared.BasePresenter;

import java.util.List;

/**
 * The case feed screen: a case's posts and comments, and a box to post a comment.
 */
public interface CaseFeedContract {

    interface View {
        void addMessage(Object item);

        void addMessages(List<Object> items);

        void clearMessageEditText();

        void disableMessageSendButton();

        void enableMessageEditText();

        void enableMessageSendButton();

        Context getApplicationContext();

        void hideCaseFeed();

        void hideGenericError();

        void hideKeyboard();

        void hideLoadingIndicator();

        void hideNetworkError();

        void onToolbarNavigationClicked();

        void refreshComplete();

        void setCaseId(String caseId);

        void setPresenter(Presenter presenter);

        void setTitle(String title);

        void showCaseFeed();

        void showGenericError();

        void showLoadingIndicator();

        void showNetworkError();

        void showPostCommentErrorSnackbar();
    }

    interface Presenter extends BasePresenter {

        interface Listener {
            void exit();
        }

        /** Attaches the view; the presenter hands itself to it at once. */
        void start(View view);

        /** Loads the feed of the case. */
        void create(String caseId);

        void refresh();

        void handleBack();

        void postComment(String message);

        void setListener(Listener listener);

        void clearListener();
    }
}
