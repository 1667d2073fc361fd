/*
 * Reads one custom parameter from a form view's show parameter, and throws
 * IllegalArgumentException if the show parameter or its custom-parameter map is null.
 */
package kd.ssc.task.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class FormShowParameterHelper {

    public static <T> T getParameterByKey(IFormView formView, String key) {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        if (formShowParameter == null || formShowParameter.getCustomParams() == null) {
            throw new IllegalArgumentException(
                    ResManager.loadKDString("formShowParameter参数对象为空", "FormShowParameterHelper_0", "ssc-task-formplugin"));
        }

        // The cast to T is unchecked, so a type mismatch only shows up as ClassCastException where
        // the caller assigns the result.
        return (T) formShowParameter.getCustomParam(key);
    }
}
