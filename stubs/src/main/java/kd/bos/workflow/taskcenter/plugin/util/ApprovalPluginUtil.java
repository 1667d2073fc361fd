/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.workflow.taskcenter.plugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public class ApprovalPluginUtil {
    /** Extra filters on the person list of approval dialogs: this host adds none. */
    public static List<QFilter> addPersonFiltersCustomEvent(IFormView view, Object args) {
        List<QFilter> out = new ArrayList<>();
        return out;
    }
}
