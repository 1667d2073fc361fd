/*
 * Empty class marked deprecated, with no members.
 */
package kd.ssc.task.formplugin;

@Deprecated
public class TaskOrgTreeViewList{
}
