package kd.ssc.task.common;

import java.io.Serializable;

/**
 * 已废弃
 */
@Deprecated
public class DeleteImageMessage implements Serializable {
}
