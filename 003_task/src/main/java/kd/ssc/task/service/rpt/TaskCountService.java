/*
 * Declares countTask, which implementations use to recompute and store task statistics.
 */
package kd.ssc.task.service.rpt;

public interface TaskCountService {

	/**
 * 统计任务
 */
void countTask();

}
