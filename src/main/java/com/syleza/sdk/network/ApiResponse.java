package com.syleza.sdk.network;

/**
 * What the server answered to an {@link ApiRequest}; status -1 when no answer came.
 */
public class ApiResponse {
    private final ApiRequest request;
    private final int statusCode;
    private final String body;

    ApiResponse(ApiRequest request, int statusCode, String body) {
        this.request = request;
        this.statusCode = statusCode;
        this.body = body;
    }

    public ApiRequest getRequest() {
        return request;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isError() {
        return statusCode < 200 || statusCode > 299;
    }

    public String getBody() {
        return body;
    }
}
