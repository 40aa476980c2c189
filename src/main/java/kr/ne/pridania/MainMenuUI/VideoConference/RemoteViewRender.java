/*
 * Holds one remote participant's tile. It has a camera renderer and a screen-share renderer, each
 * paired with its own ProxyVideoSink made with the object, plus name, mute, admin and option-menu
 * views and a gesture detector built from the caller's listener.
 */
package kr.ne.pridania.MainMenuUI.VideoConference;

import android.content.Context;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.webrtc.SurfaceViewRenderer;

public class RemoteViewRender {

    public SurfaceViewRenderer remoteRenderer;
    public final ProxyVideoSink remoteProxyVideoSink = new ProxyVideoSink();
    public String id;
    public TextView remoteNameTextView;
    public View view;
    public RelativeLayout adminControlBtn;
    public TextView muteExtraText;
    public ImageView muteExtraImage;
    public ImageView audioMuteImage;
    public ImageView adminImg;
    public LinearLayout muteExtraLayout;
    public LinearLayout optionMenu;
    public SurfaceViewRenderer remoteScreenShareRenderer;
    public final ProxyVideoSink remoteScreenShareProxyVideoSink = new ProxyVideoSink();
    public GestureDetector gestureDetector;
    /**
     * Starts false. setScreenShareMode only stores the flag and leaves the renderers and sinks
     * untouched.
     */
    public boolean isScreenShareMode = false;

    public RemoteViewRender(Context context, GestureDetector.SimpleOnGestureListener onGestureListener)
    {
        this.gestureDetector = new GestureDetector(context, onGestureListener);
    }

    public void setScreenShareMode(boolean screenShareMode) {
        isScreenShareMode = screenShareMode;
    }

}
