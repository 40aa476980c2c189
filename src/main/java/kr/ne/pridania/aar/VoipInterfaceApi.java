/*
 * Runs SIP registration and calls on a JAIN-SIP stack and ties each call to a PridaniaRTC media
 * session. Public methods create or act on Call records, which are kept in the calls map under
 * their Call-ID and in the primary and secondary slots. Stack callbacks find a record by the
 * Call-ID of the arriving message and move it through ringing, connected and ended. Local SDP
 * arrives asynchronously: PridaniaRTC broadcasts it under a per-call action, and onLocalSdp reads
 * the call's sdpPurpose to turn it into an INVITE, a 200 OK, a re-INVITE or a re-INVITE answer.
 * initFrameWork must run before pridaNiaSipStart, and pridaNiaSipStart before any dial, because
 * both return 0 without the context or the stack.
 */
package kr.ne.pridania.aar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.Transaction;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import gov.nist.javax.sip.DialogTimeoutEvent;
import gov.nist.javax.sip.SipListenerExt;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;
import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.StatsReport;
import org.webrtc.VideoSink;

/**
 * SIP side of the call engine: a UDP user agent on the JAIN-SIP stack that registers the user's SIP
 * account, places and answers calls whose media is a PridaniaRTC peer connection, and reports every
 * registration and call event to the VoipEventListener. There is one primary call and one
 * secondary (consult) call at most. Entry points are synchronized, and the listener is called on
 * the thread that caused the event (the SIP stack's or the caller's).
 */
public class VoipInterfaceApi implements SipListenerExt {
    private static final String TAG = "VoipInterfaceApi";

    /**
     * The call id is appended to this prefix, so call 3 listens on a different action than call 4,
     * and each receiver hears only its own call's SDP.
     */
    private static final String LOCAL_SDP_ACTION = "kr.ne.pridania.aar.VoipInterfaceApi.LOCAL_SDP_";
    /**
     * Seconds asked for in every REGISTER. It is also the fallback when the response carries no
     * expiry, and half of the granted time is the refresh interval.
     */
    private static final int REGISTER_EXPIRES = 3600;
    // The stack outlives pridaNiaSipStop this long, so the un-REGISTER and the last BYE can finish.
    private static final int STACK_STOP_DELAY = 2000;

    /**
     * Callback passed from getRTCStats straight to the primary call's PridaniaRTC.getStats.
     */
    public interface RTCStatsInterface {
        void notifyStats(StatsReport[] reports);
    }

    /**
     * What the next local SDP from PridaniaRTC is for.
     */
    private enum SdpPurpose {
        /**
         * INVITE is the first offer of an outgoing call, ANSWER answers an incoming INVITE,
         * REINVITE is a hold or retrieve offer, and REANSWER answers the far end's re-INVITE. Each
         * purpose is consumed by the first SDP that arrives.
         */
        NONE, INVITE, ANSWER, REINVITE, REANSWER
    }

    /**
     * Created by dial or onIncomingInvite and removed from calls by releaseCall. Presence in calls
     * is what onLocalSdp and endCall treat as the call still being alive.
     */
    private static class Call {
        int id;
        boolean incoming;
        /**
         * Set by pridaNiaSipAnswer on an incoming call; it decides whether the answer SDP is sent
         * as 200 OK or only reported as ready.
         */
        boolean answered;
        /**
         * Outgoing calls become connected on their first 2xx, incoming ones on the ACK of our 200
         * OK; hold, INFO and transfer require it.
         */
        boolean connected;
        /**
         * Set by any 1xx except 100 Trying; hangup sends CANCEL only when this is set.
         */
        boolean provisional;
        boolean remoteHold;
        /**
         * Set once this consult call was handed over by REFER, so pridaNiaSipDisconnectSecond no
         * longer sends BYE on it.
         */
        boolean transferred;
        boolean incomingReported;
        String callId;
        String remoteNumber;
        String displayName;
        String assertedId;
        String extraHeader;
        /**
         * The SDP of the incoming INVITE, kept so media can start later from pridaNiaSipAnswer or
         * acceptReceiveCall.
         */
        String remoteOffer;
        /**
         * The latest local SDP; a non-null value on an answered incoming call means 200 OK has
         * gone out, and it is reused for a body-less re-INVITE.
         */
        String localSdp;
        PridaniaRTC.RTCType rtcType;
        PridaniaRTC rtc;
        BroadcastReceiver sdpReceiver;
        SdpPurpose sdpPurpose = SdpPurpose.NONE;
        Request inviteRequest;
        /**
         * Our INVITE's client transaction (replaced after an auth retry); hangup builds its CANCEL
         * from it.
         */
        ClientTransaction inviteTx;
        /**
         * The incoming INVITE's server transaction, which carries 180, the final 200 and any
         * reject or 487.
         */
        ServerTransaction inviteSt;
        /**
         * The far end's pending re-INVITE, answered once the REANSWER SDP arrives, then cleared.
         */
        ServerTransaction reInviteSt;
        Dialog dialog;
    }

    /**
     * Created lazily by getSharedInstance and never reset.
     */
    private static VoipInterfaceApi sharedInstance;

    private Context context;
    private VoipEventListener listener;
    private String company;
    private String rtcCompany;
    private boolean acceptBeforeMedia;
    private EglBase rootEglBase;
    private PeerConnectionFactory factory;

    private SipStack sipStack;
    private SipProvider sipProvider;
    private AddressFactory addressFactory;
    private HeaderFactory headerFactory;
    private MessageFactory messageFactory;
    private AuthenticationHelper authHelper;
    /**
     * The local address and port chosen in startStack; every Via and Contact header uses them.
     */
    private String localIp;
    private int localPort;

    private String sipId;
    private String sipPassword;
    private String sipServer;
    private int sipPort;
    /**
     * True between a 2xx to REGISTER and the next failure, unregister or stack stop; it gates
     * unregistering and marks later 2xx responses as refreshes.
     */
    private boolean registered;
    /**
     * Refreshes keep this Call-ID and a rising CSeq; setting it to null makes the next REGISTER
     * start a new Call-ID at CSeq 1.
     */
    private String registerCallId;
    private long registerCSeq;
    /**
     * Exists exactly while the stack runs; it carries the refresh task and the delayed stop task.
     */
    private Timer timer;
    private TimerTask reRegisterTask;
    private TimerTask stopStackTask;

    /**
     * Ids start at 1, so 0 from getPrimaryCall and getSecondaryCall means no call.
     */
    private int callCounter;
    private Call primary;
    private Call secondary;
    /**
     * Maps the SIP Call-ID of every live call to its record; all incoming requests and responses
     * are matched through it.
     */
    private final Map<String, Call> calls = new HashMap<>();
    // Consult dialogs handed to the far end by REFER; they are closed when the transfer result arrives.
    private final List<Dialog> transferredDialogs = new ArrayList<>();

    /**
     * Class-level lock, so concurrent first calls still produce one instance.
     */
    public static synchronized VoipInterfaceApi getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new VoipInterfaceApi();
        }
        return sharedInstance;
    }

    public synchronized void setVoipEventListener(VoipEventListener voipEventListener) {
        listener = voipEventListener;
    }

    /**
     * Keeps the application context and prepares the media engine once. company names this agent
     * to the server, rtcCompany picks PridaniaRTC's STUN server. With acceptBeforeMedia (Android 11
     * and later) the media of an incoming call starts only at acceptReceiveCall, from the call
     * screen. Returns 1.
     */
    public synchronized int initFrameWork(Context ctx, String company, String rtcCompany, boolean acceptBeforeMedia) {
        // The application context is kept because this singleton outlives any activity.
        context = ctx.getApplicationContext();
        this.company = company;
        this.rtcCompany = rtcCompany;
        this.acceptBeforeMedia = acceptBeforeMedia;
        // The EGL context and the peer connection factory are built only on the first call; later
        // calls only update the company names and the acceptBeforeMedia flag.
        if (rootEglBase == null) {
            rootEglBase = EglBase.create();
        }
        if (factory == null) {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context)
                    .createInitializationOptions());
            factory = PeerConnectionFactory.builder()
                    .setOptions(new PeerConnectionFactory.Options())
                    .createPeerConnectionFactory();
        }
        LogHelper.d(TAG, "initFrameWork company = " + company + ", acceptBeforeMedia = " + acceptBeforeMedia);
        return 1;
    }

    //------------------------------------------------------------------------------------------
    // Registration

    /**
     * Starts the SIP stack on a local UDP port for the account and sends REGISTER; the result
     * arrives as VoipEventOnline or SipEventErrorThrow. A running stack for the same server is
     * reused. Returns 1 when the stack runs and REGISTER was sent, 0 otherwise.
     */
    public synchronized int pridaNiaSipStart(String sipId, String sipPassword, String sipServer, int sipPort, boolean isDial) {
        LogHelper.d(TAG, "pridaNiaSipStart " + sipId + "@" + sipServer + ":" + sipPort + " isDial = " + isDial);
        // Without initFrameWork there is no context, and nothing is started.
        if (context == null || sipId == null || sipServer == null) {
            return 0;
        }
        // A delayed stop left by pridaNiaSipStop is cancelled so it cannot tear down the stack
        // being reused here.
        if (stopStackTask != null) {
            stopStackTask.cancel();
            stopStackTask = null;
        }
        // A different server or port needs a new stack, because startStack binds the local address
        // that routes to the old server.
        if (sipStack != null && !(sipServer.equals(this.sipServer) && sipPort == this.sipPort)) {
            stopStack();
        }
        // Computed before the fields are overwritten: starting again with the same id on a
        // registered stack sends nothing and returns 1 without a new Online event, while a new id
        // sends REGISTER.
        boolean sameAccount = sipStack != null && sipId.equals(this.sipId) && registered;
        this.sipId = sipId;
        this.sipPassword = sipPassword;
        this.sipServer = sipServer;
        this.sipPort = sipPort;
        try {
            if (sipStack == null) {
                startStack();
            }
            if (!sameAccount) {
                // A fresh Call-ID for a new registration, so CSeq restarts at 1.
                registerCallId = null;
                sendRegister(REGISTER_EXPIRES);
            }
            return 1;
        } catch (Exception e) {
            LogHelper.e(TAG, "pridaNiaSipStart error " + e.getMessage(), e);
            // Any failure while starting, such as an unknown host, leaves no half-built stack
            // behind.
            stopStack();
            return 0;
        }
    }

    /**
     * Ends any call left without telling the listener, un-registers and shuts the stack down
     * shortly after.
     */
    public synchronized void pridaNiaSipStop() {
        LogHelper.d(TAG, "pridaNiaSipStop");
        // Secondary first, then primary; releaseCall instead of endCall, so no disconnect event
        // reaches the listener.
        if (secondary != null) {
            hangup(secondary);
            releaseCall(secondary);
        }
        if (primary != null) {
            hangup(primary);
            releaseCall(primary);
        }
        if (sipStack == null) {
            return;
        }
        if (reRegisterTask != null) {
            reRegisterTask.cancel();
            reRegisterTask = null;
        }
        if (registered) {
            try {
                // Expires 0 removes the binding; its 2xx arrives in onRegisterResponse and becomes
                // VoipEventOffline.
                sendRegister(0);
            } catch (Exception e) {
                LogHelper.e(TAG, "unregister error " + e.getMessage());
            }
        }
        registered = false;
        // Repeated calls keep the first scheduled stop instead of pushing it back.
        if (stopStackTask == null) {
            stopStackTask = new TimerTask() {
                @Override
                public void run() {
                    synchronized (VoipInterfaceApi.this) {
                        // A task that was cancelled or replaced after it had already started finds
                        // itself no longer current and does nothing.
                        if (stopStackTask == this) {
                            stopStackTask = null;
                            stopStack();
                        }
                    }
                }
            };
            timer.schedule(stopStackTask, STACK_STOP_DELAY);
        }
    }

    private void startStack() throws Exception {
        // A name that does not resolve throws here, and pridaNiaSipStart returns 0.
        InetAddress server = InetAddress.getByName(sipServer);
        // Connecting a UDP socket picks the local address that routes to the server, and its port is
        // free for the stack to take.
        DatagramSocket probe = new DatagramSocket();
        probe.connect(server, sipPort);
        localIp = probe.getLocalAddress().getHostAddress();
        localPort = probe.getLocalPort();
        // The probe is closed before the stack binds the same port.
        probe.close();
        // A wildcard local address means no route was picked, so the host's own address is used
        // instead.
        if (localIp.startsWith("0.") || localIp.equals("::")) {
            localIp = InetAddress.getLocalHost().getHostAddress();
        }

        // The NIST implementation is created directly rather than through SipFactory, whose
        // reflective lookup can load it in another class loader than this class.
        Properties properties = new Properties();
        // The port in the stack name keeps stacks created on different ports apart.
        properties.setProperty("javax.sip.STACK_NAME", "PridaniaSip-" + localPort);
        // Every request goes out to the registrar's address over UDP, whatever its request URI
        // names.
        properties.setProperty("javax.sip.OUTBOUND_PROXY", sipServer + ":" + sipPort + "/udp");
        sipStack = new SipStackImpl(properties);
        addressFactory = new AddressFactoryImpl();
        headerFactory = new HeaderFactoryImpl();
        messageFactory = new MessageFactoryImpl();
        ListeningPoint listeningPoint = sipStack.createListeningPoint(localIp, localPort, ListeningPoint.UDP);
        sipProvider = sipStack.createSipProvider(listeningPoint);
        sipProvider.addSipListener(this);
        // The credentials read the current sipId and sipPassword at challenge time, so a later
        // start with a new password applies to the next challenge; the same credentials are given
        // for every realm.
        authHelper = ((SipStackExt) sipStack).getAuthenticationHelper(new AccountManager() {
            @Override
            public UserCredentials getCredentials(ClientTransaction challengedTransaction, String realm) {
                return new UserCredentials() {
                    @Override
                    public String getUserName() {
                        return sipId;
                    }

                    @Override
                    public String getPassword() {
                        return sipPassword;
                    }

                    @Override
                    public String getSipDomain() {
                        return sipServer;
                    }
                };
            }
        }, headerFactory);
        // A daemon timer thread per stack; stopStack cancels it together with its pending tasks.
        timer = new Timer("VoipInterfaceApi", true);
        sipStack.start();
        LogHelper.d(TAG, "SIP stack listening on " + localIp + ":" + localPort);
    }

    private void stopStack() {
        LogHelper.d(TAG, "stopStack");
        try {
            if (sipProvider != null) sipProvider.removeSipListener(this);
            if (sipStack != null) sipStack.stop();
        } catch (Exception e) {
            LogHelper.e(TAG, "stopStack error " + e.getMessage());
        }
        // Cancelling the timer also drops a pending refresh, so reRegisterTask is cleared with it.
        if (timer != null) timer.cancel();
        timer = null;
        sipStack = null;
        sipProvider = null;
        registered = false;
        reRegisterTask = null;
    }

    private void sendRegister(int expires) throws Exception {
        // REGISTER goes to sip:<server>:<port>, with From and To both set to our own address and a
        // fresh From tag each time.
        SipURI requestUri = addressFactory.createSipURI(null, sipServer);
        requestUri.setPort(sipPort);
        if (registerCallId == null) {
            registerCallId = sipProvider.getNewCallId().getCallId();
            registerCSeq = 0;
        }
        // Pre-increment: the first REGISTER on a Call-ID has CSeq 1, each refresh the next number.
        Request request = messageFactory.createRequest(requestUri, Request.REGISTER,
                headerFactory.createCallIdHeader(registerCallId),
                headerFactory.createCSeqHeader(++registerCSeq, Request.REGISTER),
                headerFactory.createFromHeader(selfAddress(), newTag()),
                headerFactory.createToHeader(selfAddress(), null),
                viaHeaders(), headerFactory.createMaxForwardsHeader(70));
        request.addHeader(contactHeader());
        request.addHeader(headerFactory.createExpiresHeader(expires));
        request.addHeader(headerFactory.createHeader("User-Agent", company + " VoipInterfaceApi"));
        // The response reaches processResponse; a 401 or 407 goes through onChallenge before
        // onRegisterResponse sees the final answer.
        sipProvider.getNewClientTransaction(request).sendRequest();
    }

    private void onRegisterResponse(Response response) {
        int code = response.getStatusCode();
        CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
        // An authenticated retry is sent with a higher CSeq than ours, and its response echoes
        // that number, so the next REGISTER continues above it.
        registerCSeq = Math.max(registerCSeq, cseq.getSeqNumber());
        ContactHeader contact = (ContactHeader) response.getHeader(ContactHeader.NAME);
        ExpiresHeader expiresHeader = (ExpiresHeader) response.getHeader(ExpiresHeader.NAME);
        // The granted time is the Contact expires parameter when present (the code treats a
        // negative value as absent), else the Expires header, else 3600.
        int expires = REGISTER_EXPIRES;
        if (contact != null && contact.getExpires() >= 0) {
            expires = contact.getExpires();
        } else if (expiresHeader != null) {
            expires = expiresHeader.getExpires();
        }
        if (code >= 200 && code < 300) {
            // The 2xx to an unregister (expires 0), or any 2xx while a stop is pending, reports
            // Offline and schedules no refresh.
            if (expires == 0 || stopStackTask != null) {
                LogHelper.d(TAG, "unregistered");
                if (listener != null) listener.VoipEventOffline();
                return;
            }
            // False on the first success and true on refreshes, so the listener can tell them
            // apart.
            boolean isReRegister = registered;
            registered = true;
            scheduleReRegister(expires);
            LogHelper.d(TAG, "registered, expires = " + expires);
            if (listener != null) listener.VoipEventOnline(isReRegister);
        } else if (code >= 300) {
            registered = false;
            SipEventData data = new SipEventData();
            data.mAccountId = sipId;
            data.mResponseCode = (short) code;
            data.mCause = (short) code;
            if (listener != null) listener.SipEventErrorThrow("SIP registration failed (" + code + ")", data);
        }
    }

    /**
     * Replaces any pending refresh so only one is ever scheduled.
     */
    private void scheduleReRegister(int expires) {
        if (reRegisterTask != null) {
            reRegisterTask.cancel();
        }
        reRegisterTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (VoipInterfaceApi.this) {
                    // A replaced task or a stopped stack makes the run a no-op.
                    if (reRegisterTask != this || sipStack == null) return;
                    try {
                        sendRegister(REGISTER_EXPIRES);
                    } catch (Exception e) {
                        LogHelper.e(TAG, "re-register error " + e.getMessage());
                    }
                }
            }
        };
        // Half of the granted time in milliseconds, and never less than 30 s: 3600 gives 1,800,000
        // ms, while 20 is raised to 60 and gives 30,000 ms.
        timer.schedule(reRegisterTask, Math.max(expires, 60) * 500L);
    }

    //------------------------------------------------------------------------------------------
    // Primary call

    /**
     * Dials sipUrl (a number, user@host or a sip: URI) with PridaniaRTC's offer. extraHeader holds
     * "Name: value" lines added to the INVITE. Returns 1 when the call was started; the INVITE goes
     * out once the offer is ready.
     */
    public synchronized int pridaNiaSipDial(String sipUrl, String extraHeader, PridaniaRTC.RTCType rtcType) {
        // Only one primary call at a time; a second dial returns 0 until the first is released.
        if (sipStack == null || primary != null) {
            LogHelper.e(TAG, "pridaNiaSipDial not possible, stack = " + (sipStack != null) + ", primary = " + (primary != null));
            return 0;
        }
        primary = dial(sipUrl, extraHeader, rtcType);
        return primary != null ? 1 : 0;
    }

    public synchronized int pridaNiaSipDisconnect() {
        Call call = primary;
        if (call == null) return 0;
        // hangup picks the action on the wire and the cause: a ringing outgoing call gets CANCEL
        // and is reported with 487, an established one gets BYE and 200.
        int cause = hangup(call);
        endCall(call, cause, cause);
        return 1;
    }

    /**
     * Rejects the ringing incoming call with sipCode (480, 486) and reports it as disconnected with
     * that cause.
     */
    public synchronized int pridaNiaSipReject(int sipCode) {
        Call call = primary;
        // Only an incoming call not yet answered can be rejected; passing the call adds the To tag
        // and Contact to the reject response.
        if (call == null || !call.incoming || call.answered) return 0;
        respond(call.inviteSt, sipCode, call, null);
        endCall(call, sipCode, sipCode);
        return 1;
    }

    /**
     * Answers the incoming call with the local answer SDP, at once when ready or as soon as
     * PridaniaRTC delivers it.
     */
    public synchronized int pridaNiaSipAnswer() {
        Call call = primary;
        if (call == null || !call.incoming || call.answered) return 0;
        call.answered = true;
        // Media not started yet (acceptBeforeMedia): onLocalSdp sends the 200 when the answer
        // arrives because answered is now set. Media started with the SDP still pending: nothing
        // is sent here and onLocalSdp answers later.
        if (call.rtc == null) {
            startIncomingMedia(call);
        } else if (call.localSdp != null) {
            respond(call.inviteSt, Response.OK, call, call.localSdp);
        }
        return 1;
    }

    /**
     * Starts the media of the ringing call (Android 11 and later start it only from the call
     * screen); VoipEventIncoming follows when the answer SDP is ready.
     */
    public synchronized void acceptReceiveCall() {
        Call call = primary;
        if (call == null || !call.incoming) return;
        // Starting media here leads to VoipEventIncoming from onLocalSdp; if the answer is already
        // ready, the event is raised again at once.
        if (call.rtc == null) {
            startIncomingMedia(call);
        } else if (call.localSdp != null && listener != null) {
            listener.VoipEventIncoming(voipData(call, 0), call.remoteOffer);
        }
    }

    public synchronized int getPrimaryCall() {
        return primary != null ? primary.id : 0;
    }

    public synchronized int getSecondaryCall() {
        return secondary != null ? secondary.id : 0;
    }

    public synchronized boolean isAlivePrimaryCall() {
        return primary != null;
    }

    public synchronized int pridaNiaSipHold() {
        // Returns 1 once the new offer is requested; the re-INVITE goes out later from onLocalSdp.
        return reOffer(primary, true);
    }

    public synchronized int pridaNiaSipRetrieve() {
        return reOffer(primary, false);
    }

    /**
     * Sends a DTMF INFO ("Signal=5\r\nDuration=480\r\n") on the primary call.
     */
    public synchronized int pridaNiaSipSendInfo(String dtmf) {
        return sendInfo(primary, dtmf, "dtmf-relay");
    }

    /**
     * Sends a text INFO (the audio/video state JSON) on the primary call; the far end reports it
     * as VoipEventStateInfo.
     */
    public synchronized int pridaNiaSipSendTextInfo(String text) {
        return sendInfo(primary, text, "json");
    }

    public synchronized void pridaNiaSipMute() {
        if (primary != null && primary.rtc != null) primary.rtc.PridaniaRTC_Mute();
    }

    public synchronized void pridaNiaSipUnMute() {
        if (primary != null && primary.rtc != null) primary.rtc.PridaniaRTC_UnMute();
    }

    /**
     * The Mute2 variants act on the secondary call's media only.
     */
    public synchronized void pridaNiaSipMute2() {
        if (secondary != null && secondary.rtc != null) secondary.rtc.PridaniaRTC_Mute();
    }

    public synchronized void pridaNiaSipUnMute2() {
        if (secondary != null && secondary.rtc != null) secondary.rtc.PridaniaRTC_UnMute();
    }

    public synchronized void setAudioEnabled(boolean enable) {
        // Both directions act on the primary call only.
        if (enable) pridaNiaSipUnMute();
        else pridaNiaSipMute();
    }

    /**
     * Not synchronized: it only reads the context and switches the device-wide speaker route, not
     * one call's audio.
     */
    public void pridaNiaSipSpeakerOn() {
        setSpeakerphone(true);
    }

    public void pridaNiaSipSpeakerOff() {
        setSpeakerphone(false);
    }

    private void setSpeakerphone(boolean on) {
        if (context == null) return;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(on);
    }

    public synchronized void getRTCStats(RTCStatsInterface rtcStatsInterface) {
        // Without media on the primary call the callback is never invoked.
        if (primary != null && primary.rtc != null) primary.rtc.getStats(rtcStatsInterface);
    }

    //------------------------------------------------------------------------------------------
    // Video of the primary call

    public synchronized EglBase getRootEglBase() {
        return rootEglBase;
    }

    public synchronized boolean setLocalRenderer(VideoSink sink) {
        // Returns false when there is no primary call or its media is not started yet.
        return primary != null && primary.rtc != null && primary.rtc.setLocalRenderer(sink);
    }

    public synchronized boolean setRemoteRenderer(VideoSink sink) {
        return primary != null && primary.rtc != null && primary.rtc.setRemoteRenderer(sink);
    }

    public synchronized void switchCamera(PridaniaRTC.CameraSwitchInterface events) {
        if (primary != null && primary.rtc != null) {
            primary.rtc.switchCamera(events);
        } else if (events != null) {
            events.onCameraSwitchDone(false);
        }
    }

    public synchronized void setVideoEnabled(boolean enable) {
        if (primary != null && primary.rtc != null) primary.rtc.setVideoEnabled(enable);
    }

    public synchronized void startVideoSource() {
        if (primary != null && primary.rtc != null) primary.rtc.startVideoSource();
    }

    public synchronized void stopVideoSource() {
        if (primary != null && primary.rtc != null) primary.rtc.stopVideoSource();
    }

    //------------------------------------------------------------------------------------------
    // Secondary (consult) call

    public synchronized int pridaNiaSipDialSecond(String sipUrl, String extraHeader) {
        // A consult call needs a primary call and is always audio only.
        if (sipStack == null || primary == null || secondary != null) return 0;
        secondary = dial(sipUrl, extraHeader, PridaniaRTC.RTCType.AUDIO);
        return secondary != null ? 1 : 0;
    }

    /**
     * The consult call that was handed over by pridaNiaSipTransfer is only released here; the far
     * end closes it.
     */
    public synchronized int pridaNiaSipDisconnectSecond() {
        Call call = secondary;
        if (call == null) return 0;
        // Whatever the REFER outcome, releaseCall here sends no event, unlike endCall.
        if (!call.transferred) {
            hangup(call);
        }
        releaseCall(call);
        return 1;
    }

    public synchronized int pridaNiaSipHoldSecond() {
        return reOffer(secondary, true);
    }

    public synchronized int pridaNiaSipRetrieveSecond() {
        return reOffer(secondary, false);
    }

    public synchronized int pridaNiaSipSendInfoSecond(String dtmf) {
        return sendInfo(secondary, dtmf, "dtmf-relay");
    }

    /**
     * Attended transfer: REFER on the primary call to the consult call's party, replacing the
     * consult dialog. When the far end reports success by NOTIFY, the primary call is hung up.
     */
    public synchronized int pridaNiaSipTransfer() {
        Call first = primary;
        Call second = secondary;
        // Both calls must be established, since the REFER travels in the primary dialog and names
        // the consult dialog.
        if (first == null || second == null || !first.connected || !second.connected) return 0;
        try {
            Dialog consult = second.dialog;
            // The consult dialog's Call-ID plus its remote and local tags, URL-encoded into the
            // consult party's URI; Call-ID "abc" with tags r1 and l1 gives
            // "abc;to-tag=r1;from-tag=l1".
            String replaces = consult.getCallId().getCallId() + ";to-tag=" + consult.getRemoteTag()
                    + ";from-tag=" + consult.getLocalTag();
            // The URI is cloned so that adding the Replaces header leaves the dialog's own remote
            // party unchanged.
            SipURI target = (SipURI) consult.getRemoteParty().getURI().clone();
            target.setHeader("Replaces", URLEncoder.encode(replaces, "UTF-8"));
            Request refer = first.dialog.createRequest(Request.REFER);
            refer.addHeader(headerFactory.createReferToHeader(addressFactory.createAddress(target)));
            refer.addHeader(headerFactory.createHeader("Referred-By", selfAddress().toString()));
            refer.addHeader(contactHeader());
            // The REFER is sent inside the primary dialog; the far end reports progress by NOTIFY,
            // handled in onReferNotify, and a REFER error response goes through the same path.
            first.dialog.sendRequest(sipProvider.getNewClientTransaction(refer));
            second.transferred = true;
            // The consult dialog is only recorded here; onReferNotify sends its BYE once the
            // outcome is known.
            transferredDialogs.add(consult);
            return 1;
        } catch (Exception e) {
            LogHelper.e(TAG, "pridaNiaSipTransfer error " + e.getMessage(), e);
            return 0;
        }
    }

    //------------------------------------------------------------------------------------------
    // Call internals

    private Call dial(String sipUrl, String extraHeader, PridaniaRTC.RTCType rtcType) {
        Call call = new Call();
        call.id = ++callCounter;
        call.remoteNumber = sipUrl;
        call.extraHeader = extraHeader;
        call.rtcType = rtcType;
        // The call is stored under its Call-ID before the offer is requested, so onLocalSdp's
        // membership check accepts the SDP.
        call.callId = sipProvider.getNewCallId().getCallId();
        calls.put(call.callId, call);
        try {
            createRtc(call, PridaniaRTC.RTCACTION.SEND);
            call.sdpPurpose = SdpPurpose.INVITE;
            // Only the offer is requested here; the INVITE goes out when onLocalSdp receives it
            // with purpose INVITE.
            call.rtc.PridaniaRTC_CreateLocalOffer(LOCAL_SDP_ACTION + call.id, sipServer);
            return call;
        } catch (Exception e) {
            LogHelper.e(TAG, "dial error " + e.getMessage(), e);
            // releaseCall also undoes the receiver and media set up so far, and the caller leaves
            // the slot empty on null.
            releaseCall(call);
            return null;
        }
    }

    private void createRtc(final Call call, PridaniaRTC.RTCACTION action) {
        call.rtc = new PridaniaRTC(context, call.rtcType, action);
        call.rtc.initWithFactory(factory, rtcCompany, rootEglBase);
        // The receiver captures its own Call, so SDP for an older call never lands on whichever
        // call now holds the primary slot; releaseCall unregisters it.
        call.sdpReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                onLocalSdp(call, intent.getStringExtra("sdp"));
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(call.sdpReceiver,
                new IntentFilter(LOCAL_SDP_ACTION + call.id));
    }

    private void startIncomingMedia(Call call) {
        createRtc(call, PridaniaRTC.RTCACTION.RECEIVE);
        call.sdpPurpose = SdpPurpose.ANSWER;
        // The answer SDP comes back to onLocalSdp as ANSWER and becomes 200 OK or
        // VoipEventIncoming depending on answered.
        call.rtc.PridaniaRTC_SetRemoteoffer(call.remoteOffer, LOCAL_SDP_ACTION + call.id, false, sipServer);
    }

    /**
     * A local SDP from PridaniaRTC, delivered by local broadcast on the main thread.
     */
    private synchronized void onLocalSdp(Call call, String sdp) {
        // SDP for a released call, or a broadcast without SDP, is dropped.
        if (!calls.containsKey(call.callId) || sdp == null) return;
        SdpPurpose purpose = call.sdpPurpose;
        // The purpose is consumed, so a second SDP for the same request is only stored in localSdp
        // and sends nothing.
        call.sdpPurpose = SdpPurpose.NONE;
        call.localSdp = sdp;
        LogHelper.d(TAG, "onLocalSdp call " + call.id + " for " + purpose);
        try {
            if (purpose == SdpPurpose.INVITE) {
                sendInvite(call, sdp);
            } else if (purpose == SdpPurpose.ANSWER) {
                // An answered call sends 200 OK with the answer; otherwise the listener learns the
                // call is ready to ring with media prepared.
                if (call.answered) {
                    respond(call.inviteSt, Response.OK, call, sdp);
                } else if (listener != null) {
                    listener.VoipEventIncoming(voipData(call, 0), call.remoteOffer);
                }
            } else if (purpose == SdpPurpose.REINVITE) {
                // The dialog builds the re-INVITE with its next CSeq; the answer arrives in
                // onInviteResponse as a 2xx on a connected call.
                Request reInvite = call.dialog.createRequest(Request.INVITE);
                reInvite.addHeader(contactHeader());
                reInvite.setContent(sdp, sdpType());
                call.dialog.sendRequest(sipProvider.getNewClientTransaction(reInvite));
            } else if (purpose == SdpPurpose.REANSWER) {
                respond(call.reInviteSt, Response.OK, call, sdp);
                // Cleared so a later body-less re-INVITE is not confused with this one.
                call.reInviteSt = null;
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "onLocalSdp error " + e.getMessage(), e);
            // Only a failed first INVITE ends the call, with cause 500; a failed re-INVITE or
            // answer leaves the call as it is.
            if (purpose == SdpPurpose.INVITE) {
                endCall(call, 500, 500);
            }
        }
    }

    private void sendInvite(Call call, String sdp) throws Exception {
        SipURI target = targetUri(call.remoteNumber);
        // CSeq 1 with a fresh From tag and a To without a tag, as a new dialog starts.
        Request invite = messageFactory.createRequest(target, Request.INVITE,
                headerFactory.createCallIdHeader(call.callId),
                headerFactory.createCSeqHeader(1L, Request.INVITE),
                headerFactory.createFromHeader(selfAddress(), newTag()),
                headerFactory.createToHeader(addressFactory.createAddress(target), null),
                viaHeaders(), headerFactory.createMaxForwardsHeader(70));
        invite.addHeader(contactHeader());
        invite.addHeader(headerFactory.createHeader("User-Agent", company + " VoipInterfaceApi"));
        if (call.extraHeader != null) {
            // Each CRLF-separated "Name: value" line becomes a header, trimmed on both sides;
            // "X-A: 1\r\nX-B:2" adds two headers, and a line without a colon, or starting with
            // one, is skipped.
            for (String line : call.extraHeader.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    invite.addHeader(headerFactory.createHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
                }
            }
        }
        invite.setContent(sdp, sdpType());
        call.inviteTx = sipProvider.getNewClientTransaction(invite);
        // The dialog is taken before sending so hangup can check its state even before any
        // response.
        call.dialog = call.inviteTx.getDialog();
        call.inviteTx.sendRequest();
        LogHelper.d(TAG, "INVITE sent to " + target);
    }

    private int reOffer(Call call, boolean hold) {
        if (call == null || !call.connected || call.rtc == null) return 0;
        call.sdpPurpose = SdpPurpose.REINVITE;
        if (hold) {
            // Hold asks for an inactive offer and retrieve for a reactive one; both are sent as
            // REINVITE.
            call.rtc.PridaniaRTC_CreateLocalInactiveOffer(LOCAL_SDP_ACTION + call.id);
        } else {
            call.rtc.PridaniaRTC_CreateLocalReactiveOffer(LOCAL_SDP_ACTION + call.id);
        }
        return 1;
    }

    private int sendInfo(Call call, String body, String subtype) {
        if (call == null || !call.connected || call.dialog == null) return 0;
        try {
            Request info = call.dialog.createRequest(Request.INFO);
            // The body goes out as application/<subtype>, for example application/json.
            info.setContent(body, headerFactory.createContentTypeHeader("application", subtype));
            call.dialog.sendRequest(sipProvider.getNewClientTransaction(info));
            return 1;
        } catch (Exception e) {
            LogHelper.e(TAG, "sendInfo error " + e.getMessage());
            return 0;
        }
    }

    /**
     * Ends the call on the wire: BYE when established, CANCEL while an outgoing call rings (a
     * response still to come is settled in onInviteResponse), 603 for an unanswered incoming call.
     * Returns the cause reported for it.
     */
    private int hangup(Call call) {
        try {
            // Only a confirmed dialog gets BYE; an outgoing call with a 2xx but no ACK yet falls
            // through to the CANCEL check.
            if (call.dialog != null && call.dialog.getState() == DialogState.CONFIRMED) {
                call.dialog.sendRequest(sipProvider.getNewClientTransaction(call.dialog.createRequest(Request.BYE)));
                return Response.OK;
            }
            if (call.incoming) {
                // Declines when the call was not answered, or was answered before the answer SDP
                // arrived (no 200 sent yet); an already-sent 200 is left alone, but the cause is
                // still 603.
                if (call.inviteSt != null && (!call.answered || call.localSdp == null)) {
                    respond(call.inviteSt, Response.DECLINE, call, null);
                }
                return Response.DECLINE;
            }
            // CANCEL only after a real provisional response; without one nothing is sent now, and
            // a response that arrives later finds no call in onInviteResponse, which cancels or
            // ends it there.
            if (call.inviteTx != null && call.provisional) {
                sipProvider.getNewClientTransaction(call.inviteTx.createCancel()).sendRequest();
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "hangup error " + e.getMessage());
        }
        return Response.REQUEST_TERMINATED;
    }

    private void releaseCall(Call call) {
        // Removal comes first, so later SIP messages or SDP broadcasts for this Call-ID find
        // nothing; no event is sent from here.
        calls.remove(call.callId);
        if (call.sdpReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(call.sdpReceiver);
        }
        if (call.rtc != null) {
            call.rtc.PridaniaRTC_Close();
            call.rtc = null;
        }
        if (primary == call) primary = null;
        if (secondary == call) secondary = null;
    }

    /**
     * Releases the call and tells the listener, as the primary or the secondary call.
     */
    private void endCall(Call call, int cause, int responseCode) {
        // A second end of the same call is ignored, for example a BYE that crosses our own hangup.
        if (!calls.containsKey(call.callId)) return;
        // Read before releaseCall, which clears the slot.
        boolean wasPrimary = call == primary;
        releaseCall(call);
        LogHelper.d(TAG, "endCall " + call.id + " cause = " + cause);
        if (listener == null) return;
        VoipEventData data = voipData(call, cause);
        data.mVoipResponseCode = responseCode;
        if (wasPrimary) {
            listener.VoipEventSessionDisconnected(data);
        } else {
            listener.VoipEventSecondarySessionDisconnected(data);
        }
    }

    private void respond(ServerTransaction st, int code, Call call, String sdp) {
        if (st == null) return;
        try {
            Response response = messageFactory.createResponse(code, st.getRequest());
            // Each response above 100 tied to a call gets a To tag: the dialog's local tag once
            // one exists, else a fresh tag. The 180 creates the tag and the later 200 repeats it.
            if (call != null && code > 100) {
                ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
                if (to.getTag() == null) {
                    to.setTag(call.dialog != null && call.dialog.getLocalTag() != null ? call.dialog.getLocalTag() : newTag());
                }
                response.addHeader(contactHeader());
            }
            if (sdp != null) {
                response.setContent(sdp, sdpType());
            }
            st.sendResponse(response);
            // The first response that creates the dialog attaches it to the call; later responses
            // keep it.
            if (call != null && call.dialog == null) {
                call.dialog = st.getDialog();
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "respond " + code + " error " + e.getMessage());
        }
    }

    //------------------------------------------------------------------------------------------
    // SipListener

    @Override
    public synchronized void processRequest(RequestEvent requestEvent) {
        Request request = requestEvent.getRequest();
        String method = request.getMethod();
        // ACK has no server transaction of its own and goes straight to onAck.
        if (Request.ACK.equals(method)) {
            onAck(request);
            return;
        }
        ServerTransaction st = requestEvent.getServerTransaction();
        try {
            // A request without a transaction gets a new one; if the stack refuses to create it,
            // the request is dropped unanswered.
            if (st == null) {
                st = sipProvider.getNewServerTransaction(request);
            }
        } catch (Exception e) {
            LogHelper.d(TAG, "no server transaction for " + method + ": " + e.getMessage());
            return;
        }
        Call call = calls.get(callIdOf(request));
        LogHelper.d(TAG, "processRequest " + method + (call != null ? " call " + call.id : ""));
        if (Request.INVITE.equals(method)) {
            // An INVITE with an unknown Call-ID starts a new call, and one with a known Call-ID is
            // a re-INVITE.
            if (call == null) {
                onIncomingInvite(st, request);
            } else {
                onReInvite(call, st, request);
            }
        } else if (Request.BYE.equals(method)) {
            respond(st, Response.OK, null, null);
            // The far end hung up: cause 200 with response code 0; an unknown Call-ID is still
            // answered 200.
            if (call != null) endCall(call, Response.OK, 0);
        } else if (Request.CANCEL.equals(method)) {
            respond(st, Response.OK, null, null);
            // The CANCEL gets 200 and the INVITE gets 487; an already answered call ignores
            // CANCEL.
            if (call != null && !call.answered) {
                respond(call.inviteSt, Response.REQUEST_TERMINATED, call, null);
                Header reason = request.getHeader("Reason");
                if (reason != null && reason.toString().contains("cause=200")) {
                    // Answered on another device: no missed call.
                    releaseCall(call);
                    if (listener != null) listener.VoipEventNotConnectSessionDisconnected();
                } else {
                    endCall(call, Response.REQUEST_TERMINATED, Response.REQUEST_TERMINATED);
                }
            }
        } else if (Request.INFO.equals(method)) {
            respond(st, Response.OK, null, null);
            String body = bodyOf(request);
            ContentTypeHeader type = (ContentTypeHeader) request.getHeader(ContentTypeHeader.NAME);
            // The body goes to VoipEventStateInfo when the call found by Call-ID is the one in the
            // primary slot and the Content-Type is not dtmf-relay; a missing Content-Type counts
            // as not DTMF.
            if (body != null && call == primary && listener != null
                    && (type == null || !"dtmf-relay".equalsIgnoreCase(type.getContentSubType()))) {
                listener.VoipEventStateInfo(body);
            }
        } else if (Request.NOTIFY.equals(method)) {
            respond(st, Response.OK, null, null);
            // The NOTIFY shares the REFER's dialog, so the call found is the one being
            // transferred.
            onReferNotify(call, bodyOf(request));
        } else if (Request.MESSAGE.equals(method)) {
            respond(st, Response.OK, null, null);
            VoipEventData data = new VoipEventData();
            // The sender's user part is reported as both caller id and number, with our own id as
            // the called party.
            data.mVoipCallerID = userOf(((FromHeader) request.getHeader(FromHeader.NAME)).getAddress());
            data.mVoipNumber = data.mVoipCallerID;
            data.mVoipCalledID = sipId;
            data.mVoipMessage = bodyOf(request);
            if (listener != null) listener.VoipEventMessageReceived(data);
        } else if (Request.OPTIONS.equals(method)) {
            respond(st, Response.OK, null, null);
        } else {
            // Every other method gets 501 Not Implemented.
            respond(st, Response.NOT_IMPLEMENTED, null, null);
        }
    }

    private void onIncomingInvite(ServerTransaction st, Request request) {
        String offer = bodyOf(request);
        // Any live primary call makes the new call busy with 486, even when the secondary slot is
        // free.
        if (primary != null) {
            respond(st, Response.BUSY_HERE, null, null);
            return;
        }
        // An INVITE without an offer gets 488 Not Acceptable Here; only offer-bearing INVITEs are
        // handled.
        if (offer == null) {
            respond(st, Response.NOT_ACCEPTABLE_HERE, null, null);
            return;
        }
        Call call = new Call();
        call.id = ++callCounter;
        call.incoming = true;
        call.callId = callIdOf(request);
        call.inviteSt = st;
        call.inviteRequest = request;
        call.remoteOffer = offer;
        // Video only when an m=video line has a non-zero port.
        call.rtcType = hasVideo(offer) ? PridaniaRTC.RTCType.VIDEO : PridaniaRTC.RTCType.AUDIO;
        Address from = ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress();
        call.displayName = from.getDisplayName();
        call.assertedId = assertedUser(request);
        // The P-Asserted-Identity user wins over the From user as the number shown.
        call.remoteNumber = call.assertedId != null ? call.assertedId : userOf(from);
        calls.put(call.callId, call);
        primary = call;
        // The 180 creates the local tag and attaches the dialog before media or the listener are
        // involved.
        respond(st, Response.RINGING, call, null);
        // Without acceptBeforeMedia the answer SDP is prepared while ringing; with it, media waits
        // for acceptReceiveCall or pridaNiaSipAnswer.
        if (!acceptBeforeMedia) {
            startIncomingMedia(call);
        }
        if (listener != null) {
            listener.SipEventIncomming(voipData(call, 0), call.rtcType == PridaniaRTC.RTCType.VIDEO ? "m=video" : "m=audio");
        }
    }

    private void onReInvite(Call call, ServerTransaction st, Request request) {
        String offer = bodyOf(request);
        // A re-INVITE without an offer, or one for a call without media, is answered at once with
        // the last local SDP, if any.
        if (offer == null || call.rtc == null) {
            respond(st, Response.OK, call, call.localSdp);
            return;
        }
        checkAssertedId(call, request);
        boolean hold = offer.contains("a=sendonly") || offer.contains("a=inactive") || offer.contains("c=IN IP4 0.0.0.0");
        if (hold != call.remoteHold && listener != null) {
            call.remoteHold = hold;
            if (call == primary) {
                if (hold) listener.RemoteHoldEvent();
                else listener.RemoteUnHoldEvent();
            } else {
                if (hold) listener.RemoteSecnodHoldEvent();
                else listener.RemoteSecondUnHoldEvent();
            }
        }
        // The answer is made asynchronously; onLocalSdp sends it as 200 OK on this transaction
        // under REANSWER.
        call.reInviteSt = st;
        call.sdpPurpose = SdpPurpose.REANSWER;
        call.rtc.PridaniaRTC_SetRemoteoffer(offer, LOCAL_SDP_ACTION + call.id, true, sipServer);
    }

    private void onAck(Request ack) {
        Call call = calls.get(callIdOf(ack));
        // Only the first ACK for an answered incoming call connects it; ACKs for re-INVITE answers
        // find the call already connected.
        if (call == null || !call.incoming || call.connected || !call.answered) return;
        call.connected = true;
        if (listener != null) listener.VoipEventSessionConnected(voipData(call, 0));
    }

    /**
     * Transfer progress (message/sipfrag): a final 2xx hangs up the transferred primary call and
     * the consult dialogs; a failure closes the consult dialogs only.
     */
    private void onReferNotify(Call call, String sipfrag) {
        // The status code is read from fixed positions: "SIP/2.0 200 OK" gives 200, and 1xx
        // progress is ignored.
        if (sipfrag == null || !sipfrag.startsWith("SIP/2.0 ")) return;
        int code = Integer.parseInt(sipfrag.substring(8, 11));
        if (code < 200) return;
        // Every recorded consult dialog that is still confirmed gets BYE, whether the transfer
        // succeeded or failed.
        for (Dialog dialog : transferredDialogs) {
            try {
                if (dialog.getState() == DialogState.CONFIRMED) {
                    dialog.sendRequest(sipProvider.getNewClientTransaction(dialog.createRequest(Request.BYE)));
                }
            } catch (Exception e) {
                LogHelper.e(TAG, "closing consult dialog error " + e.getMessage());
            }
        }
        transferredDialogs.clear();
        // Success also hangs up the transferred primary call and reports it with cause 200 and the
        // NOTIFY's code; a REFER error arrives with no call, so only the consult dialogs close.
        if (code < 300 && call != null) {
            hangup(call);
            endCall(call, Response.OK, code);
        }
    }

    @Override
    public synchronized void processResponse(ResponseEvent responseEvent) {
        Response response = responseEvent.getResponse();
        ClientTransaction tx = responseEvent.getClientTransaction();
        CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
        int code = response.getStatusCode();
        LogHelper.d(TAG, "processResponse " + code + " " + cseq.getMethod());
        // Only a challenge to a request sent without credentials is answered, so rejected
        // credentials end up in the method handlers: a second 401 on REGISTER becomes an error
        // event, and on an outgoing INVITE it ends the call.
        if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED) && tx != null
                && tx.getRequest().getHeader(AuthorizationHeader.NAME) == null
                && tx.getRequest().getHeader(ProxyAuthorizationHeader.NAME) == null) {
            onChallenge(response, tx, cseq.getMethod());
            return;
        }
        if (Request.REGISTER.equals(cseq.getMethod())) {
            onRegisterResponse(response);
        } else if (Request.INVITE.equals(cseq.getMethod())) {
            onInviteResponse(responseEvent, response, cseq);
        } else if (Request.REFER.equals(cseq.getMethod()) && code >= 300) {
            // A final error to REFER is handled as a failed transfer.
            onReferNotify(null, "SIP/2.0 " + code);
        }
    }

    private void onChallenge(Response response, ClientTransaction tx, String method) {
        try {
            ClientTransaction retry = authHelper.handleChallenge(response, tx, sipProvider, 5);
            Call call = calls.get(callIdOf(response));
            // An unconnected INVITE's retry becomes the call's transaction and dialog, so hangup
            // can still CANCEL it.
            if (Request.INVITE.equals(method) && call != null && !call.connected) {
                call.inviteTx = retry;
                call.dialog = retry.getDialog();
                retry.sendRequest();
            } else if (tx.getDialog() != null && tx.getDialog().getState() == DialogState.CONFIRMED) {
                tx.getDialog().sendRequest(retry);
            } else {
                retry.sendRequest();
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "authentication error " + e.getMessage());
        }
    }

    private void onInviteResponse(ResponseEvent event, Response response, CSeqHeader cseq) {
        int code = response.getStatusCode();
        Call call = calls.get(callIdOf(response));
        Dialog dialog = event.getDialog();
        if (call == null) {
            // A call hung up before its answer: cancel it now or close the late answer.
            try {
                // A provisional response other than 100 gets CANCEL, and a 2xx is acknowledged and
                // then ended with BYE.
                if (code < 200 && code > 100 && event.getClientTransaction() != null) {
                    sipProvider.getNewClientTransaction(event.getClientTransaction().createCancel()).sendRequest();
                } else if (code < 300 && code >= 200 && dialog != null) {
                    dialog.sendAck(dialog.createAck(cseq.getSeqNumber()));
                    dialog.sendRequest(sipProvider.getNewClientTransaction(dialog.createRequest(Request.BYE)));
                }
            } catch (Exception e) {
                LogHelper.e(TAG, "late response error " + e.getMessage());
            }
            return;
        }
        if (dialog != null) {
            call.dialog = dialog;
        }
        String body = bodyOf(response);
        if (code < 200) {
            // 100 Trying leaves provisional unset, so hanging up before any 18x sends no CANCEL.
            if (code == Response.TRYING) return;
            call.provisional = true;
            // SDP in a provisional response (early media) is applied as the answer before connect.
            if (body != null && !call.connected && call.rtc != null) {
                call.rtc.PridaniaRTC_SetRemoteAnswer(body);
            }
            SipEventData data = sipData(call, code);
            data.mOfferedSdp = body;
            // Progress events go only to calls not yet connected, through the primary or secondary
            // listener method by slot.
            if (listener != null && !call.connected) {
                if (call == primary) listener.VoipEventSessionInProgress(data);
                else listener.VoipEventSecondarySessionInProgress(data);
            }
        } else if (code < 300) {
            try {
                // Every 2xx to INVITE is acknowledged, including answers to our hold or retrieve
                // re-INVITEs.
                dialog.sendAck(dialog.createAck(cseq.getSeqNumber()));
            } catch (Exception e) {
                LogHelper.e(TAG, "ACK error " + e.getMessage());
            }
            if (body != null && call.rtc != null) {
                call.rtc.PridaniaRTC_SetRemoteAnswer(body);
            }
            // Connected and reported once; later 2xx responses only update the remote SDP.
            if (!call.connected) {
                call.connected = true;
                checkAssertedId(call, response);
                if (listener != null) {
                    if (call == primary) listener.VoipEventSessionConnected(voipData(call, 0));
                    else listener.VoipEventSecondarySessionConnected(voipData(call, 0));
                }
            }
        } else if (!call.connected) {
            // A final error to the first INVITE ends the call with that code; a failed re-INVITE
            // is only logged and the media stays as it was.
            endCall(call, code, code);
        } else {
            LogHelper.e(TAG, "re-INVITE of call " + call.id + " failed with " + code);
        }
    }

    @Override
    public synchronized void processTimeout(TimeoutEvent timeoutEvent) {
        Transaction tx = timeoutEvent.isServerTransaction() ? timeoutEvent.getServerTransaction() : timeoutEvent.getClientTransaction();
        if (tx == null) return;
        Request request = tx.getRequest();
        LogHelper.e(TAG, "processTimeout " + request.getMethod());
        if (Request.REGISTER.equals(request.getMethod())) {
            // A REGISTER timeout while a stop is pending (the unregister) is not reported.
            if (stopStackTask == null && listener != null) {
                SipEventData data = new SipEventData();
                data.mAccountId = sipId;
                data.mResponseCode = Response.REQUEST_TIMEOUT;
                listener.SipEventErrorThrow("SIP server did not answer REGISTER", data);
            }
        } else if (Request.INVITE.equals(request.getMethod())) {
            Call call = calls.get(callIdOf(request));
            // Only an outgoing call that never connected ends here, with cause 408.
            if (call != null && !call.connected && !call.incoming) {
                endCall(call, Response.REQUEST_TIMEOUT, Response.REQUEST_TIMEOUT);
            }
        }
    }

    /**
     * No ACK came for our 200 OK: the UI ends the call with a confirm error.
     */
    @Override
    public synchronized void processDialogTimeout(DialogTimeoutEvent timeoutEvent) {
        Call call = calls.get(timeoutEvent.getDialog().getCallId().getCallId());
        LogHelper.e(TAG, "processDialogTimeout " + timeoutEvent.getReason());
        // Only the primary call is signalled; the call stays in calls until the UI disconnects it.
        if (call != null && call == primary && listener != null) {
            listener.VoipEventSessionDisconnected_ConfirmError();
        }
    }

    @Override
    public void processIOException(IOExceptionEvent exceptionEvent) {
        // Transport errors are only logged; no call or registration state changes.
        LogHelper.e(TAG, "processIOException " + exceptionEvent.getHost() + ":" + exceptionEvent.getPort());
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
    }

    //------------------------------------------------------------------------------------------
    // Helpers

    private void checkAssertedId(Call call, javax.sip.message.Message message) {
        String asserted = assertedUser(message);
        if (asserted != null && !asserted.equals(call.assertedId)) {
            // A first asserted id that equals the dialed number raises no event; dialing 100 and
            // getting 200 back replaces remoteNumber and fires ChangeAssertedIdEvent. A change on
            // the secondary call only updates assertedId.
            boolean changed = call.assertedId != null || !asserted.equals(call.remoteNumber);
            call.assertedId = asserted;
            if (changed && call == primary && listener != null) {
                call.remoteNumber = asserted;
                listener.ChangeAssertedIdEvent(asserted);
            }
        }
    }

    private String assertedUser(javax.sip.message.Message message) {
        Header header = message.getHeader("P-Asserted-Identity");
        if (header == null) return null;
        String value = header.toString();
        // The user part is read from after the colon that follows "sip" up to '@', '>' or ';':
        // "<sip:200@host>" gives 200, and an empty user part gives null.
        int start = value.indexOf(':', value.indexOf("sip")) + 1;
        int end = start;
        while (end < value.length() && "@>;".indexOf(value.charAt(end)) < 0) end++;
        return start > 0 && end > start ? value.substring(start, end) : null;
    }

    private VoipEventData voipData(Call call, int cause) {
        VoipEventData data = new VoipEventData();
        data.mVoipSessionID = call.id;
        data.mVoipNumber = call.remoteNumber;
        // For incoming calls the remote party is the caller and we are the called party; for
        // outgoing calls the roles are swapped.
        data.mVoipCallerID = call.incoming ? call.remoteNumber : sipId;
        data.mVoipCalledID = call.incoming ? sipId : call.remoteNumber;
        data.mDisplayID = call.displayName;
        data.mVoipCause = cause;
        return data;
    }

    private SipEventData sipData(Call call, int responseCode) {
        SipEventData data = new SipEventData();
        data.mAccountId = sipId;
        data.mCallId = call.id;
        data.mCallerId = call.incoming ? call.remoteNumber : sipId;
        data.mCalledId = call.incoming ? sipId : call.remoteNumber;
        data.mDisplayId = call.displayName;
        data.mAssertedId = call.assertedId;
        // Response codes are cast to short; SIP codes fit easily.
        data.mResponseCode = (short) responseCode;
        return data;
    }

    private SipURI targetUri(String url) throws Exception {
        // "100" becomes sip:100@<server>:<port>; "sip:100@other" or "100@other" keep the given
        // host without a port. The outbound proxy still routes either form.
        String target = url.startsWith("sip:") ? url.substring(4) : url;
        int at = target.indexOf('@');
        if (at < 0) {
            SipURI uri = addressFactory.createSipURI(target, sipServer);
            uri.setPort(sipPort);
            return uri;
        }
        return (SipURI) addressFactory.createURI("sip:" + target);
    }

    private Address selfAddress() throws Exception {
        // Our address on the registrar, sip:<id>@<server>, used in From, To and Referred-By.
        return addressFactory.createAddress(addressFactory.createSipURI(sipId, sipServer));
    }

    private ContactHeader contactHeader() throws Exception {
        // sip:<id>@<localIp>:<localPort>;transport=udp, where the far end sends in-dialog
        // requests.
        SipURI uri = addressFactory.createSipURI(sipId, localIp);
        uri.setPort(localPort);
        uri.setTransportParam(ListeningPoint.UDP);
        return headerFactory.createContactHeader(addressFactory.createAddress(uri));
    }

    private ArrayList<ViaHeader> viaHeaders() throws Exception {
        ArrayList<ViaHeader> vias = new ArrayList<>();
        vias.add(headerFactory.createViaHeader(localIp, localPort, ListeningPoint.UDP, null));
        return vias;
    }

    private ContentTypeHeader sdpType() throws Exception {
        return headerFactory.createContentTypeHeader("application", "sdp");
    }

    private static String newTag() {
        // The first 8 characters of a random UUID, all hex digits.
        return UUID.randomUUID().toString().substring(0, 8);
    }

    private static String callIdOf(javax.sip.message.Message message) {
        // The Call-ID string that keys the calls map and the register bookkeeping.
        return ((javax.sip.header.CallIdHeader) message.getHeader(javax.sip.header.CallIdHeader.NAME)).getCallId();
    }

    private static String userOf(Address address) {
        return address.getURI() instanceof SipURI ? ((SipURI) address.getURI()).getUser() : address.getURI().toString();
    }

    private static String bodyOf(javax.sip.message.Message message) {
        byte[] raw = message.getRawContent();
        // An empty body is treated as none; the bytes are decoded with the platform's default
        // charset.
        return raw == null || raw.length == 0 ? null : new String(raw);
    }

    private static boolean hasVideo(String sdp) {
        for (String line : sdp.split("\r?\n")) {
            // Port 0 marks a rejected stream in SDP, so "m=video 0 RTP/AVP 96" does not count as
            // video.
            if (line.startsWith("m=video ") && !line.startsWith("m=video 0 ")) return true;
        }
        return false;
    }
}
