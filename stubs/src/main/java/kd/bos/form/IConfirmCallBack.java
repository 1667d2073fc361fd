/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {
    void confirmCallBack(MessageBoxClosedEvent evt);
}
