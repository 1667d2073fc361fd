/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;

public class Image extends Control {
    public void setUrl(String url) {
        putState("url", url);
    }

    public String getUrl() {
        Object v = getStateValue("url");
        return v == null ? null : v.toString();
    }

    public void addUploadListener(UploadListener listener) {
        addListener("upload", listener);
    }
}
