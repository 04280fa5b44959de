/*
 * Holds fixed path segments, HTTP method and header names, a JSON media type, a date pattern and a
 * batch limit as public static constants. The private constructor keeps the class from being
 * created.
 */
package com.salesforce.android.cases.core.internal.http.util;

import okhttp3.MediaType;

public final class HttpConstants {

    private HttpConstants() { }

    public static final String API_PREFIX = "services/data";
    public static final String API_VERSION = "v37.0";
    public static final String CONNECT = "connect";
    public static final String SUPPORT = "support";

    public static final String COMMUNITIES = "communities";
    public static final String CHATTER = "chatter";
    public static final String DESCRIBE = "describe";
    public static final String LISTVIEWS = "listviews";
    public static final String QUERY = "query";
    public static final String RECORD = "record";
    public static final String FEEDS = "feeds";
    public static final String FEED_ELEMENTS = "feed-elements";
    public static final String DEFAULT_VALUES = "defaultValues";
    public static final String QUICK_ACTIONS = "quickActions";

    public static final String CASE = "Case";
    public static final String SOBJECTS = "sobjects";

    public static final String HTTP_GET = "GET";

    /**
     * The media type string is parsed once, when the class loads, so every user of this constant
     * shares the same parsed instance.
     */
    public static final MediaType JSON_TYPE
            = MediaType.get("application/json; charset=utf-8");

    public static final String CHATTER_ENTITY_ENCODING_HEADER = "X-Chatter-Entity-Encoding";

    /**
     * The quotes make Z a literal character that must appear as written. In the adapters' own
     * pattern, Z is unquoted and is read as a numeric zone offset.
     */
    public static final String GSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    public static final int BATCH_REQUEST_MAX = 25;

}
