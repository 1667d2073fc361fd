/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractReportColumn {
    private LocaleString caption;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
