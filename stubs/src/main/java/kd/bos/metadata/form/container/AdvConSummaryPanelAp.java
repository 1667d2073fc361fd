/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class AdvConSummaryPanelAp extends ContainerAp<Object> {
}
