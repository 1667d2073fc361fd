/*
 * Adds one flag to the inherited container settings, marking whether a field-set panel is preset.
 */
package kd.ssc.task.business.workbill.containercfg;

/**
 * <pre>
 * 字段集面板
 * </pre>
 *
 */
public class FieldsetPanelApCfg extends ContainerApCfg {

    /**
     * 是否为预设面板
     */
    private boolean isPreset;

    public boolean isPreset() {
        return isPreset;
    }

    public void setPreset(boolean preset) {
        isPreset = preset;
    }
}
