/*
 * Registers SmartQualitySchemeSaveValidatorPlugin on the save operation, so each scheme being
 * saved passes through its required-field and range checks first.
 */
package kd.ssc.task.formplugin.smartqualitycheck;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * @Description 智能质检方案保存插件
 */
public class SmartQualitySchemeSavePlugin extends AbstractOperationServicePlugIn {
    /**
     * 新增操作校验插件
     *
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SmartQualitySchemeSaveValidatorPlugin());
    }
}
