/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.workflow.design.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Base of workflow dialogs: a form plugin. */
public class AbstractWorkflowPlugin extends AbstractFormPlugin {
}
