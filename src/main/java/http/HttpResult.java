/*
 * Wraps one status code, which is set in the constructor, never changed, and read through
 * getStatusCode.
 */
package http;

/**
 * Status of one HTTP exchange.
 */
public class HttpResult {
    private final int statusCode;

    public HttpResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
