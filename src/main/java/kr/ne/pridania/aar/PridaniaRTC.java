/*
 * Drives one WebRTC peer connection for an audio or video call and passes session descriptions to
 * the app through local broadcasts. initWithFactory must run first: it picks a STUN server from
 * the company name and preferences, builds the connection and adds the local audio track, plus a
 * camera track on video calls. An offer call or a remote-offer call then sets the broadcast action
 * and the candidate list. The SdpObserver callbacks then apply descriptions and create answers,
 * and once enough ICE candidates have arrived they splice them into the local SDP and broadcast it
 * once under that action. Remote SDP gets H264 moved to the front, has m=image and a=T38Fax lines
 * removed, and has its candidate lines re-added as IPv6 candidates, with flags such as
 * alreadySendSdp, fromSetRemoteOffer and mLocalInactive carrying state between public calls and
 * asynchronous callbacks.
 */
package kr.ne.pridania.aar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import inet.ipaddr.IPAddress;
import inet.ipaddr.IPAddressString;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Serves as both the SDP observer and the peer-connection observer of the connection it creates,
 * so every create, set, signaling and ICE callback of that connection lands in this one instance.
 */
public class PridaniaRTC implements SdpObserver, PeerConnection.Observer {
    private static final String TAG = "VoipInterface_PridaniaRTC";

    public static final String AUDIO_TRACK_ID = "skyrtc_audio";
    public static final String VIDEO_TRACK_ID = "skyrtc_video";
    /**
     * Fallback capture settings, used when the resolution or fps preference has the wrong number
     * of tokens or cannot be parsed.
     */
    private static final int DEFAULT_VIDEO_WIDTH = 1280;
    private static final int DEFAULT_VIDEO_HEIGHT = 720;
    private static final int DEFAULT_VIDEO_FPS = 30;
    /**
     * Codec name matched against a=rtpmap lines by preferCodec; the match is exact and
     * case-sensitive.
     */
    private static final String VIDEO_CODEC_H264 = "H264";

    /**
     * STUN URIs, one per build company; initWithFactory picks one by company name and falls back
     * to this first entry.
     */
    private static final String STUN_SERVER_PRIDANIA = "stun:rtc.provider1.example:3478";
    private static final String TURN_SERVER_PRIDANIA = "turn:rtc.provider1.example:3478";

    private static final String STUN_SERVER_GOODTELECOM = "stun:rtc.provider2.example:3478";
    private static final String TURN_SERVER_GOODTELECOM = "turn:rtc.provider2.example:3478";
    private static final String STUN_SERVER_GOODTELECOM_BIZ = "stun:erp.provider3.example:3478";
    private static final String TURN_SERVER_GOODTELECOM_BIZ = "turn:erp.provider3.example:3478";

    private static final String STUN_SERVER_EDRA = "stun:webrtc.provider4.example:3478";
    private static final String TURN_SERVER_EDRA = "turn:webrtc.provider4.example:3478";

    private static final String STUN_SERVER_LETS070 = "stun:rtc.provider5.example:3478";
    private static final String TURN_SERVER_LETS070 = "turn:rtc.provider5.example:3478";

    /**
     * VIDEO adds a camera track and the H264 reordering of SDP; AUDIO uses only the audio track.
     */
    public enum RTCType
    {
        AUDIO,VIDEO
    }

    private VideoCapturer videoCapturer;
    private Context context;
    private RTCACTION rtcaction;
    private RTCType rtcType;
    /**
     * True after stopVideoSource has stopped capture; startVideoSource restarts only when it is
     * set, so repeated stop or start calls do nothing.
     */
    private boolean videoCapturerStopped;
    private EglBase rootEglBase;
    private SurfaceTextureHelper surfaceTextureHelper;

    /**
     * Created in initWithFactory; the offer, answer, close and callback paths all dereference it.
     */
    private PeerConnection mPeerConnection;

    private VideoTrack localVideoTrack;
    private AudioTrack localAudioTrack;
    /**
     * Set by onAddTrack or onAddStream when the remote side sends video; setRemoteRenderer
     * attaches sinks to it.
     */
    private VideoTrack remoteVideoTrack;

    private VideoSource videoSource;

    private MediaConstraints inactiveConstraints = new MediaConstraints();
    private MediaConstraints sdpMediaConstraints = new MediaConstraints();//sdp 생성 조건

    private LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<PeerConnection.IceServer>();//Stun Turn

    private SessionDescription localSdp = null; // either offer or answer SDP
    /**
     * Locally gathered ICE candidates. PridaniaRTC_CreateLocalOffer allocates a fresh list each
     * time and PridaniaRTC_SetRemoteoffer only when it is null. It must exist before any SDP
     * callback, because onCreateSuccess and onSetSuccess read its size.
     */
    private ArrayList<IceCandidate> mCandiate = null;
    /**
     * Capture size and frame rate; setCameraCaptureSize overwrites them from preferences before
     * capture starts.
     */
    private int videoWidth = DEFAULT_VIDEO_WIDTH;
    private int videoHeight = DEFAULT_VIDEO_HEIGHT;
    private int videoFps = DEFAULT_VIDEO_FPS;

    /**
     * Set to 1 by the hold offer; PridaniaRTC_SetRemoteAnswer then skips the next answer and
     * resets it to 0.
     */
    private int mLocalInactive = 0; //for Local Hold.

    private String preferredVideoCodec = VIDEO_CODEC_H264;

    /**
     * End candidate collection: one fires 500 ms after gathering starts, the other 200 ms after
     * both a UDP and a TCP host candidate have been seen.
     */
    private Timer mCheckGatherEndTimer, mFind_UDP_TCP_Timer;
    private String mWantCandidateAddress = "";
    /**
     * Intent action for the next SDP broadcast. WebRtcEventCast clears it after sending, so each
     * action yields at most one broadcast until a public call sets it again.
     */
    private String mBroadCastname = null;
    /**
     * Set once the candidate-enriched SDP has been built and sent. It is cleared only in
     * initWithFactory, so that path runs at most once per initialisation.
     */
    private boolean alreadySendSdp = false;
    /**
     * Set by PridaniaRTC_Close so getStats no longer calls into the disposed connection.
     */
    private boolean isClosed = false;

    /**
     * Company name from initWithFactory; it selects the STUN server there and the server domain in
     * getIPv6ServerAddress.
     */
    private String buildCompany;

    /**
     * True only while a forced remote offer is being applied; onSetFailure then broadcasts the
     * last local SDP. Every other public call clears it.
     */
    private boolean fromSetRemoteOffer = false;

    /**
     * Related address taken from the first server-reflexive candidate; used to recognise the UDP
     * host candidate it was mapped from.
     */
    private String capInternetAddress = "";
    /**
     * Set when a UDP host candidate on that address, or any TCP host candidate, is seen; both
     * together start mFind_UDP_TCP_Timer.
     */
    private boolean findUDP = false;
    private boolean findTCP = false;

    public enum RTCACTION
    {
        SEND,RECEIVE
    }

    /**
     * Only stores its arguments; nothing else works until initWithFactory has run.
     */
    public PridaniaRTC(Context context, RTCType type, RTCACTION action)
    {
        this.context = context;
        rtcType = type;
        rtcaction = action;
    }

    public RTCType getRtcType() {
        return rtcType;
    }

    public RTCACTION getRtcaction() {
        return rtcaction;
    }

    /**
     * Logs at a level chosen by tag: above 4 verbose, 4 debug, 3 info, 2 warning, and anything
     * lower (1, 0, negatives) error. Element 1 of a fresh stack trace is the caller of TraceLog,
     * so its class, method and line number are appended in angle brackets. Carriage returns are
     * stripped first so multi-line SDP logs cleanly, and any exception while logging is swallowed.
     */
    private void TraceLog(int tag, String msg)
    {
        try
        {
            msg = msg.replaceAll("\r","");

            StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
            String strLog = stackTraceElements[1].getClassName()+"."+stackTraceElements[1].getMethodName() + "." + stackTraceElements[1].getLineNumber();
            if( tag > 4)
            {
                LogHelper.v(TAG, msg+"<"+strLog+">");
            }
            else if( tag == 4 )
            {
                LogHelper.d(TAG, msg+"<"+strLog+">");
            }
            else if( tag == 3 )
            {
                LogHelper.i(TAG, msg+"<"+strLog+">");
            }
            else if( tag == 2 )
            {
                LogHelper.w(TAG, msg+"<"+strLog+">");
            }
            else
            {
                LogHelper.e(TAG,msg+"<"+strLog+">");
            }
        }catch(Exception ex)
        {
        }
    }

    /**
     * Sends the SDP text as the "sdp" extra of an intent whose action is mBroadCastname, through
     * LocalBroadcastManager, then clears the action. Later calls return at the null check until a
     * public method sets a new action, which keeps the several callbacks that call this from
     * sending more than one SDP per exchange.
     */
    private void WebRtcEventCast(String sdpDescription){
        TraceLog(3,"WebRtcEventCast mBroadCastname = " + mBroadCastname);
        if(mBroadCastname == null) return;
        String msg = new String(sdpDescription);
        Intent intent = new Intent(mBroadCastname);
        intent.putExtra("sdp", msg);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        mBroadCastname = null;//한번만 허용.
    }

    //SdpObserver Override ********************************************************************************************
    @Override
    public void onCreateSuccess(final SessionDescription origSdp) {
        // Runs after createOffer or createAnswer. On video calls the m=video payload list is first
        // reordered to put H264 first, and the reordered text is what gets applied and broadcast.
        TraceLog(3, "onCreateSuccess local sdp.description = \n" + origSdp.description);
        String sdpDescription = origSdp.description;
        if ( rtcType == RTCType.VIDEO ) {
            sdpDescription = preferCodec(sdpDescription, preferredVideoCodec, false);
        }

        localSdp = new SessionDescription(origSdp.type, sdpDescription);
        // Applying the description triggers onSetSuccess and lets the connection start gathering
        // candidates, whose end is handled by onFinishIceCandiate.
        mPeerConnection.setLocalDescription(this, localSdp);
        // The list is normally non-empty only when candidates survive from an earlier exchange,
        // such as a hold, resume or remote re-offer. The SDP is then broadcast as created, without
        // waiting for gathering and without the extra a= lines that onFinishIceCandiate adds.
        if(mCandiate.size() > 0)
        {
            TraceLog(3, "onCreateSuccess sdp.description mCandiate.size() > 0");
            WebRtcEventCast(localSdp.description);
        }
    }
    @Override
    public void onSetSuccess() {
        //Set Offer or Answer Completed
        TraceLog(3,"onSetSuccess : " + mPeerConnection.signalingState() );
        // Runs after both local and remote descriptions are set, so the signaling state tells
        // which one. HAVE_LOCAL_OFFER means our offer was just applied: it is broadcast here if
        // candidates are already known, otherwise the gathering path sends it later.
        if(mPeerConnection.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER )
        {
            LogHelper.e(TAG, "onSetSuccess HAVE_LOCAL_OFFER");
            if( mCandiate.size() > 0 )
            {
                TraceLog(3,"onSetSuccess mCandiate.size() > 0 ");
                WebRtcEventCast(localSdp.description);
            }
        }
        else if(mPeerConnection.signalingState() == PeerConnection.SignalingState.HAVE_REMOTE_OFFER )
        {
            LogHelper.e(TAG, "onSetSuccess HAVE_REMOTE_OFFER");
            mPeerConnection.createAnswer(this,sdpMediaConstraints);
        }
    }
    @Override
    public void onCreateFailure(String s) {
        // A failed offer or answer creation is only logged; no SDP is broadcast for it.
        TraceLog(1,"onCreateFailure : " + s );
    }
    @Override
    public void onSetFailure(String error) {
        TraceLog(1,"onSetFailure : " + error);
        // Only a forced remote offer reaches this fallback. The last local SDP, if any, is
        // broadcast so the broadcast receiver still gets a description, and the flag is cleared so
        // a later failure does not repeat it.
        if( fromSetRemoteOffer ) {
            TraceLog(1,"onSetFailure from fromSetRemoteOffer");
            if (localSdp != null) {
                TraceLog(1,"onSetFailure ===>>>> force set...remote" );
                WebRtcEventCast(localSdp.description);
            }
           fromSetRemoteOffer = false;
        }
    }
    //SdpObserver Override End ****************************************************************************************


    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        TraceLog(3, "onSignalingChange : " + signalingState);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        TraceLog(3, "onIceConnectionChange : " + iceConnectionState);
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        TraceLog(3, "onIceGatheringChange : " + iceGatheringState);
        // Each GATHERING report starts a one-shot 500 ms timer. If no candidate has arrived by
        // then it returns without rescheduling, leaving the COMPLETE report or the UDP/TCP check
        // in onIceCandidate to finish.
        if( iceGatheringState == PeerConnection.IceGatheringState.GATHERING ) {
            mCheckGatherEndTimer = new Timer();
            mCheckGatherEndTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                if( mCandiate.size() == 0 )
                {
                    LogHelper.e(TAG, "mCheckGatherEndTimer finished.. but mCandiate size 0.. wait");
                    return;
                }
                onFinishIceCandiate("mCheckGatherEndTimer");
                }
            },500);
        }
        // COMPLETE finishes at once unless a timer already did; onFinishIceCandiate repeats the
        // alreadySendSdp check under its locks.
        if(mCandiate != null && iceGatheringState == PeerConnection.IceGatheringState.COMPLETE ) {
            if (!alreadySendSdp )
            {
                onFinishIceCandiate("onIceGatheringChange COMPLETE");
            }
        }
    }
    /**
     * Builds the final local SDP and broadcasts it at most once, since timer threads and WebRTC
     * callbacks can call in together. alreadySendSdp is checked while holding both this object's
     * lock and the candidate list's lock. It needs localSdp from onCreateSuccess; any exception
     * while rebuilding is logged and nothing is sent.
     */
    synchronized private void onFinishIceCandiate(String func)
    {
        synchronized( mCandiate )
        {
            if( alreadySendSdp )
                return;
            LogHelper.e(TAG, "onFinishIceCandiate from "+ func);
            alreadySendSdp = true;

            // Collected candidates are appended after the m=audio line.
            StringBuilder cadiditerdp = new StringBuilder();
            for (IceCandidate candidate : mCandiate){
                // Each candidate becomes "a=" plus its candidate.sdp, giving lines such as
                // a=candidate:... 1 udp ...; the whole block is inserted right after every m=audio
                // line.
                cadiditerdp.append(String.format("a=%s\r\n", candidate.sdp));
            }
            try
            {
                // Lines are split on CRLF and rebuilt with CRLF after each, so the result always
                // ends with a line break; m=video and all other lines are copied unchanged.
                String[] links = localSdp.description.split("\r\n");
                StringBuilder sdpdescription = new StringBuilder();
                for (int i = 0; i < links.length; i++) {
                    if (links[i].startsWith("m=audio")) {
                        sdpdescription.append(String.format("%s\r\n", links[i]));
                        sdpdescription.append(cadiditerdp.toString());
                    } else if (links[i].startsWith("m=video")) {
                        sdpdescription.append(String.format("%s\r\n", links[i]));
                        sdpdescription.append("");
                    } else {
                        sdpdescription.append(String.format("%s\r\n", links[i]));
                    }
                }
                TraceLog(3, "onIceGatheringChange final SDP : \n" + sdpdescription.toString());
                WebRtcEventCast(sdpdescription.toString());
            } catch(Exception ex){
                LogHelper.e(TAG, "Error onIceGatheringChange " +ex.getMessage());
            }
        }
    }


    @Override
    public void onIceCandidate(final IceCandidate iceCandidate) {
        // Every new candidate is stored first so onFinishIceCandiate can splice it in later; the
        // string form used below begins with mid and index, followed by the candidate line.
        String strCandiate = iceCandidate.toString();
        TraceLog(3, "onIceCandidate = " + strCandiate);
        synchronized( mCandiate ) {
            if (mCandiate != null) {
               mCandiate.add(iceCandidate);
            }
        }
        // For the first server-reflexive candidate, token 9 of the space-split string form is
        // saved. In the usual layout "candidate:F 1 udp P addr port typ srflx raddr R rport N",
        // that token is R, the local address the public one was mapped from.
        if( strCandiate.contains("typ srflx") )
        {
            if( capInternetAddress.isEmpty() ) {
                String[] candidateInfo = strCandiate.split(" ");
                capInternetAddress = candidateInfo[9];
                LogHelper.d(TAG, "searchAddr = " + capInternetAddress);
            }
        }

        // Until the SDP is sent, the whole list is rescanned on each new candidate. A UDP host
        // candidate containing the saved address sets findUDP, and any TCP host candidate sets
        // findTCP. These are plain substring tests on the string form.
        if( !alreadySendSdp ) {
            for (IceCandidate candidate : mCandiate) {
                String canInfo = candidate.toString();
                if (canInfo.contains("udp") && canInfo.contains("typ host") ) {
                    if( !capInternetAddress.isEmpty() ) {
                        if( canInfo.contains(capInternetAddress) ) {
                            LogHelper.d(TAG, "find udp srflx >>>>>>>>> " + capInternetAddress);
                            findUDP = true;
                        }
                    }
                }
                if (canInfo.contains("tcp") && canInfo.contains("typ host"))
                {
                    LogHelper.d(TAG, "find tcp host >>>>>>>>>");
                    findTCP = true;
                }
            }
           // Once both are found, a single 200 ms timer is created (the null check keeps it to
           // one) and ends collection then, unless another path already has.
           if( findUDP && findTCP ) {
               if (mFind_UDP_TCP_Timer == null) {
                   LogHelper.d(TAG, "findUDP & findTCP OK");
                   mFind_UDP_TCP_Timer = new Timer();
                   mFind_UDP_TCP_Timer.schedule(new TimerTask() {
                       @Override
                       public void run() {
                           if( mCandiate.size() == 0 )
                           {
                               LogHelper.e(TAG, "mFind_UDP_TCP_Timer finished.. but mCandiate size 0.. wait");
                               return;
                           }
                           onFinishIceCandiate("onIceCandidate");
                       }
                   }, 200);
               }
           }
        }
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        LogHelper.d(TAG, "onIceCandidatesRemoved");
    }

    @Override
    public void onAddStream(final MediaStream mediaStream) {
        // Streams with more than one audio or video track are ignored; a single remote video track
        // is kept and enabled as remoteVideoTrack.
        TraceLog(3, "onAddStream : " + mediaStream.toString() );
        if (mPeerConnection == null )
        {
            LogHelper.e(TAG, "onAddStream mPeerConnection is null");
            return;
        }
        if ( mediaStream.audioTracks.size() > 1 || mediaStream.videoTracks.size() > 1 ) {
            TraceLog(3, "Weird-looking stream: " + mediaStream);
            return;
        }
        if ( mediaStream.videoTracks.size() == 1 ) {
            LogHelper.d(TAG, "onAddStream ok remoteVideoTrack");
            remoteVideoTrack = mediaStream.videoTracks.get(0);
            remoteVideoTrack.setEnabled(true);
        }
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        TraceLog(3, "onRemoveStream : " + mediaStream.toString() );
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        TraceLog(3, "onDataChannel");
    }

    @Override
    public void onRenegotiationNeeded() {
        TraceLog(3, "onRenegotiationNeeded");
    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
        // Only video tracks are kept: the receiver's track becomes remoteVideoTrack, is enabled,
        // and is later given a sink by setRemoteRenderer.
        TraceLog(3, "onAddTrack");
        if (rtpReceiver.track() instanceof VideoTrack) {
            LogHelper.d(TAG, "onAddTrack ok remoteVideoTrack");
            remoteVideoTrack = (VideoTrack) rtpReceiver.track();
            remoteVideoTrack.setEnabled(true);
        }

    }



    /**
     * Must run once before any offer or answer call. It resets alreadySendSdp, chooses the STUN
     * server, creates the peer connection with this object as observer, and adds the local tracks
     * under one stream label. It always returns 1; a video call without a camera is only logged
     * and carries audio alone.
     */
    public int    initWithFactory( PeerConnectionFactory factory, String bCompany, EglBase rootEglBase )
    {
        TraceLog(3,"initWithFactory rtcType = " + rtcType);
        buildCompany = bCompany;
        alreadySendSdp = false;

        this.rootEglBase = rootEglBase;

        inactiveConstraints.mandatory.add( new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
        inactiveConstraints.mandatory.add( new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));

        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);

        // With the useICE preference off (default on), no ICE server is configured and no
        // server-reflexive candidate can appear. findUDP in onIceCandidate then never becomes
        // true, and collection ends through the 500 ms timer or COMPLETE.
        if (sharedPreferences.getBoolean("useICE",true)) {
            String STUN_SERVER = STUN_SERVER_PRIDANIA;

            // Company names are matched ignoring case; a null or unlisted name keeps the first
            // server. One entry builds its URI from the sip_addr preference on port 3478.
            if ( buildCompany != null ) {
                if ( buildCompany.equalsIgnoreCase("PRIDANIA") ) {
                    STUN_SERVER = STUN_SERVER_PRIDANIA;
                }
                else if ( buildCompany.equalsIgnoreCase("GOODTELECOM") ) {
                    STUN_SERVER = STUN_SERVER_GOODTELECOM;
                }
                else if ( buildCompany.equalsIgnoreCase("GOODTELECOM_BIZ") ) {
                    STUN_SERVER = STUN_SERVER_GOODTELECOM_BIZ;
                }
                else if ( buildCompany.equalsIgnoreCase("EDRA") ) {
                    STUN_SERVER = STUN_SERVER_EDRA;
                }
                else if ( buildCompany.equalsIgnoreCase("LETS070") ) {
                    STUN_SERVER = STUN_SERVER_LETS070;
                }
                else if ( buildCompany.equalsIgnoreCase("ATALK-TRAVEL") ) {
                    String sip_addr = sharedPreferences.getString("sip_addr", null);
                    STUN_SERVER = "stun:"+sip_addr+":3478";
                    LogHelper.d(TAG, "ATALK-TRAVEL stun_uri : " + STUN_SERVER );
                }
            }

            // The STUN entry carries empty credentials.
            PeerConnection.IceServer stunServer = PeerConnection.IceServer.builder(STUN_SERVER)
                    .setUsername("")
                    .setPassword("")
                    .createIceServer();

            iceServers.add(stunServer);
        }

        PeerConnection.RTCConfiguration rtcConfig =
                new PeerConnection.RTCConfiguration(iceServers);
        // Continual gathering keeps collecting candidates as networks change, TCP candidates are
        // allowed (findTCP depends on them), BALANCED gathers per media type, RTCP is muxed,
        // certificates use ECDSA, and Unified Plan gives one transceiver per track.
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED; //Enable
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.BALANCED; //MULTI AV
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE; //rtcp-mux
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

        mPeerConnection = factory.createPeerConnection(rtcConfig, this);

        // The audio track is added on every call type, so each transceiver loop in the offer
        // methods covers at least audio.
        localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, factory.createAudioSource(new MediaConstraints()));
        List<String> mediaStreamLabels = Collections.singletonList("ARDAMS_SKYRTC");

        mPeerConnection.addTrack(localAudioTrack,mediaStreamLabels);

        if( rtcType == RTCType.VIDEO )
        {
            setCameraCaptureSize();
            // createVideoCapturer returns null when no camera opens. The call then carries audio
            // only, and setRemoteRenderer also refuses because it requires a capturer.
            videoCapturer = createVideoCapturer();
            if( videoCapturer == null )
            {
                //Do Nothing
                LogHelper.e(TAG, "videoCapturer is null.. so only audio call available");
            }
            else
            {
                //VideoCaptureCapability setCameraCaptureSize 호출후 수행하도록
                VideoTrack videoTrack = createVideoTrack(factory,videoCapturer);
                mPeerConnection.addTrack(videoTrack,mediaStreamLabels);
            }
        }

        return 1;
    }

    /**
     * Uses the Camera2 API when the device supports it, otherwise Camera1; either way
     * createCameraCapturer prefers a front camera.
     */
    private VideoCapturer createVideoCapturer() {
        VideoCapturer videoCapturer = null;
        if (useCamera2()) {
            LogHelper.d(TAG, "Creating capturer using camera2 API.");
            videoCapturer = createCameraCapturer(new Camera2Enumerator(context));
        } else {
            LogHelper.d(TAG, "Creating capturer using camera1 API.");
            videoCapturer = createCameraCapturer(new Camera1Enumerator(false)); //captureToTexture(false)
        }
        if (videoCapturer == null) {
            LogHelper.e(TAG,"Failed to open camera");
            return null;
        }
        return videoCapturer;
    }

    private boolean useCamera2() {
            return Camera2Enumerator.isSupported(context);
    }
    /**
     * Needs rootEglBase from initWithFactory for the capture thread's texture helper. The capturer
     * is initialised with the source's observer and started at the current videoWidth, videoHeight
     * and videoFps (1280x720 at 30 by default). The track is kept so setLocalRenderer and
     * setVideoEnabled can reach it.
     */
    private VideoTrack createVideoTrack(PeerConnectionFactory factory, VideoCapturer capturer) {
        LogHelper.d(TAG, "createVideoTrack");

        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", rootEglBase.getEglBaseContext());
        videoSource = factory.createVideoSource(capturer.isScreencast());
        capturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
        capturer.startCapture(videoWidth, videoHeight, videoFps);

        localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
        localVideoTrack.setEnabled(true);

        return localVideoTrack;
    }

    /**
     * Returns false on audio calls or when no camera opened, because localVideoTrack is then null.
     */
    public boolean setLocalRenderer(VideoSink localProxyRenderer)
    {
        if (localVideoTrack != null) {
            LogHelper.d(TAG, "setLocalRenderer");
            localVideoTrack.addSink(localProxyRenderer);
            return true;
        }
        else return false;
    }

    /**
     * Returns false until a remote video track has arrived, and also whenever there is no local
     * capturer, even if remote video exists.
     */
    public boolean setRemoteRenderer(VideoSink remoteProxyRenderer)
    {
        if (remoteVideoTrack != null && videoCapturer != null ) {
            LogHelper.d(TAG, "setRemoteRenderer");
            remoteVideoTrack.addSink(remoteProxyRenderer);
            return true;
        }
        else return false;
    }

    /**
     * Makes two passes over the device names: the first front-facing camera that opens wins, and
     * failing that, the first other camera that opens. Returns null when none opens, including
     * when there are no devices.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    /**
     * Starts a full outgoing offer: it stores the broadcast action, starts an empty candidate list
     * and sets every transceiver to SEND_RECV before createOffer. The created offer then flows
     * through onCreateSuccess, onSetSuccess and the ICE callbacks, which broadcast it under
     * actionname.
     */
    public void PridaniaRTC_CreateLocalOffer(String actionname,String addr)
    {
        fromSetRemoteOffer = false;
        mWantCandidateAddress = addr;
        TraceLog(3, "PridaniaRTC_CreateLocalOffer = " + mWantCandidateAddress );
        mBroadCastname = new String(actionname);
        mCandiate = new ArrayList<>();
        //Active SEND_RECV
        List<RtpTransceiver> transceivers = mPeerConnection.getTransceivers();
        for( int i=0; i< transceivers.size(); i++ )
        {
            transceivers.get(i).setDirection(
                    RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
        }
        mPeerConnection.createOffer(this,sdpMediaConstraints);
    }

    /**
     * Hold offer: transceivers go SEND_ONLY and mLocalInactive is set, so
     * PridaniaRTC_SetRemoteAnswer drops the answer that comes back. The candidate list is kept, so
     * onCreateSuccess broadcasts at once when it holds candidates.
     */
    public void PridaniaRTC_CreateLocalInactiveOffer(String actionname)
    {
        TraceLog(3, "PridaniaRTC_CreateLocalInactiveOffer ====> ");
        fromSetRemoteOffer = false;
        mBroadCastname = new String(actionname);
        mLocalInactive = 1;
        List<RtpTransceiver> transceivers = mPeerConnection.getTransceivers();
        for( int i=0; i< transceivers.size(); i++ )
        {
            transceivers.get(i).setDirection(         RtpTransceiver.RtpTransceiverDirection.SEND_ONLY);
        }
        mPeerConnection.createOffer(this,sdpMediaConstraints);

    }

    /**
     * Resume offer: transceivers return to SEND_RECV. Like the hold offer, it keeps the existing
     * candidate list and relies on onCreateSuccess or onSetSuccess to broadcast.
     */
    public void PridaniaRTC_CreateLocalReactiveOffer(String actionname)
    {
        TraceLog(3,"PridaniaRTC_CreateLocalReactiveOffer");
        fromSetRemoteOffer = false;
        mBroadCastname = new String(actionname);

        //Active Again
        List<RtpTransceiver> transceivers = mPeerConnection.getTransceivers();
        for( int i=0; i<transceivers.size(); i++)
        {
            transceivers.get(i).setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
        }
        mPeerConnection.createOffer(this,sdpMediaConstraints);
    }

    /**
     * Applies the remote answer to our offer, except right after a hold offer (the answer is
     * dropped and mLocalInactive reset to 0) and when the state is already STABLE, meaning no
     * offer is pending.
     */
    public void PridaniaRTC_SetRemoteAnswer(String sdp)
    {
        TraceLog(3, "PridaniaRTC_SetRemoteAnswer remoteSdp = \n" + sdp);
        fromSetRemoteOffer = false;
        if( mLocalInactive == 1 )
        {
            //아무일도 하면 안됨.... Inactive 명령였음...
            mLocalInactive = 0;
            LogHelper.d(TAG, "PridaniaRTC_SetRemoteAnswer return");
            return;
        }

        if( mPeerConnection.signalingState() == PeerConnection.SignalingState.STABLE )
        {
            LogHelper.d(TAG, "PridaniaRTC_SetRemoteAnswer now SignalingState.STABLE, already set.. so return");
            return;
        }


        String sdpDescription = new String(sdp);
        if ( rtcType == RTCType.VIDEO ) {
            sdpDescription = preferCodec(sdpDescription, preferredVideoCodec, false);
        }
        SessionDescription sdpAnswer = new SessionDescription(SessionDescription.Type.ANSWER, sdpDescription);
        // Candidate lines in the answer are also added explicitly, rewritten as IPv6 candidates,
        // right after setRemoteDescription is requested.
        mPeerConnection.setRemoteDescription(this, sdpAnswer);

        addRemoteCandidate(sdpAnswer.description);
    }

    /**
     * Applies a remote offer; onSetSuccess then creates the answer, whose SDP is broadcast under
     * actionname. forceSet arms the onSetFailure fallback that sends the previous local SDP if the
     * offer is rejected. An existing candidate list is reused, so a re-offer can be answered at
     * once from onCreateSuccess.
     */
    public void PridaniaRTC_SetRemoteoffer(String sdp, String actionname,boolean forceSet,String addr )
    {
        fromSetRemoteOffer = false;
        mWantCandidateAddress = addr;
        LogHelper.d(TAG, "PridaniaRTC_SetRemoteoffer ip = " + mWantCandidateAddress);

        mBroadCastname = new String(actionname);
        if( mCandiate == null) {
            TraceLog(3,"PridaniaRTC_SetRemoteoffer create Candiate");
            mCandiate = new ArrayList<>();
        }
        if( forceSet ) fromSetRemoteOffer = true;


        String sdpDescription = new String(sdp);
        if ( rtcType == RTCType.VIDEO ) {
            sdpDescription = preferCodec(sdp, preferredVideoCodec, false);
        }
        // m=image and a=T38Fax lines are dropped before the offer is applied.
        sdpDescription = removeUnsupportSDP(sdpDescription);
        LogHelper.d(TAG, "PridaniaRTC_SetRemoteoffer sdpDescription = " + sdpDescription);
        SessionDescription sdpToSet = new SessionDescription(SessionDescription.Type.OFFER,sdpDescription);
        mPeerConnection.setRemoteDescription(this, sdpToSet);

        addRemoteCandidate(sdpToSet.description);

    }

    /**
     * Walks the SDP lines to find which m-line each candidate belongs to. mLineIndx counts only
     * m=audio and m=video lines, from 0, and the mid is the BUNDLE token at mLineIndx + 1, token 0
     * being the attribute itself. With "a=group:BUNDLE 0 1", audio gets mid "0" and video mid "1".
     * Without a BUNDLE line or enough tokens the lookup throws and is ignored, and the previous
     * mid (initially empty) is kept.
     */
    private void addRemoteCandidate(String remoteSdp)
    {
        LogHelper.d(TAG, "addRemoteCandidate remoteSdp = \n"+remoteSdp);
        String[] links = remoteSdp.split("\r\n");
        String mid="";
        int mLineIndx = -1;
        String[] bundles = null;
        for (int i = 0; i < links.length; i++) {
            if (links[i].startsWith("a=group:BUNDLE")) {
                bundles = links[i].split(" ");
            }
            else if (links[i].startsWith("m=audio")) {
                mLineIndx++;
                try {
                    mid = bundles[mLineIndx + 1];
                }catch(Exception ex){

                }
                LogHelper.d(TAG, "m=audio sdpMLineIndex : " + mLineIndx + ", sdpMid : " + mid );
            }
            else if (links[i].startsWith("m=video")) {
                mLineIndx++;
                try {
                    mid = bundles[mLineIndx + 1];
                }catch(Exception ex){

                }
                LogHelper.d(TAG, "m=video sdpMLineIndex : " + mLineIndx + ", sdpMid : " + mid );
            }

            if (links[i].startsWith("a=candidate")) {
                // candidate:2761631234 1 udp 2122260223 10.69.64.113 33685 \
                // typ host generation 0 ufrag lWPi network-id 2
                final String[] fields = links[i].split(" ");
                // Fields 2 to 9 are copied by position, so shorter lines are skipped; for a host
                // candidate, positions 8 and 9 hold "generation 0" rather than a related address
                // and port.
                if (fields.length < 10) {
                    LogHelper.w(TAG, "addRemoteCandidate skip candidate line : " + links[i]);
                    continue;
                }
                final String IPv4Address = fields[4];
                final String PRIORITY = fields[3];
                final String PROTOCOL = fields[2];
                final String PORT_NUM = fields[5];
                final String TYP = fields[6];
                final String SRFLX = fields[7];
                final String RADDR = fields[8];
                final String RPORT = fields[9];

                // Only addresses that parse as IPv4 are used; hostnames and IPv6 candidates are
                // skipped.
                final IPAddress remoteAddress = new IPAddressString(IPv4Address).getAddress();
                if (remoteAddress == null || remoteAddress.toIPv4() == null) {
                    LogHelper.w(TAG, "addRemoteCandidate skip candidate address : " + IPv4Address);
                    continue;
                }
                final String toIPv6Address = remoteAddress
                        .toIPv4()
                        .getIPv4MappedAddress()
                        .toIPv6()
                        .toString();

                final String newSdp = String.format("candidate:%d 1 %s %s %s %s %s %s %s %s",
                        i + 10, PROTOCOL, PRIORITY, toIPv6Address, PORT_NUM,
                        TYP, SRFLX, RADDR, RPORT);

                LogHelper.d(TAG, "convert (1) IPv addRemoteCandidate = " + newSdp);

                final IceCandidate candidate = new IceCandidate(mid, mLineIndx, newSdp);

                mPeerConnection.addIceCandidate(candidate);
                // When the company's server domain resolves to an IPv6 address, a second candidate
                // is added with that address in place of the remote one; this runs a DNS lookup
                // for every candidate line.
                String IPv6ServerAddress = getIPv6ServerAddress();
                if( IPv6ServerAddress != null ) {

                    final String newSdp2 = String.format("candidate:%d 1 %s %s %s %s %s %s %s %s",
                            i + 30, PROTOCOL, PRIORITY, IPv6ServerAddress, PORT_NUM,
                            TYP, SRFLX, RADDR, RPORT);
                    LogHelper.d(TAG, "convert (2) IPv addRemoteCandidate = " + newSdp2);

                    final IceCandidate candidate2 = new IceCandidate(mid, mLineIndx, newSdp2);
                    mPeerConnection.addIceCandidate(candidate2);
                }
            }
        }
    }

    /**
     * Maps the company name, compared case-sensitively, to a server domain (one entry reads
     * sip_addr from preferences), resolves it and returns the first IPv6 address found. Returns
     * null for a null or unlisted company, when no IPv6 address resolves, or when resolution
     * throws. The lookup blocks the calling thread.
     */
    public String getIPv6ServerAddress()
    {
        if(buildCompany == null) return null;

        String serverDomain = null;
        if ( buildCompany.equals("PRIDANIA") ) {
            serverDomain = "rtc.provider1.example";
        }
        else if ( buildCompany.equals("GOODTELECOM") ) {
            serverDomain = "rtc.provider2.example";
        }
        else if ( buildCompany.equals("GOODTELECOM_BIZ") ) {
            serverDomain = "erp.provider3.example";
        }
        else if ( buildCompany.equals("EDRA") ) {
            serverDomain = "webrtc.provider4.example";
        }
        else if ( buildCompany.equals("LETS070") ) {
            serverDomain = "rtc.provider5.example";
        }
        else if ( buildCompany.equals("ATALK-TRAVEL") ) {
            final SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
                String sip_addr = sharedPreferences.getString("sip_addr", null);
            serverDomain = sip_addr;
        }
        else
        {
            return null;
        }
        try {
            LogHelper.d(TAG, "getIPv6ServerAddress serverDomain : " + serverDomain );
            InetAddress[] addresses = InetAddress.getAllByName(serverDomain);
            //NOTE: IPV6 Only
            for( int i=0; i<addresses.length; i++)
            {
                if( addresses[i] instanceof Inet6Address )
                {
                    LogHelper.d(TAG, "getIPv6ServerAddress IPv6 : " + addresses[i].getHostAddress());
                    return addresses[i].getHostAddress();
                }
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Mute and unmute only toggle the local audio track, so the connection and SDP are unchanged;
     * both also clear the forced-set fallback.
     */
    public void PridaniaRTC_Mute() {
        LogHelper.e(TAG, "PridaniaRTC_Mute");
        fromSetRemoteOffer = false;
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(false);
        }
    }

    public void PridaniaRTC_UnMute() {
        LogHelper.e(TAG, "PridaniaRTC_UnMute");
        fromSetRemoteOffer = false;
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(true);
        }
    }

    /**
     * isClosed is set first so getStats stops issuing requests. The capturer is then stopped and
     * disposed, followed by the video source, the texture helper and finally the peer connection.
     * Exceptions from the capturer, source and connection steps are logged and the next step still
     * runs.
     */
    public void PridaniaRTC_Close() {
        LogHelper.d(TAG, "PridaniaRTC_Close Start");
        isClosed = true;
        if (videoCapturer != null) {
            LogHelper.d(TAG, "Closing video videoCapturer.");
            try {
                videoCapturer.stopCapture();
                videoCapturer.dispose();
            } catch (Exception ex) {
                LogHelper.e(TAG,"Error videoCapturer stop " + ex.getMessage());
            }
            videoCapturer = null;
        }
        if (videoSource != null) {
            try {
                LogHelper.d(TAG, "Closing video source.");
                videoSource.dispose();
                videoSource = null;
            } catch (Exception ex) {
                LogHelper.e(TAG,"Error videoSource.dispose " + ex.getMessage());
            }
        }
        if ( surfaceTextureHelper != null ) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        try {
            mPeerConnection.dispose();
        } catch (Exception ex) {
            LogHelper.e(TAG,"Error mPeerConnection.dispose " + ex.getMessage());
        }
        LogHelper.d(TAG, "PridaniaRTC_Close End");
    }

    /**
     * Pauses camera capture without touching the track. The flag is set even if stopCapture
     * throws, so startVideoSource will still try to restart.
     */
    public void stopVideoSource() {
        if (videoCapturer != null && !videoCapturerStopped) {
            LogHelper.d(TAG, "SstopVideoSource");
            try {
                videoCapturer.stopCapture();
            } catch (Exception ex) {
                LogHelper.e(TAG,"Error stopVideoSource " + ex.getMessage());
            }
            videoCapturerStopped = true;
        }
    }

    /**
     * Restarts capture with the saved size and rate, for example 1280x720 at 30 fps by default.
     */
    public void startVideoSource() {
        if (videoCapturer != null && videoCapturerStopped) {
            LogHelper.d(TAG, "startVideoSource");
            videoCapturer.startCapture(videoWidth, videoHeight, videoFps);
            videoCapturerStopped = false;
        }
    }

    /**
     * Toggling the track leaves camera capture running; stopVideoSource is the call that stops the
     * camera itself.
     */
    public void setVideoEnabled(final boolean enable) {
        if ( localVideoTrack != null ) {
            LogHelper.d(TAG, "setVideoEnabled = " + enable );
            localVideoTrack.setEnabled(enable);
        }
    }

    /**
     * switchCamera reports false through this on switch errors and when there is no camera
     * capturer.
     */
    public interface CameraSwitchInterface {
        void onCameraSwitchDone(boolean done);
    }
    /**
     * Only a CameraVideoCapturer can switch. Errors and missing or non-camera capturers are
     * reported as false, and a null events object just skips the callback.
     */
    public void switchCamera(final CameraSwitchInterface events) {
        if (videoCapturer != null && videoCapturer instanceof CameraVideoCapturer) {
            LogHelper.d(TAG, "Switch camera");
            ((CameraVideoCapturer)videoCapturer).switchCamera(
                    new CameraVideoCapturer.CameraSwitchHandler(){
                        @Override
                        public void onCameraSwitchDone(boolean b) {
                            LogHelper.d(TAG,"onCameraSwitchDone = " + b);
                            if( events != null ) {
                                events.onCameraSwitchDone(b);
                            }
                        }
                        @Override
                        public void onCameraSwitchError(String s) {
                            LogHelper.d(TAG,"onCameraSwitchError = " + s);
                            if( events != null ) {
                                events.onCameraSwitchDone(false);
                            }
                        }
                    });
        } else {
            LogHelper.d(TAG,"Will not switch camera, video caputurer is not a camera");
            if( events != null ) {
                events.onCameraSwitchDone(false);
            }
        }
    }


    /**
     * Reads the resolution and fps preferences, splitting on runs of spaces and x's. "1280 x 720"
     * yields 1280 and 720, and "30 fps" yields 30 and fps, of which only the first is parsed. Any
     * other token count or an unparsable number falls back to 1280x720 and 30 fps.
     */
    private void setCameraCaptureSize() {

        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        String videoRes = sharedPreferences.getString("pref_video_call_resolution_key", "1280 x 720");
        String[] parts = videoRes.split("[ x]+");
        if( parts.length == 2 ) {
            try {
                videoWidth = Integer.parseInt(parts[0]);
                videoHeight = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                videoWidth = DEFAULT_VIDEO_WIDTH;
                videoHeight = DEFAULT_VIDEO_HEIGHT;
                LogHelper.e(TAG, "Wrong video resolution setting: " + videoRes);
            }
        }
        else
        {
            videoWidth = DEFAULT_VIDEO_WIDTH;
            videoHeight = DEFAULT_VIDEO_HEIGHT;
        }

        LogHelper.d(TAG, "setCameraCaptureSize " + videoHeight + "x"+videoWidth );

        String fps = sharedPreferences.getString("pref_video_call_fps_key", "30 fps");
        String[] parts2 = fps.split("[ x]+");
        if( parts2.length == 2 ) {
            try {
                videoFps = Integer.parseInt(parts2[0]);
            } catch (NumberFormatException e) {
                videoFps = DEFAULT_VIDEO_FPS;
                LogHelper.e(TAG, "Wrong camera fps setting: " + fps );
            }
        }
        else
        {
            videoFps = DEFAULT_VIDEO_FPS;
        }

        LogHelper.d(TAG, "setCameraCaptureSize cameraFps = " + videoFps );
    }

    /**
     * Uses the legacy StatsObserver API with a null track, which requests stats for the whole
     * connection; reports go to rtcStatsInterface on the callback thread. Nothing is requested
     * before initWithFactory or after PridaniaRTC_Close.
     */
    public void getStats(final VoipInterfaceApi.RTCStatsInterface rtcStatsInterface) {
        if( mPeerConnection == null ) return;
        if( isClosed ) return;
        try {
            mPeerConnection.getStats(new StatsObserver() {
                @Override
                public void onComplete(StatsReport[] reports) {
                    try {
                        if( rtcStatsInterface != null ) {
                            rtcStatsInterface.notifyStats(reports);
                        }
                    } catch (Exception ex) {
                        LogHelper.e(TAG,"Error getStats onComplete = " + ex.getMessage() );
                    }
                }
            },null);
        } catch(Exception ex) {
            LogHelper.e(TAG,"Error getStats = " + ex.getMessage() );
        }
    }


    // Drops the m=image and a=T38Fax lines from an SDP.
    private static String removeUnsupportSDP(String det)
    {
        // Only these two line kinds are removed, and other lines of an m=image section stay in
        // place; the result is rejoined with a trailing CRLF.
        String[] lines = det.split("\r\n");
        List<String> sdp = new ArrayList<String>();
        for( String line : lines )
        {
            if( line.startsWith("m=image"))
            {
                LogHelper.e(TAG,"exclude sdp line --> " + line);
                continue;
            }
            else if( line.startsWith("a=T38Fax"))
            {
                LogHelper.e(TAG,"exclude sdp line --> " + line);
                continue;
            }
            else {
                sdp.add(line);
            }
        }
        return joinString(sdp,"\r\n",true);
    }


    // Returns a new description will all instances of
    // the selected video codec moved to the front of the offer.

    private static String preferCodec(String sdpDescription, String codec, boolean isAudio) {
        String[] lines = sdpDescription.split("\r\n");
        // With isAudio false only the first m=video line changes. The description is returned
        // unchanged when there is no such line, when no rtpmap line names the codec, or when the
        // m-line has three or fewer tokens.
        int mLineIndex = findMediaDescriptionLine(isAudio, lines);
        if (mLineIndex == -1) {
            LogHelper.w(TAG, "No mediaDescription line, so can't prefer " + codec);
            return sdpDescription;
        }
        // A list with all the payload types with name |codec|. The payload types are
        // integers in the range 96-127, but they are stored as strings here.
        List<String> codecPayloadTypes = new ArrayList<>();
        // a=rtpmap:<payload type> <encoding name>/<clock rate> [/<encoding parameters>]
        String pattern = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        Pattern p = Pattern.compile(pattern);
        for (String line : lines) {
            Matcher m = p.matcher(line);
            if (m.matches()) {
                codecPayloadTypes.add(m.group(1));
            }
        }
        if (codecPayloadTypes.isEmpty()) {
            LogHelper.w(TAG,"No payload types with name " + codec);
            return sdpDescription;
        }

        // For example, m=video 9 UDP/TLS/RTP/SAVPF 96 97 102 122, with H264 on 102 and 122,
        // becomes m=video 9 UDP/TLS/RTP/SAVPF 102 122 96 97.
        String newMLine = movePayloadTypesToFront(codecPayloadTypes, lines[mLineIndex]);
        if (newMLine == null) {
            return sdpDescription;
        }
        LogHelper.d(TAG,"Change media description from: " + lines[mLineIndex] + " to " + newMLine);
        lines[mLineIndex] = newMLine;
        // Lines are rejoined with CRLF plus a trailing CRLF, so an input that lacks the final line
        // break gains one.
        return joinString(Arrays.asList(lines), "\r\n", true /* delimiterAtEnd */);
    }
    /**
     * Returns the index of the first line starting with "m=audio " or "m=video " (the trailing
     * space is required), or -1.
     */
    private static int findMediaDescriptionLine(boolean isAudio, String[] sdpLines) {
        String mediaDescription = isAudio ? "m=audio " : "m=video ";
        for (int i = 0; i < sdpLines.length; ++i) {
            if (sdpLines[i].startsWith(mediaDescription)) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Joins items with the delimiter and adds one more at the end when delimiterAtEnd is true, so
     * [a, b] with CRLF gives a CRLF b CRLF. An empty iterable gives an empty string even when
     * delimiterAtEnd is set.
     */
    private static String joinString(
            Iterable<? extends CharSequence> s, String delimiter, boolean delimiterAtEnd) {
        Iterator<? extends CharSequence> iter = s.iterator();
        if (!iter.hasNext()) {
            return "";
        }
        StringBuilder buffer = new StringBuilder(iter.next());
        while (iter.hasNext()) {
            buffer.append(delimiter).append(iter.next());
        }
        if (delimiterAtEnd) {
            buffer.append(delimiter);
        }
        return buffer.toString();
    }

    /**
     * Keeps the first three tokens (media, port, protocol) and puts the preferred payload types
     * next, in the order their rtpmap lines appeared. The remaining types follow in their original
     * order, with removeAll dropping every copy of a preferred type from them. Returns null when
     * the line has no payload type token.
     */
    private static String movePayloadTypesToFront(List<String> preferredPayloadTypes, String mLine) {
        // The format of the media description line should be: m=<media> <port> <proto> <fmt> ...
        final List<String> origLineParts = Arrays.asList(mLine.split(" "));
        if (origLineParts.size() <= 3) {
            LogHelper.e(TAG,"Wrong SDP media description format: " + mLine);
            return null;
        }
        final List<String> header = origLineParts.subList(0, 3);
        final List<String> unpreferredPayloadTypes =
                new ArrayList<>(origLineParts.subList(3, origLineParts.size()));
        unpreferredPayloadTypes.removeAll(preferredPayloadTypes);
        // Reconstruct the line with |preferredPayloadTypes| moved to the beginning of the payload
        // types.
        final List<String> newLineParts = new ArrayList<>();
        newLineParts.addAll(header);
        newLineParts.addAll(preferredPayloadTypes);
        newLineParts.addAll(unpreferredPayloadTypes);
        return joinString(newLineParts, " ", false /* delimiterAtEnd */);
    }
}
