// Stand-in for the host platform's door name builder.
package z9.db.importexport.demodata;

public final class DoorNamer {
    private DoorNamer() {}

    public static String buildDoorName(String prefix, String devTypeText) { return prefix + devTypeText; }
}
