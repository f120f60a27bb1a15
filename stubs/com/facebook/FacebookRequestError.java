// Stand-in for the Facebook SDK's FacebookRequestError: the error of a Graph response.
package com.facebook;

public final class FacebookRequestError {
    private final int requestStatusCode;
    private final int errorCode;
    private final String errorType;
    private final String errorMessage;

    public FacebookRequestError(int requestStatusCode, int errorCode, String errorType, String errorMessage) {
        this.requestStatusCode = requestStatusCode;
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.errorMessage = errorMessage;
    }

    /**
     * Only the status has a getter, whereas the SDK also offers getErrorCode, getErrorType and
     * getErrorMessage.
     */
    public int getRequestStatusCode() { return requestStatusCode; }

    @Override
    public String toString() {
        return "{HttpStatus: " + requestStatusCode + ", errorCode: " + errorCode + ", errorType: " + errorType
                + ", errorMessage: " + errorMessage + "}";
    }
}
