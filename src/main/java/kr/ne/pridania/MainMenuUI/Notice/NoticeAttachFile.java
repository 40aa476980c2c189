/*
 * Mutable holder of four public string fields, with no methods.
 */
package kr.ne.pridania.MainMenuUI.Notice;

public class NoticeAttachFile {
    public String idx;
    public String file_name;
    public String file_type;
    public String message_origin;
}
