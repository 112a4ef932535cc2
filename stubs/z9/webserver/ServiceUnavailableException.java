// Stand-in for the host platform's 503 Service Unavailable exception.
package z9.webserver;

public class ServiceUnavailableException extends HttpStatusCodeException {
    public ServiceUnavailableException(String message) { super(503, message); }
}
