/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.list;

import kd.bos.entity.filter.FilterParameter;

public class ListFilterParameter extends FilterParameter {
}
