package kd.ssc.task.image.pojo;

/**
 * @Description:影像详情
 */
@Deprecated
public class BaseImageInfo {
}
