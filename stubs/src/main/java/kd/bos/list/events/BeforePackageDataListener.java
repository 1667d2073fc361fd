/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.list.events;

import kd.bos.entity.datamodel.events.BeforePackageDataEvent;

public interface BeforePackageDataListener {
    void beforePackageData(BeforePackageDataEvent e);
}
