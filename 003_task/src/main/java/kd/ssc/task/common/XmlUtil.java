package kd.ssc.task.common;

/**
 * XML 解析工具类
 * 
 *
 */
@Deprecated
public class XmlUtil {

}
