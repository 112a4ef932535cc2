// Stand-in for the host platform's controller helper: maps a time zone id to the controllers' canonical form.
package z9.drivers.spcore;

import org.joda.time.DateTimeZone;

public final class SpCoreDriverHelper {
    private SpCoreDriverHelper() {}

    // Aliases such as "US/Eastern" become their canonical region id ("America/New_York").
    public static String mapTimeZoneIdToControllerPreferred(String tzId) {
        return DateTimeZone.forID(tzId).getID();
    }
}
