// Stand-in for the Facebook SDK's Graph response: carries the error of a failed request, or none.
package com.facebook;

public class GraphResponse {

    /**
     * Why a request failed.
     */
    public static class RequestError {
        private final String errorMessage;

        RequestError(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

    private final RequestError error;

    GraphResponse(RequestError error) {
        this.error = error;
    }

    /**
     * @return null when the request succeeded.
     */
    public RequestError getError() {
        return error;
    }
}
