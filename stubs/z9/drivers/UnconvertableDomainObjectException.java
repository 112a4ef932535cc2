// Stand-in for the host platform's exception for a domain object that cannot be converted for a device.
package z9.drivers;

public class UnconvertableDomainObjectException extends Exception {
    public UnconvertableDomainObjectException(String message) { super(message); }
}
