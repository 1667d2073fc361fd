/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.control;

import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    public void addEnterListener(SearchEnterListener listener) {
        addListener("search", listener);
    }
}
