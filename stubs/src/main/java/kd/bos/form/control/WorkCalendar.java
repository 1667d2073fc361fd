/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A work calendar: the year shown, the work-day data set on it, the dates the user picked. */
public class WorkCalendar extends Control {
    private int year;
    private List<Map<String, String>> workDataList = new ArrayList<>();
    private final List<String> dateList = new ArrayList<>();

    public void setYear(int year) {
        this.year = year;
        putState("year", year);
    }

    public int getYear() {
        return year;
    }

    public void setWorkDataList(List<Map<String, String>> workDataList) {
        this.workDataList = workDataList == null ? new ArrayList<Map<String, String>>() : workDataList;
    }

    public List<Map<String, String>> getWorkDataList() {
        return workDataList;
    }

    /** Sends the year and work-day data to the calendar. */
    public void setData() {
        putState("data", new ArrayList<>(workDataList));
    }

    public List<String> getDateList() {
        return dateList;
    }

    /** The dates the user picked (the runner sets them). */
    public void setDateList(List<String> dates) {
        dateList.clear();
        if (dates != null) {
            dateList.addAll(dates);
        }
    }
}
