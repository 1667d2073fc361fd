/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "%s");
    public static final ErrorCode sQL = new ErrorCode("bos.sQL", "%s");
    public static final ErrorCode fulltextException = new ErrorCode("bos.fulltextException", "%s");
    public static final ErrorCode entityMetaDataNotExist = new ErrorCode("bos.entityMetaDataNotExist", "%s");
}
