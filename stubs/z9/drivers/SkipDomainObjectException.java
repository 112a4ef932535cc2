// Stand-in for the host platform's exception for a domain object deliberately left out of a sync.
package z9.drivers;

public class SkipDomainObjectException extends UnconvertableDomainObjectException {
    public SkipDomainObjectException(String message) { super(message); }
}
