/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.orm.sequence;

import kd.bos.db.DBRoute;

/** Ids for a table, from the one id generator. */
public class SequenceReader {
    private final DBRoute route;

    public SequenceReader(DBRoute route) {
        this.route = route;
    }

    public DBRoute getRoute() {
        return route;
    }

    @SuppressWarnings("unchecked")
    public <T> T[] getSequences(T[] sample, String tableName, int count) {
        Object[] out = (Object[]) java.lang.reflect.Array.newInstance(sample.getClass().getComponentType(), count);
        boolean asString = sample.getClass().getComponentType() == String.class;
        for (int i = 0; i < count; i++) {
            long id = stubhost.Ids.next();
            out[i] = asString ? (Object) String.valueOf(id) : (Object) Long.valueOf(id);
        }
        return (T[]) out;
    }
}
