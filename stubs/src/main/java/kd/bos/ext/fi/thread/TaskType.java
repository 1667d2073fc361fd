/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.ext.fi.thread;

public enum TaskType {
    SSC_SYNC_OTHER_GROUP
}
