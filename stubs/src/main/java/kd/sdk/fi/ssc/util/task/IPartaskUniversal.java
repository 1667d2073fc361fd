/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.sdk.fi.ssc.util.task;

public interface IPartaskUniversal {
    boolean isStartInProcessing(long taskid) throws Exception;

    boolean isParTaskOnProcessing(long taskid);

    boolean isParTaskCompleted(long taskid);
}
