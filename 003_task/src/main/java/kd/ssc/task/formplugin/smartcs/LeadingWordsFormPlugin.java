/*
 * Caps the entryentity grid at six rows. Before a new-entry operation runs, a count of six or more
 * shows a tip and cancels the operation.
 */
package kd.ssc.task.formplugin.smartcs;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 引导语插件-添加引导语
 */
public class LeadingWordsFormPlugin extends AbstractFormPlugin{

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof NewEntry){
            int entryCount = this.getModel().getEntryRowCount("entryentity");
            // With 5 rows the add proceeds and leaves 6; with 6 rows the next add is cancelled.
            if (entryCount>=6){
                this.getView().showTipNotification(ResManager.loadKDString("最多只允许保存6个引导语。",
                        "LeadingWordsFormPlugin_0","ssc-task-formplugin",new Object[0]));
                args.setCancel(true);
            }
        }
    }
}
