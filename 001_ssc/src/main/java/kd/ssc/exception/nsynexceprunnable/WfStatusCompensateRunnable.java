/*
 * Retries compensation of one exception on its own thread. On each attempt it builds a fresh
 * handler through CompensateCreateFactory and calls exceptionCompensate. It stops at the first
 * success or after retryTimes extra attempts, pausing three seconds after each failure.
 */
package kd.ssc.exception.nsynexceprunnable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.exception.compensate.CompensateHandler;
import kd.ssc.exception.dto.ExceptionDTO;
import kd.ssc.exception.factory.CompensateCreateFactory;

public class WfStatusCompensateRunnable implements Runnable {
    private ExceptionDTO dto;
    private int retryTimes;

    private final static Log log = LogFactory.getLog(WfStatusCompensateRunnable.class);

    @Override
    public void run() {
        boolean compensateStatus = false;
        // The bound is inclusive, so retryTimes 2 gives up to three attempts and retryTimes 0
        // gives one.
        for (int i = 0; i <= retryTimes; i++) {

            // If no handler exists for the code, compensateStatus stays false and the loop keeps
            // retrying until its bound.
            CompensateHandler compensateHandler = CompensateCreateFactory.getCompensateInstance(dto);
            if (compensateHandler != null) {
                compensateStatus = compensateHandler.exceptionCompensate();
            }
            if (compensateStatus) {
                break;
            }
            // The pause also runs after the last failed attempt, before the method returns.
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                log.error("线程sleep中断异常", e);
            }
        }

    }

    public WfStatusCompensateRunnable(ExceptionDTO dto, int retryTimes) {
        this.dto = dto;
        this.retryTimes = retryTimes;
    }

    public ExceptionDTO getDto() {
        return dto;
    }

    public void setDto(ExceptionDTO dto) {
        this.dto = dto;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    @Override
    public String toString() {
        return "WfStatusCompensateRunnable{" +
                "dto=" + dto +
                ", retryTimes=" + retryTimes +
                '}';
    }
}
