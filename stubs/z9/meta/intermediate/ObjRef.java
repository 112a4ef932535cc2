// Stand-in for the host platform's log formatter of any domain object.
package z9.meta.intermediate;

import z9.om.IntUnique;

public class ObjRef {
    private final String text;

    public ObjRef(Class<?> clazz, Object o) {
        text = clazz.getSimpleName() + "[unid=" + (o instanceof IntUnique ? ((IntUnique) o).getUnid() : null) + "]";
    }

    public ObjRef(Object o) { this(org.hibernate.Hibernate.getClass(o), o); }

    @Override
    public String toString() { return text; }
}
