/*
 * A deprecated empty subclass; all of its behaviour is inherited from ISSCXMLTrans.
 */
package kd.ssc.task.common;

@Deprecated
public class SSCXMLTrans extends ISSCXMLTrans {
	/**************承载为原来的实体，实际实现为ISSCXMLTrans***********/
}
