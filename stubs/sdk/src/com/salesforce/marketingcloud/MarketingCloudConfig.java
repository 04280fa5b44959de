// Stand-in for the marketing-cloud SDK, which no registry serves; written from its callers in the app.
package com.salesforce.marketingcloud;

/**
 * The settings MarketingCloudSdk.init takes: the base URL of the server that keeps the contacts'
 * inboxes.
 */
public final class MarketingCloudConfig {

    private final String marketingCloudServerUrl;

    private MarketingCloudConfig(Builder builder) {
        this.marketingCloudServerUrl = builder.marketingCloudServerUrl;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String marketingCloudServerUrl() {
        return marketingCloudServerUrl;
    }

    public static final class Builder {
        private String marketingCloudServerUrl;

        public Builder setMarketingCloudServerUrl(String url) {
            this.marketingCloudServerUrl = url;
            return this;
        }

        public MarketingCloudConfig build() {
            if (marketingCloudServerUrl == null || marketingCloudServerUrl.isEmpty()) {
                throw new IllegalStateException("A marketing cloud server URL is required");
            }
            return new MarketingCloudConfig(this);
        }
    }
}
