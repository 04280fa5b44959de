/*
 * Loads a list of case records from the local cache or the remote repository and decorates each
 * record before returning it. The first pass sets an unread flag from the case's latest feed post,
 * the last-read dates stored locally and the signed-in user's id. The second pass sets a hidden
 * flag from locally stored hidden states. Both passes change the records in place and run in a
 * fixed order, since the hidden pass reads the unread flag. Without a local repository both passes
 * leave the records unchanged.
 */
package com.salesforce.android.cases.core.internal.operations;

import com.salesforce.android.cases.core.internal.http.util.CaseConstants;
import com.salesforce.android.cases.core.internal.local.LocalRepository;
import com.salesforce.android.cases.core.internal.remote.RemoteRepository;
import com.salesforce.android.cases.core.internal.util.StringUtils;
import com.salesforce.android.cases.core.model.CaseListFeedRecord;
import com.salesforce.android.cases.core.model.CaseListRecord;
import com.salesforce.android.cases.core.requests.CaseListRequest;
import com.salesforce.android.service.common.http.AuthenticatedUser;
import com.salesforce.android.service.common.utilities.control.Async;
import com.salesforce.android.service.common.utilities.control.BasicAsync;
import com.salesforce.android.service.common.utilities.functional.Function;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class GetCaseListOp extends CaseFetchSaveOperation<CaseListRequest, List<CaseListRecord>> {
    /**
     * Posts created by this user never make a case unread; isUnread compares its user id with each
     * post's creator.
     */
    final AuthenticatedUser mAuthenticatedUser;

    /**
     * The constructor is package-private, so instances are created from within this package.
     */
    GetCaseListOp(CaseListRequest request, LocalRepository localRepository, RemoteRepository remoteRepository, AuthenticatedUser authenticatedUser) {
        super(request, localRepository, remoteRepository);

        mAuthenticatedUser = authenticatedUser;
    }

    @Override
    protected Async<List<CaseListRecord>> fetchFromLocalRepository(LocalRepository localRepository, CaseListRequest request) {
        // Unread must be computed before hidden, because SetHiddenStatusFunction checks
        // record.isUnread() to decide whether a hidden case should be shown again.
        return localRepository.getCaseList(request).chain(new SetUnreadStatusFunction()).chain(new SetHiddenStatusFunction());
    }

    @Override
    protected Async<List<CaseListRecord>> fetchFromRemoteRepository(RemoteRepository remoteRepository, CaseListRequest request) {
        // Remote results get the same two passes, so the flags are set the same way whichever
        // source answered.
        return remoteRepository.getCaseList(request).chain(new SetUnreadStatusFunction()).chain(new SetHiddenStatusFunction());
    }

    @Override
    protected Async<Void> storeInLocalRepository(LocalRepository localRepository, CaseListRequest request, List<CaseListRecord> casesList) {
        return localRepository.setCaseList(request, casesList);
    }

    @Override
    protected String getOfflineExceptionMessage() {
        return "Cannot Get Case List, Offline";
    }

    private class SetUnreadStatusFunction implements Function<List<CaseListRecord>, Async<List<CaseListRecord>>> {
        /**
         * A case is unread only when its latest feed record exists and has a modification date
         * strictly after lastReadDate. Its creator id must also be non-empty and differ from the
         * signed-in user. Example: last read at 10:00 and latest post at 11:00 by another user
         * gives true. The same post by the signed-in user, or a post at exactly 10:00, gives
         * false.
         */
        private boolean isUnread(final CaseListRecord record, final Date lastReadDate) {
            CaseListFeedRecord latestFeedPostRecord = record.getLatestFeedRecord();

            if (latestFeedPostRecord != null) {
                Date latestFeedPostDate = latestFeedPostRecord.getLastModifiedDate();
                if (latestFeedPostDate != null) {
                    if (latestFeedPostDate.after(lastReadDate)) {
                        String createdById = latestFeedPostRecord.getCreatedById();
                        if (createdById != null && !createdById.isEmpty()) {
                            return !mAuthenticatedUser.getUserId().equals(createdById);
                        }
                    }
                }
            }
            return false;
        }

        private Async<List<CaseListRecord>> retrieveLastReadDate(final List<CaseListRecord> records) {
            // With no local cache there are no last-read dates, so the records keep whatever
            // unread flag they already carry.
            if (mLocalRepository == null) {
                return BasicAsync.immediate(records);
            }

            // Load the dates when each case was last read
            return mLocalRepository.getCaseLastReadDates().chain(new Function<Map<String, Date>, Async<List<CaseListRecord>>>() {
                @Override
                public Async<List<CaseListRecord>> apply(Map<String, Date> lastReadDates) {
                    // Each record is updated in place, and the same list object is returned.
                    for (CaseListRecord record : records) {
                        String id = record.getId();
                        if (lastReadDates.containsKey(id)) {
                            Date lastReadDate = lastReadDates.get(id);
                            record.setUnread(isUnread(record, lastReadDate));
                        } else {
                            // A case with no stored last-read date is compared against
                            // CaseConstants.NO_DATE, so its state depends only on the latest
                            // post's date and author.
                            record.setUnread(isUnread(record, CaseConstants.NO_DATE));
                        }
                    }
                    return BasicAsync.immediate(records);
                }
            });
        }

        @Override
        public Async<List<CaseListRecord>> apply(List<CaseListRecord> input) {
            return retrieveLastReadDate(input);
        }
    }

    private class SetHiddenStatusFunction implements Function<List<CaseListRecord>, Async<List<CaseListRecord>>> {
        private Async<List<CaseListRecord>> retrieveHidden(final List<CaseListRecord> records) {
            // No local cache means no stored hidden states, so the records pass through as they
            // are.
            if (mLocalRepository == null) {
                return BasicAsync.immediate(records);
            }

            return mLocalRepository.getCaseHiddenStatus().chain(new Function<Map<String, Boolean>, Async<List<CaseListRecord>>>() {
                @Override
                public Async<List<CaseListRecord>> apply(Map<String, Boolean> hiddenStatus) {
                    for (final CaseListRecord record : records) {
                        String id = record.getId();
                        // Cases with no stored hidden state keep the hidden flag they arrived
                        // with.
                        if (hiddenStatus.containsKey(id)) {
                            if (hiddenStatus.get(id)) {
                                // A hidden case that has become unread is shown again: its stored
                                // hidden flag is cleared and the record's own flag is left as it
                                // came. The clearing write is started without being chained, so
                                // the list is returned without waiting for it.
                                if (record.isUnread()) {
                                    // This is a unread case remove the hidden flag from local storage
                                    if (StringUtils.isNotEmpty(record.getId())) {
                                        mLocalRepository.setCaseHidden(record.getId(), false);
                                    }
                                } else {
                                    // This is not a unread case set hidden to true
                                    record.setHidden(true);
                                }
                            } else {
                                // The case is not hidden
                                record.setHidden(false);
                            }
                        }
                    }

                    return BasicAsync.immediate(records);
                }
            });
        }

        @Override
        public Async<List<CaseListRecord>> apply(List<CaseListRecord> input) {
            return retrieveHidden(input);
        }
    }
}
