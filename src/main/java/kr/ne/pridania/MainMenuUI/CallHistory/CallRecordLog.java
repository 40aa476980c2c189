/*
 * Plain holder for one call-recording log entry: parties, times, file name and path.
 */
package kr.ne.pridania.MainMenuUI.CallHistory;

public class CallRecordLog {
    public String called_id;
    public String caller_id;
    public String starttime;
    public long   unix_start_time;
    public String filename;
    public String path;
    public String callcenterseq;
    public long   unix_end_time;
}
