/*
 * Plain holder of one call's counterpart name and number, times, duration and status, all stored
 * as strings.
 */
package kr.ne.pridania.MainMenuUI.CallHistory;

public class CallListInfo {
    public String oppName;
    public String oppNum;
    public String makeCallTime;
    public String makeCallTimeUTC;
    public String inCallTime;
    public String callEndTime;
    public String callEndTimeUTC;
    public String callDuration;
    public String callStatus;
    public String callStartTime;
}
