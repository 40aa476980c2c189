/*
 * Holds one key name, MODE, and five integer codes for contact adapter modes.
 */
package kr.ne.pridania.MainMenuUI.Contact;

public interface ContactAdapterModeInterface {

    String MODE = "contactMode";

    int CONTACT_MODE_NORMAL = 0;
    int CONTACT_MODE_DELETE = 1;
    int CONTACT_MODE_DIAL_SELECT = 2;
    int CONTACT_MODE_ADD_SELECT = 3;
    int CONTACT_MODE_MULTI_SELECT = 4;
}
