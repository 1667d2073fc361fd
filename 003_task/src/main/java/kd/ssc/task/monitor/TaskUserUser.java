package kd.ssc.task.monitor;

/**
 * One picked task user in the monitor's assignee picker: the task user row id (tu), the user it
 * stands for (u) and that user's name (n). Lists of these are kept in the page cache as JSON, so
 * the short names are also the JSON keys.
 */
public class TaskUserUser {

    public long tu;
    public long u;
    public String n;

    public TaskUserUser() {
    }

    public TaskUserUser(long tu, long u, String n) {
        this.tu = tu;
        this.u = u;
        this.n = n;
    }

    public long getTu() {
        return tu;
    }

    public void setTu(long tu) {
        this.tu = tu;
    }

    public long getU() {
        return u;
    }

    public void setU(long u) {
        this.u = u;
    }

    public String getN() {
        return n;
    }

    public void setN(String n) {
        this.n = n;
    }
}
