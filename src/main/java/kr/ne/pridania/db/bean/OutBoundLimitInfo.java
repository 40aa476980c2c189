/*
 * Plain holder for a company's outgoing-call limit settings, every value kept as a String exactly
 * as it was set. The getters and setters only store and return the fields, with no parsing,
 * defaults or checks, so reading the "1" flag, the day flags, the holiday list and the time format
 * is left entirely to the callers.
 */
package kr.ne.pridania.db.bean;

/**
 * The company's outgoing-call time limit from the login meta: limit "1" turns it on, then
 * holidays, the Saturday and Sunday flags and the working hours apply.
 */
public class OutBoundLimitInfo {
    /**
     * Every field stays null until its setter runs.
     */
    private String limit;
    private String holidays;
    private String no_work_saturday;
    private String no_work_sunday;
    private String work_start_time;
    private String work_end_time;

    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public String getHolidays() {
        return holidays;
    }

    public void setHolidays(String holidays) {
        this.holidays = holidays;
    }

    public String getNo_work_saturday() {
        return no_work_saturday;
    }

    public void setNo_work_saturday(String no_work_saturday) {
        this.no_work_saturday = no_work_saturday;
    }

    public String getNo_work_sunday() {
        return no_work_sunday;
    }

    public void setNo_work_sunday(String no_work_sunday) {
        this.no_work_sunday = no_work_sunday;
    }

    public String getWork_start_time() {
        return work_start_time;
    }

    public void setWork_start_time(String work_start_time) {
        this.work_start_time = work_start_time;
    }

    public String getWork_end_time() {
        return work_end_time;
    }

    public void setWork_end_time(String work_end_time) {
        this.work_end_time = work_end_time;
    }
}
