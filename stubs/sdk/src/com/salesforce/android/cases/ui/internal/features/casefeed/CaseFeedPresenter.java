// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.ui.internal.features.casefeed;

import com.salesforce.android.cases.core.CaseClient;
import com.salesforce.android.cases.core.model.CaseDetailRecord;
import com.salesforce.android.cases.core.model.CaseFeedElement;
import com.salesforce.android.cases.core.model.CompleteCaseFeed;
import com.salesforce.android.cases.core.requests.CompleteCaseFeedRequest;
import com.salesforce.android.cases.ui.CaseUIClient;
import com.salesforce.android.service.common.analytics.ServiceAnalytics;
import com.salesforce.android.service.common.fetchsave.exceptions.OfflineException;
import com.salesforce.android.service.common.http.AuthenticatedUser;
import com.salesforce.android.service.common.utilities.control.Async;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads a case with its feed (cached first, then fresh), shows it oldest entry first, and posts
 * the user's comments to it. Opening the feed marks the case read.
 */
class CaseFeedPresenter implements CaseFeedContract.Presenter {

    static final String EVENT_CASE_FEED_VIEWED = "cases.feed.viewed";
    static final String EVENT_COMMENT_POSTED = "cases.feed.comment_posted";

    private final CaseUIClient uiClient;
    private final CaseClient client;
    private CaseFeedContract.View view;
    private Listener listener;
    private String caseId;
    private String communityId;

    CaseFeedPresenter(CaseUIClient uiClient) {
        this.uiClient = uiClient;
        this.client = uiClient.getCoreClient();
    }

    @Override
    public void start(CaseFeedContract.View view) {
        this.view = view;
        view.setPresenter(this);
    }

    @Override
    public void create(String caseId) {
        this.caseId = caseId;
        view.showLoadingIndicator();
        view.hideGenericError();
        view.hideNetworkError();
        load(false);
    }

    @Override
    public void refresh() {
        load(true);
    }

    private void load(final boolean refresh) {
        CompleteCaseFeedRequest request = new CompleteCaseFeedRequest.CompleteCaseFeedRequestBuilder(
                caseId, uiClient.getCreateCaseActionName(), uiClient.getCommunityUrl())
                .returnCachedResults(!refresh)
                .returnIntermediateResults(!refresh)
                .build();
        client.getCompleteCaseFeed(request)
                .onResult(new Async.ResultHandler<CompleteCaseFeed>() {
                    @Override
                    public void handleResult(Async<?> operation, CompleteCaseFeed feed) {
                        show(feed);
                    }
                })
                .onError(new Async.ErrorHandler() {
                    @Override
                    public void handleError(Async<?> operation, Throwable throwable) {
                        if (refresh && communityId != null) {
                            return;
                        }
                        view.hideCaseFeed();
                        if (throwable instanceof OfflineException) {
                            view.showNetworkError();
                        } else {
                            view.showGenericError();
                        }
                    }
                })
                .onComplete(new Async.CompleteHandler() {
                    @Override
                    public void handleComplete(Async<?> operation) {
                        view.hideLoadingIndicator();
                        view.refreshComplete();
                    }
                });
    }

    private void show(CompleteCaseFeed feed) {
        communityId = feed.getCommunityId();
        CaseDetailRecord detail = feed.getCaseDetail();
        view.setTitle(detail.getSubject() != null ? detail.getSubject() : detail.getCaseNumber());
        List<Object> items = new ArrayList<>();
        items.add(new CaseFeedMessageViewModel(detail.getCaseNumber() + " · " + detail.getStatus(),
                detail.getDescription(), detail.getCreatedDate(), false, true));
        // The feed comes newest first; the screen reads from the top, oldest first.
        List<CaseFeedElement> elements = new ArrayList<>(feed.getCaseFeed().getElements());
        Collections.reverse(elements);
        for (CaseFeedElement element : elements) {
            items.add(toViewModel(element));
            for (CaseFeedElement comment : element.getComments()) {
                items.add(toViewModel(comment));
            }
        }
        view.addMessages(items);
        view.hideGenericError();
        view.hideNetworkError();
        view.showCaseFeed();
        view.enableMessageEditText();
        client.markCaseRead(caseId);
        ServiceAnalytics.emit(EVENT_CASE_FEED_VIEWED, Collections.<String, Object>singletonMap("caseId", caseId));
    }

    private CaseFeedMessageViewModel toViewModel(CaseFeedElement element) {
        AuthenticatedUser user = client.getAuthenticatedUser();
        boolean outgoing = user != null && user.getUserId() != null && user.getUserId().equals(element.getAuthorId());
        return new CaseFeedMessageViewModel(element.getAuthorName(), element.getText(), element.getCreatedDate(),
                outgoing, false);
    }

    @Override
    public void postComment(String message) {
        if (communityId == null) {
            view.showPostCommentErrorSnackbar();
            return;
        }
        view.disableMessageSendButton();
        view.hideKeyboard();
        client.postComment(communityId, caseId, message)
                .onResult(new Async.ResultHandler<CaseFeedElement>() {
                    @Override
                    public void handleResult(Async<?> operation, CaseFeedElement element) {
                        view.addMessage(toViewModel(element));
                        view.clearMessageEditText();
                        client.markCaseRead(caseId);
                        ServiceAnalytics.emit(EVENT_COMMENT_POSTED, Collections.<String, Object>singletonMap("caseId", caseId));
                    }
                })
                .onError(new Async.ErrorHandler() {
                    @Override
                    public void handleError(Async<?> operation, Throwable throwable) {
                        view.enableMessageSendButton();
                        view.showPostCommentErrorSnackbar();
                    }
                });
    }

    @Override
    public void handleBack() {
        if (listener != null) {
            listener.exit();
        }
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void clearListener() {
        listener = null;
    }

    @Override
    public void destroy() {
        listener = null;
    }
}
