/*
 * Plain holder pairing a phone number with a name, company name and source tag, filled field by
 * field or through the four-argument constructor.
 */
package kr.ne.pridania.db.bean;

public class UserNumberName {
    public String number;
    public String name;
    public String company_name;
    public String which_from;

    public UserNumberName() {
    }

    public UserNumberName(String number, String name, String company_name, String which_from) {
        this.number = number;
        this.name = name;
        this.company_name = company_name;
        this.which_from = which_from;
    }
}
