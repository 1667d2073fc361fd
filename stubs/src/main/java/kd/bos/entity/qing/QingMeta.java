/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;

public class QingMeta {
    private final List<Field> columns = new ArrayList<>();

    public void addColumn(Field field) {
        columns.add(field);
    }

    public List<Field> getColumns() {
        return columns;
    }
}
