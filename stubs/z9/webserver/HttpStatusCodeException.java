// Stand-in for the host platform's exception carrying an HTTP status code.
package z9.webserver;

public class HttpStatusCodeException extends Exception {
    private final int statusCode;

    public HttpStatusCodeException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() { return statusCode; }
}
