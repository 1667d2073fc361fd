/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.ext.fi.fatvs.skilldata;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SkillRunResult {
    private List<?> data = new ArrayList<>();
    private Date date;
    private int failCount;
    private int totalCount;

    public List<?> getData() { return data; }
    public void setData(List<?> data) { this.data = data; }
    public Date getDate() { return date; }
    public void setDate(Date date) { this.date = date; }
    public int getFailCount() { return failCount; }
    public void setFailCount(int failCount) { this.failCount = failCount; }
    public int getTotalCount() { return totalCount; }
    public void setTotalCount(int totalCount) { this.totalCount = totalCount; }
}
