/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.service;

import java.util.Date;

public class TimeService {
    public Date getCurrentSystemTime() {
        return new Date();
    }
}
