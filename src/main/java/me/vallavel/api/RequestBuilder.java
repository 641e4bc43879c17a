/*
 * Builds a request step by step: URL, method, headers, and one buffer of URL-encoded parameters.
 * The same buffer serves as a query string for GET or as a form body for other methods. Every
 * mutator returns this, so calls can be chained.
 */
package me.vallavel.api;

import java.net.URLEncoder;
import java.util.HashMap;

@SuppressWarnings("unused")
public class RequestBuilder {

    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String PUT = "PUT";
    public static final String DELETE = "DELETE";

    private final String mUrl;
    private final String mMethod;
    private final StringBuilder mStringBuilder;
    /**
     * Returned as the same map by getHeaders, so callers see later changes.
     */
    private final HashMap<String, String> mHeaders;

    public RequestBuilder(String url, String method) {
        mUrl = url;
        mMethod = method;
        mStringBuilder = new StringBuilder();
        mHeaders = new HashMap<>();
    }

    public String getUrl() {
        return mUrl;
    }

    public String getMethod() {
        return mMethod;
    }

    public HashMap<String, String> getHeaders() {
        return mHeaders;
    }

    /**
     * The leading ? is added only when parameters exist, so a request with no parameters keeps its
     * bare URL.
     */
    public String buildGetString() {
        return mStringBuilder.length() > 0 ? "?" + mStringBuilder.toString() : "";
    }

    public String buildPostString() {
        return mStringBuilder.toString();
    }

    @Override
    public String toString() {
        return buildGetString();
    }

    private void prepareParams() {
        if (mStringBuilder.length() > 0) {
            mStringBuilder.append('&');
        }
    }

    /**
     * Repeated calls replace the earlier value, because headers are stored by name in a map.
     */
    public RequestBuilder withToken(String token) {
        putHeader("Authorization", "Token " + token);
        return this;
    }

    public RequestBuilder putHeader(String field, String value) {
        mHeaders.put(field, value);
        return this;
    }

    /**
     * Only the value is URL-encoded, not the field name. For example,
     * addParam("a",1).addParam("b","x y") gives a=1&b=x+y.
     */
    public RequestBuilder addParam(String field, Object value) {
        prepareParams();
        mStringBuilder.append(field).append('=').append(URLEncoder.encode(value + ""));
        return this;
    }

}
