package kd.ssc.task.common;

/**
 *	已废弃
 */
@Deprecated
public class Dom4jUtil {
}
