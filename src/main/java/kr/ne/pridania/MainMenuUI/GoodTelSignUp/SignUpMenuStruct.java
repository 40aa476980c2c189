/*
 * Pairs a sign-up step's position with the Fragment class that SignUpActivity instantiates for
 * that step.
 */
package kr.ne.pridania.MainMenuUI.GoodTelSignUp;

import androidx.fragment.app.Fragment;


public class SignUpMenuStruct {
    public int position;
    public Class<? extends Fragment> fragment;

    public SignUpMenuStruct(int position, Class<? extends Fragment> fragment){
        this.position = position;
        this.fragment = fragment;
    }
}
