/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    public void addUploadListener(UploadListener listener) {
        addListener("upload", listener);
    }
}
