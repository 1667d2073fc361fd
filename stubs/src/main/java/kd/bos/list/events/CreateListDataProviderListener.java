/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public interface CreateListDataProviderListener {
    void createListDataProvider(BeforeCreateListDataProviderArgs args);
}
