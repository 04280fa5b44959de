/*
 * Packages a CreateCaseRecord with the resource it is sent to as a fetch-save request; create() is
 * a shortcut that runs the builder with no further settings, and the builder extends
 * NoCacheRequestBuilder rather than the plain fetch-save builder.
 */
package com.salesforce.android.cases.core.requests;

import com.salesforce.android.cases.core.model.CreateCaseRecord;

public class CreateCaseRecordRequest extends FetchSaveRequest {

    private final String resource;
    private final CreateCaseRecord createCaseRecord;

    CreateCaseRecordRequest(NewCaseRecordRequestBuilder builder) {
        super(builder);
        this.resource = builder.resource;
        this.createCaseRecord = builder.createCaseRecord;
    }

    /**
     * Same as constructing the builder and calling build() at once, so any option the parent
     * builder could set keeps its default.
     */
    public static CreateCaseRecordRequest create(String resource, CreateCaseRecord createCaseRecord) {
        return new NewCaseRecordRequestBuilder(resource, createCaseRecord).build();
    }

    public CreateCaseRecord getCaseRecord() { return createCaseRecord; }
    public String getResource() { return resource; }

    public static class NewCaseRecordRequestBuilder extends NoCacheRequestBuilder<NewCaseRecordRequestBuilder> {

        private final String resource;
        private final CreateCaseRecord createCaseRecord;

        public NewCaseRecordRequestBuilder(String resource, CreateCaseRecord createCaseRecord) {
            this.resource = resource;
            this.createCaseRecord = createCaseRecord;
        }

        @Override
        protected NewCaseRecordRequestBuilder getThis() {
            return this;
        }

        public CreateCaseRecordRequest build() {
            return new CreateCaseRecordRequest(this);
        }
    }
}
