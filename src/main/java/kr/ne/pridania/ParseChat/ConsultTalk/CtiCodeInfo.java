/*
 * Holder of package-private string fields, with no logic of its own.
 */
package kr.ne.pridania.ParseChat.ConsultTalk;

public class CtiCodeInfo {

    String userid;
    String company;
    String user_code;
    String user_code_name;
    String cycle;
    String idx;
    String orders;
    String code_gb;
    String codes;
}
