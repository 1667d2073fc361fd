/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class DeleteEntry extends FormOperate {
}
