package kd.ssc.task.image.pojo;

/**
 * @Description:影像分页列表
 */
@Deprecated
public class BaseImageList {
}
