/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.workflow.service.archive;

import kd.bos.form.IFormView;

/** Archive routing: this host keeps no archive, so a view needs no route (nothing to inject). */
public class ArchiveFormService {
    public static ArchiveFormService create() {
        return new ArchiveFormService();
    }

    public void injectArchiveRouteInfo(IFormView view) {
    }
}
