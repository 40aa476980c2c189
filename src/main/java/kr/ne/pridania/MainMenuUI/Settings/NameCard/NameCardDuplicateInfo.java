/*
 * Pairs a phone number with an end time held as a long.
 */
package kr.ne.pridania.MainMenuUI.Settings.NameCard;

public class NameCardDuplicateInfo {
    public String phoneNumber;
    public long endTime;
}
