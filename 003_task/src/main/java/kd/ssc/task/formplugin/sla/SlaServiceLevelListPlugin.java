/*
 * Turns off the new filter style for the service level list when its filter container is set flat.
 */
package kd.ssc.task.formplugin.sla;

import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 服务水平列表
 */
public class SlaServiceLevelListPlugin extends AbstractListPlugin {
    @Override
    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        args.setNewFilter(false);
    }
}
