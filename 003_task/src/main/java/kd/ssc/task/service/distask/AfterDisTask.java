/*
 * Callback run after task dispatch through a single argument-free handle method.
 */
package kd.ssc.task.service.distask;

public interface AfterDisTask {

	void handle();

}
