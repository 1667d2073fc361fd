/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.fi.bd.mircoservice.result;

import kd.bos.exception.ErrorCode;

public class BaseErrorCode {
    public static final ErrorCode FAILURE = new ErrorCode("failure", "failure");
    public static final ErrorCode SUCCESS = new ErrorCode("success", "success");
}
