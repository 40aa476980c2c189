/*
 * Plain holder for one call's statistics as JSON strings, plus the caller id and start and end
 * times, which all default to empty or 0.
 */
package kr.ne.pridania.CallUI;

public class CallRTCInfo {
    public CallRTCInfo() {
    }

    public String json_connectionStat = "";
    public String json_videoSendStat = "";
    public String json_videoRecvStat = "";
    public String json_bweStat = "";

    public String caller_id = "";
    public String start_time = "";
    public String end_time = "";
    public long start_time_long = 0;
}
