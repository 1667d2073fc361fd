/*
 * After binding, presets the "scenter" field from the "sscId" custom parameter, but only when that
 * parameter is not blank.
 */
package kd.ssc.task.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;

import org.apache.commons.lang3.StringUtils;

public class DisModeEditPlugin extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String sscId = (String) this.getView().getFormShowParameter().getCustomParam("sscId");
        if (StringUtils.isNotBlank(sscId)) {
            this.getModel().setValue("scenter", sscId);
        }
    }

}
