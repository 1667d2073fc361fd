/*
 * Tree list plugin for task organisations, marked deprecated, with no behaviour of its own.
 */
package kd.ssc.task.formplugin;

import kd.bos.list.plugin.AbstractTreeListPlugin;

@Deprecated
public class TaskOrgListPlugin extends AbstractTreeListPlugin{}
