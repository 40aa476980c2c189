/*
 * Connects to a Socket.IO signaling server, authenticating with a room key and user number. It
 * relays WebRTC offers, answers and ICE candidates as "signal_message" emits, and turns incoming
 * server events into IOSignalingEvents callbacks. The expected order is: construct, call
 * initSocket (which registers every listener and then connects), use joinRoom and the send
 * methods, and finally call releaseSocket. releaseSocket nulls mSocket, so any later send or emit
 * does nothing. Send work and most listener bodies are handed to the executor, while hangup,
 * callConnect, the invite methods and the onConnectError listener run on whichever thread calls
 * them.
 */
package kr.ne.pridania.CallUI.WebRtcVideo;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.client.SocketOptionBuilder;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.EngineIOException;

import java.util.HashMap;
import java.util.Map;

import kr.ne.pridania.MainMenuUI.VideoConference.Util.LooperExecutor;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.aar.LogHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class SocketIOWebRtcSignalProcess {
    /**
     * Not final, so setTagName can replace it; listeners read it when they log, so a rename
     * affects only later log lines.
     */
    private String TAG = "SocketIOWebRtcSignalProcess";
    /**
     * Null before initSocket and after releaseSocket has run; every emit checks it first, so calls
     * outside that window are silently dropped.
     */
    private Socket mSocket;

    private final Context context;
    private final IOSignalingEvents events;
    /**
     * Shared queue for send tasks, releaseSocket and the listener bodies, so those steps run in
     * the order they were submitted.
     */
    private LooperExecutor    executor;

    public SocketIOWebRtcSignalProcess(Context context, IOSignalingEvents events) {
        this.context = context;
        this.events = events;
        executor = new LooperExecutor();
        // Started once here, before any method hands work to execute.
        executor.requestStart();
    }

    public void setTagName(String tagName) {
        if(!TextUtils.isEmpty(tagName)) {
            // For example "Caller" gives "Caller_SocketIOWebRtcSignalProcess"; a null or empty
            // name keeps the current tag.
            TAG = tagName + "_SocketIOWebRtcSignalProcess";
        }
    }

    /**
     * Runs on the calling thread, not the executor; IO.socket throws URISyntaxException if the
     * built address is not a valid URI.
     */
    public void initSocket(final String roomKey, final String userNumber) throws Exception {
        Map<String, String> props = new HashMap<>();
        props.put("room_key", roomKey);
        props.put("user_number", userNumber);

        SocketOptionBuilder optionBuilder = IO.Options.builder();
        // The map becomes the Socket.IO auth payload of the handshake, so the server can refuse
        // the connection; onConnectError handles that refusal, for example a "not authorized"
        // message.
        optionBuilder.setAuth(props);

        IO.Options opts = optionBuilder.build();
        // The fixed port is appended to the shared server address to form the socket URL.
        mSocket = IO.socket(ServerAddress.HTTPS_SERVER_ADDRESS + ":9815", opts);

        // socket on listener
        mSocket.on(Socket.EVENT_CONNECT, onConnect);
        mSocket.on(Socket.EVENT_DISCONNECT, onDisconnect);
        mSocket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
        mSocket.on("onJoinOtherUser", onJoinOtherUser);
        mSocket.on("signal_message", onSignalMessage);
        mSocket.on("onDisconnectingOtherUser", onDisconnectingOtherUser);
        mSocket.on("onDupLogin", onDupLogin);
        mSocket.on("onHangup", onHangup);
        mSocket.on("onRejectCall", onRejectCall);
        mSocket.on("onHangupFromOtherUser", onHangupFromOtherUser);
        mSocket.on("onContactList", onContactList);
        mSocket.on("onBusyCall", onBusyCall);

        // Connecting only after every listener is attached ensures that no connect, error or
        // server event is missed.
        mSocket.connect();
    }

    /**
     * Queued on the executor, so sends already queued still run first and see a live socket. off()
     * needs the very same listener field instances that initSocket registered.
     */
    public void releaseSocket() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (mSocket != null) {
                    mSocket.disconnect();
                    mSocket.off(Socket.EVENT_CONNECT, onConnect);
                    mSocket.off(Socket.EVENT_DISCONNECT, onDisconnect);
                    mSocket.off(Socket.EVENT_CONNECT_ERROR, onConnectError);
                    mSocket.off("onJoinOtherUser", onJoinOtherUser);
                    mSocket.off("signal_message", onSignalMessage);
                    mSocket.off("onDisconnectingOtherUser", onDisconnectingOtherUser);
                    mSocket.off("onDupLogin", onDupLogin);
                    mSocket.off("onHangup", onHangup);
                    mSocket.off("onRejectCall", onRejectCall);
                    mSocket.off("onHangupFromOtherUser", onHangupFromOtherUser);
                    mSocket.off("onContactList", onContactList);
                    mSocket.off("onBusyCall", onBusyCall);

                    // After this, every null-guarded method becomes a no-op until initSocket is
                    // called again.
                    mSocket = null;
                }
            }
        });
    }

    /**
     * The library invokes the Ack callback with whatever the server replies to "joinRoom".
     */
    public void joinRoom(final String roomKey, final Ack callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (mSocket != null) {
                    mSocket.emit("joinRoom", roomKey, callback);
                }
            }
        });
    }

    /**
     * Builds {"type","sdp"}; the type is the enum name in lower case, so OFFER becomes "offer",
     * the same string onSignalMessage compares against.
     */
    public void sendOfferSdp(final SessionDescription sdp, final String id) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                LogHelper.d(TAG,"sendOfferSdp to : " +id+ " , type : " +sdp.type);
                if (mSocket != null) {
                    JSONObject jsonSdp = new JSONObject();
                    try {
                        jsonSdp.put("type",sdp.type.toString().toLowerCase());
                        jsonSdp.put("sdp",sdp.description);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The target id goes first and the JSON payload second, under the same event
                    // name used for answers and candidates.
                    mSocket.emit("signal_message", id, jsonSdp);
                }
            }
        });
    }
    /**
     * Same payload as sendOfferSdp, except the JSON is built before the null check; ANSWER becomes
     * "answer".
     */
    public void sendAnswerSdp(final SessionDescription sdp, final String id) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                LogHelper.d(TAG,"sendAnswerSdp to : " +id+ " , type : " +sdp.type);
                JSONObject jsonSdp = new JSONObject();
                try {
                    jsonSdp.put("type",sdp.type.toString().toLowerCase());
                    jsonSdp.put("sdp",sdp.description);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(mSocket != null) {
                    mSocket.emit("signal_message", id, jsonSdp);
                }
            }
        });
    }

    /**
     * Candidates with an empty or null sdp string are dropped without sending.
     */
    public void sendLocalIceCandidate(final IceCandidate candidate, final String id) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if(!TextUtils.isEmpty(candidate.sdp)) {
                    LogHelper.d(TAG, "sendLocalIceCandidate to : " + id);
                    JSONObject jsonSdp = new JSONObject();
                    try {
                        // The keys label, id and candidate are exactly the ones onSignalMessage
                        // reads back to rebuild an IceCandidate.
                        jsonSdp.put("type", "candidate");
                        jsonSdp.put("label", candidate.sdpMLineIndex);
                        jsonSdp.put("id", candidate.sdpMid);
                        jsonSdp.put("candidate", candidate.sdp);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if(mSocket != null) {
                        mSocket.emit("signal_message", id, jsonSdp);
                    }
                }
            }
        });
    }

    public void setVideoEnabled(final boolean enabled) {
        executor.execute(new Runnable() {
            @Override public void run() {
            }
        });
    }

    //HangUp
    public void hangup () {
        // Emitted directly rather than through the executor, so it is not ordered after sends that
        // are still queued.
        if(mSocket != null) {
            mSocket.emit("hangup");
        }
    }

    /**
     * Also runs on the caller's thread; the room key and user number are sent as two separate
     * arguments.
     */
    public void callConnect (final String roomKey, final String userNumber) {
        if(mSocket != null) {
            mSocket.emit("callConnect", roomKey, userNumber);
        }
    }

    /**
     * The Ack receives the server's reply to the invite; the SMS and share variants below differ
     * only in the event name.
     */
    public void inviteCall (final String number,  Ack ack) {
        if(mSocket != null) {
            mSocket.emit("inviteCall", number, ack);
        }
    }

    public void inviteCallBySms(final String number, Ack ack) {
        if(mSocket != null) {
            mSocket.emit("inviteCallBySms", number, ack);
        }
    }

    public void inviteCallByShare(final String number, Ack ack) {
        if(mSocket != null) {
            mSocket.emit("inviteCallByShare", number, ack);
        }
    }

    /**
     * Callbacks are invoked from executor tasks, except onConnectError, onInvaildUser and
     * onAllreadyCallEnd, which are called directly from the socket library's listener.
     */
    public interface IOSignalingEvents {
        void onSocketConnect();

        void onCreateOfferPeerConnection(String socketId, String userNumber);
        void onCreateAnswerPeerConnection(String socketId, String userNumber);

        void onRemoteDescription(final SessionDescription sdp, String socketId, boolean isCaller);
        void onRemoteIceCandidate(final IceCandidate candidate, String socketId);
        void onInvaildUser();
        void onAllreadyCallEnd();
        void onDisconnectingOtherUser(String userId, String userNumber);
        void onDupLogin();
        void onHangup(String userId);
        void onRejectCall(String userId, String socketId);
        void onHangupFromOtherUser(String socketId);
        void onContactList(JSONArray contactList);
        void onBusyCall(String userId, String username);
        void onConnectError();
    }

    /**
     * Logs at once on the library's thread, then forwards to onSocketConnect through the executor.
     */
    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.i(TAG, "onConnect");
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if(events != null) {
                        events.onSocketConnect();
                    }
                }
            });
        }
    };

    /**
     * Only logs; no IOSignalingEvents callback is raised on disconnect.
     */
    private Emitter.Listener onDisconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.i(TAG, "onDisconnect");
        }
    };

    /**
     * Runs inline, not on the executor. If the first argument is a JSONObject with "message", "not
     * authorized" goes to onInvaildUser and "call ended" goes to onAllreadyCallEnd. For any
     * message, including unknown ones, the method returns without calling onConnectError. Every
     * other case logs and then calls onConnectError.
     */
    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.i(TAG, "onConnectError");
            try {

                // Default text that is logged when the error argument gives no detail.
                final String ERROR = "연결 실패";
                String Msg = ERROR;

                int argsLength = args.length;
                if (argsLength > 0) {
                    Object arg = args[0];
                    if (arg instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) arg;
                        String msg = "";
                        try {
                            // A JSONObject without "message" throws here; the catch below lets
                            // control fall through to the generic onConnectError path.
                            msg = jsonObject.getString("message");
                            Msg = msg;

                            if (events != null) {
                                if ("not authorized".equals(Msg)) {
                                    events.onInvaildUser();
                                } else if("call ended".equals(Msg)) {
                                    events.onAllreadyCallEnd();
                                }
                            }
                            // This early return skips events.onConnectError, so a JSON message
                            // such as "timeout" produces no callback at all.
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (arg instanceof EngineIOException) {
                        // The cause message replaces the default only in the log line; the
                        // callback below carries no text.
                        String cause =  ((EngineIOException )arg).getCause().getMessage();
                        if(cause != null) {
                            Msg = cause;
                        }

                    }
                }

                Log.e(TAG,"Error connecting = " + Msg);
            } catch(Exception e) {
                LogHelper.e(TAG, "onConnectError Exception " + e.getMessage());
            }

            if (events != null) {
                events.onConnectError();
            }
        }
    };

    // 다른 사람이 참여할때 받음
    private Emitter.Listener onJoinOtherUser = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Expects args[0] to be a JSONObject with socket_id and user_number. A
                        // missing key or wrong type throws, is caught below, and no peer
                        // connection is requested.
                        JSONObject data = (JSONObject) args[0];
                        String socketId = data.getString("socket_id");
                        String userNumber = data.getString("user_number");
                        Log.i(TAG, "onJoinOtherUser socket_id["+socketId+"], user_number["+userNumber+"]");
                        if(events != null) {
                            // The side that is already in the room is the one that creates the
                            // offer for the newcomer.
                            events.onCreateOfferPeerConnection(socketId, userNumber);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    private Emitter.Listener onSignalMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Arguments are positional: sender socket id, sender user number, then the
                        // JSON payload produced by the send methods.
                        String socketId = (String) args[0];
                        String user_number = (String) args[1];
                        JSONObject message = (JSONObject) args[2];
                        LogHelper.e(TAG, "onSignalMessage " + message.toString(2));
                        String type = message.getString("type");
                        // An answer can only follow an offer this side sent, so isCaller is true.
                        if("answer".equals(type)) {
                            String sdpString = message.getString("sdp");
                            if(events != null) {
                                SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdpString);
                                events.onRemoteDescription(sdp, socketId, true);
                            }
                        } else if("offer".equals(type)) {
                            if(events != null) {
                                // The answer peer connection is requested before the remote offer
                                // is delivered, so it exists when onRemoteDescription runs with
                                // isCaller false.
                                events.onCreateAnswerPeerConnection(socketId, user_number);
                            }

                            String sdpString = message.getString("sdp");
                            SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdpString);
                            events.onRemoteDescription(sdp, socketId, false);
                        }
                        else if("candidate".equals(type)) {
                            int label = message.getInt("label");
                            String id = message.getString("id");
                            String candidateString = message.getString("candidate");
                            // The label holds the m-line index and the id holds the mid, mirroring
                            // sendLocalIceCandidate.
                            IceCandidate candidate = new IceCandidate(id, label, candidateString);
                            events.onRemoteIceCandidate(candidate, socketId);
                        } else {
                            // Types such as "pranswer" or a missing handler only produce this log
                            // line.
                            LogHelper.e(TAG, "unknown signal message type");
                        }
                    } catch(Exception e) {
                        // Casting errors, missing keys and exceptions thrown by the callbacks are
                        // all swallowed here, so one bad message does not stop later ones.
                        e.printStackTrace();
                    }
                }
            });

        }
    };


    private Emitter.Listener onDisconnectingOtherUser = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Same payload shape as onJoinOtherUser: socket_id and user_number.
                        JSONObject data = (JSONObject) args[0];
                        Log.i(TAG, "onDisconnectingOtherUser " + data.toString(2));
                        String socketId = data.getString("socket_id");
                        String userNumber = data.getString("user_number");
                        if(events != null) {
                            events.onDisconnectingOtherUser(socketId, userNumber);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    };


    private Emitter.Listener onDupLogin = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.i(TAG, "onDupLogin");
                        if(events != null) {
                            // Carries no arguments; the event alone is passed on.
                            events.onDupLogin();
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };
    private Emitter.Listener onHangup = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.i(TAG, "onHangup");
                        // The first argument is passed through as a string; a non-string value
                        // throws ClassCastException, which is caught below.
                        String socketId = (String) args[0];
                        if(events != null) {
                            events.onHangup(socketId);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    private Emitter.Listener onRejectCall = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.i(TAG, "onRejectCall");
                        // Two positional string arguments are forwarded in the order they arrive.
                        String userId = (String) args[0];
                        String socketId = (String) args[1];
                        if(events != null) {
                            events.onRejectCall(userId, socketId);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };
    private Emitter.Listener onHangupFromOtherUser = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.i(TAG, "onHangupFromOtherUser");
                        // Only the first argument is used.
                        String socketId = (String) args[0];
                        if(events != null) {
                            events.onHangupFromOtherUser(socketId);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };


    private Emitter.Listener onContactList = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(events != null) {
                            // The first argument is forwarded as received, without copying or
                            // checking its entries.
                            JSONArray jsonArray = (JSONArray) args[0];
                            events.onContactList(jsonArray);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    private Emitter.Listener onBusyCall = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.i(TAG, "onBusyCall");
                        // The first and second arguments are passed positionally as the two
                        // parameters of onBusyCall.
                        String username = (String) args[0];
                        String socketId = (String) args[1];
                        if(events != null) {
                            events.onBusyCall(username, socketId);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };
}
