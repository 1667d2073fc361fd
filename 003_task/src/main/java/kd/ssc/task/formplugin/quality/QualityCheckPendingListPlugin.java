/*
 * Before the form opens, the shared license utility runs a group license check against the
 * task_qcpendingreason entity.
 */
package kd.ssc.task.formplugin.quality;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.ssc.task.util.SscLicenseUtil;

public class QualityCheckPendingListPlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        SscLicenseUtil.checkGroupLicense5_0(e,"task_qcpendingreason");
    }
}
