/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterKeyValueCollection;

/** The filter-panel values a page cached: the common and the other (scheme) filter values. */
public class CachedFilterValues {
    private final Group commonFilterValues = new Group();
    private final Group otherFilterValues = new Group();

    public Group getCommonFilterValues() {
        return commonFilterValues;
    }

    public Group getOtherFilterValues() {
        return otherFilterValues;
    }

    public static class Group {
        private final List<FilterKeyValueCollection> filterValueCollection = new ArrayList<>();

        public List<FilterKeyValueCollection> getFilterValueCollection() {
            return filterValueCollection;
        }
    }
}
