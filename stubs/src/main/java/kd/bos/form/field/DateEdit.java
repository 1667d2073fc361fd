/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {
    public void setMaxDate(Date date) {
        putState("maxDate", date);
    }

    public void setMinDate(Date date) {
        putState("minDate", date);
    }
}
