package kd.ssc.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Holds the default text, the resource id and the resource group of an enum caption, so the
 * caption is looked up in the current language each time it is shown rather than fixed when the
 * enum is loaded.
 */
public class MultiLangEnumBridge {

    private final String description;

    private final String resourceID;

    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String getDescription() {
        return description;
    }

    public String getResourceID() {
        return resourceID;
    }

    public String getSystemType() {
        return systemType;
    }

    /**
     * The caption in the current language; the default text when the resource has none.
     */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType, new Object[0]);
    }
}
