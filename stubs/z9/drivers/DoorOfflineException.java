// Stand-in for the host platform's exception for a door that cannot be reached.
package z9.drivers;

public class DoorOfflineException extends Exception {
    public DoorOfflineException(String message) { super(message); }
}
