package kd.ssc.task.common;

/**
 *	已废弃
 */
@Deprecated
public abstract class ISSCXMLTrans {
}
