// Stand-in for the host platform's object model helpers.
package z9.meta;

import org.hibernate.Hibernate;

public final class ObjectModel {
    public static final String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZZ";

    private ObjectModel() {}

    // Unwraps a Hibernate proxy, then casts; null when the object is not of that class.
    public static <T> T proxySafeCast(Object o, Class<T> clazz) {
        Object real = Hibernate.unproxy(o);
        return clazz.isInstance(real) ? clazz.cast(real) : null;
    }
}
