package kr.ne.pridania.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowDialog;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.R;
import kr.ne.pridania.MainMenuUI.Home.*;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ProbeStartTmp {
    @Test
    public void probe() throws Exception {
        MainActivity main = JobSupport.loginToMain().get();
        JobSupport.waitFor(() -> false, 1000);
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.container);
        System.out.println("FRAG " + home);
        View root = main.getWindow().getDecorView();
        System.out.println("ROOT " + root.getWidth() + "x" + root.getHeight());
        org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        System.out.println("ROOT " + root.getWidth() + "x" + root.getHeight());
        for (Fragment f : home.getChildFragmentManager().getFragments()) {
            System.out.println("CHILD " + f);
            if (f instanceof HomeMenuPageFragment) {
                RecyclerView rv = f.getView().findViewById(R.id.recyclerView);
                System.out.println("  items " + rv.getAdapter().getItemCount() + " children " + rv.getChildCount() + " h " + rv.getHeight()+ " vp " + home.getView().findViewById(R.id.homeMenuPager).getHeight());
            }
        }
        android.widget.LinearLayout quick = main.findViewById(R.id.subMenu);
        System.out.println("QUICK " + quick.getChildCount() + " shown " + quick.isShown());
        for (int i = 0; i < quick.getChildCount(); i++) {
            android.widget.TextView tv = quick.getChildAt(i).findViewById(R.id.quick_menu_name);
            System.out.println("  q " + tv.getText());
        }
    }
}
