// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.requests;

public class ListViewDescribeRequest extends FetchSaveRequest {

    private final String listViewId;

    ListViewDescribeRequest(ListViewDescribeRequestBuilder builder) {
        super(builder);
        this.listViewId = builder.listViewId;
    }

    public static ListViewDescribeRequest create(String listViewId) {
        return new ListViewDescribeRequestBuilder(listViewId).build();
    }

    public String getListViewId() {
        return listViewId;
    }

    public static class ListViewDescribeRequestBuilder
            extends com.salesforce.android.service.common.fetchsave.requests.FetchSaveRequest.FetchSaveRequestBuilder<ListViewDescribeRequestBuilder> {
        private final String listViewId;

        public ListViewDescribeRequestBuilder(String listViewId) {
            this.listViewId = listViewId;
        }

        @Override
        protected ListViewDescribeRequestBuilder getThis() {
            return this;
        }

        public ListViewDescribeRequest build() {
            return new ListViewDescribeRequest(this);
        }
    }
}
