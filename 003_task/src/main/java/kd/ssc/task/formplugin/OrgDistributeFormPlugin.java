package kd.ssc.task.formplugin;

/**
 * 职能范围绑定组织的插件
 * 
 */
@Deprecated
public class OrgDistributeFormPlugin {

}
