// Stand-in for the host platform's modifiers that apply when a cred is used at a door.
package z9.drivers.access;

public class DoorAccessModifiers {
    private final Boolean firstCredUnlock;

    public DoorAccessModifiers(Boolean firstCredUnlock) { this.firstCredUnlock = firstCredUnlock; }

    public Boolean getFirstCredUnlock() { return firstCredUnlock; }
}
