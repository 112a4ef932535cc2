// Stand-in for the host platform's null-safe helpers.
package z9.util;

import java.util.Objects;

public final class NullSafe {
    private NullSafe() {}

    public static boolean equals(Object a, Object b) { return Objects.equals(a, b); }
}
