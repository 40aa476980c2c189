/*
 * Sign-up constants: the two modes SignUpActivity switches between, two TERMS_ values and a
 * default recommend code.
 */
package kr.ne.pridania.MainMenuUI.GoodTelSignUp;

public class SignUpUtil {

    public static final int SIGN_UP_MODE_LOCAL = 0;
    public static final int SIGN_UP_MODE_OVERSEAS = 1;
    public static final int TERMS_USING = 0;
    public static final int TERMS_PERSONAL_INFOMATION = 1;
    public static final String SIGN_UP_DEFAULT_RECOMMAND_CODE = "10020";


}
