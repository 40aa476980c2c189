/*
 * Builds one page of a three-page guide: newInstance records the page index in the fragment
 * arguments, and onCreateView reads it back to pick the layout and the HTML-formatted text for
 * that page. Only the last page wires a start button, which asks a hosting LoginActivity to hide
 * the guide.
 */
package kr.ne.pridania.MainMenuUI.Login;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import kr.ne.pridania.R;

public class GuideFragment extends Fragment {

    /**
     * Keeps the index in the arguments bundle rather than in a field, so it is still there when
     * the system recreates the fragment.
     */
    public static GuideFragment newInstance(int position){
        GuideFragment fragment = new GuideFragment();
        Bundle args = new Bundle();
        args.putInt("pagePosition", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = null;

        // getArguments() is non-null only when the fragment was built through newInstance; a
        // missing key falls back to page 0.
        int position = getArguments().getInt("pagePosition", 0);
        if (position == 0) {
            rootView = inflater.inflate(R.layout.fragment_guide_0, container, false);
            TextView tv = rootView.findViewById(R.id.guide_text_1);
            tv.setText(Html.fromHtml(getString(R.string.guide_page_1_text_1)));
        }else if(position == 1){
            rootView = inflater.inflate(R.layout.fragment_guide_1, container, false);
            TextView tv = rootView.findViewById(R.id.guide_text_1);
            tv.setText(Html.fromHtml(getString(R.string.guide_page_2_text_1)));
        }else{
            // Any index other than 0 or 1, including negative values or values above 2, lands on
            // this last page.
            rootView = inflater.inflate(R.layout.fragment_guide_2, container, false);
            TextView tv = rootView.findViewById(R.id.guide_text_1);
            tv.setText(Html.fromHtml(getString(R.string.guide_page_3_text_1)));

            View startAppBtn = rootView.findViewById(R.id.startAppBtn);
            startAppBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The instanceof check also fails when getActivity() is null after detach, so
                    // a click then does nothing.
                    if(getActivity() instanceof LoginActivity){
                        ((LoginActivity)getActivity()).hideGuidePage();
                    }
                }
            });
        }

        return rootView;
    }
}
