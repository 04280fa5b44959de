// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.requests;

public class ListViewRequest extends FetchSaveRequest {

    private final String listName;

    ListViewRequest(ListViewRequestBuilder builder) {
        super(builder);
        this.listName = builder.listName;
    }

    public static ListViewRequest create(String listName) {
        return new ListViewRequestBuilder(listName).build();
    }

    public String getListName() {
        return listName;
    }

    public static class ListViewRequestBuilder
            extends com.salesforce.android.service.common.fetchsave.requests.FetchSaveRequest.FetchSaveRequestBuilder<ListViewRequestBuilder> {
        private final String listName;

        public ListViewRequestBuilder(String listName) {
            this.listName = listName;
        }

        @Override
        protected ListViewRequestBuilder getThis() {
            return this;
        }

        public ListViewRequest build() {
            return new ListViewRequest(this);
        }
    }
}
