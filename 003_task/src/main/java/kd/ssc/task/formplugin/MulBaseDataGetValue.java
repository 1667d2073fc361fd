package kd.ssc.task.formplugin;

/**
 * &#x591A;&#x91CD;&#x57FA;&#x7840;&#x8D44;&#x6599;
 * 
 */
@Deprecated
public class MulBaseDataGetValue{

}
