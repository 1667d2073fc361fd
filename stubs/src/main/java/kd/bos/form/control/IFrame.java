/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.control;

import kd.bos.entity.IFrameMessage;

public class IFrame extends Control {
    public void setSrc(String src) {
        putState("src", src);
    }

    public void postMessage(IFrameMessage message) {
        putState("message", message);
    }
}
