// Stand-in for the host platform's notice of one changed database object.
package z9.db;

public class DbChange {
    private final DbChangeOp op;
    private final Class<?> clazz;
    private final int unid;

    public DbChange(DbChangeOp op, Class<?> clazz, int unid) {
        this.op = op;
        this.clazz = clazz;
        this.unid = unid;
    }

    public DbChangeOp getOp() { return op; }
    public Class<?> getClazz() { return clazz; }
    public int getUnid() { return unid; }

    @Override
    public String toString() { return "DbChange[" + op + " " + clazz.getSimpleName() + " unid=" + unid + "]"; }
}
