/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.operate;

/** Named by the project only as a logger category. */
public class OpBatchExecuter {
}
