/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import stubhost.views.Views;

/** The current session: the open views by page id. */
public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return Views.find(pageId);
    }

    public IPageCache getPageCache(String pageId) {
        IFormView v = Views.find(pageId);
        return v == null ? null : v.getPageCache();
    }
}
