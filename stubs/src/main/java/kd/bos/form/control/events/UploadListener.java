/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.control.events;

import java.util.EventListener;

public interface UploadListener extends EventListener {
    default void beforeUpload(BeforeClickEvent evt) {
    }

    default void upload(UploadEvent evt) {
    }

    default void afterUpload(UploadEvent evt) {
    }

    default void remove(UploadEvent evt) {
    }

    default void afterRemove(UploadEvent evt) {
    }
}
