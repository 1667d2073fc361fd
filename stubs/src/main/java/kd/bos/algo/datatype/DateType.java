/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DateType extends DataType {
    public DateType() {
        super("Date", java.sql.Types.DATE);
    }
}
