/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
