/*
 * Connects to the signaling server at MainActivity.ecallBaseUrl over Socket.IO and relays WebRTC
 * signaling for one room. The constructor registers every event handler, disconnects the socket
 * kept from the previous instance, then connects. Incoming offers, answers, ICE candidates, errors
 * and room closure go to the SignalListener as strings, while the send methods emit the local
 * join, offer, answer and candidates tagged with the roomId. MainActivity's singleton is shared
 * state: the join handler may ask it to create an offer, and the join and close paths update its
 * call state.
 */
package app.call.recording;

import android.util.Log;

import com.pririza.ealimi.MainActivity;
import com.pririza.ealimi.service.ForegroundWorker;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class SignalClient {
    private SignalListener listener;

    /**
     * Must hold a string roomId; each send method reads it with getString, which throws
     * JSONException when the key is absent, so that send is skipped and only logged.
     */
    public JSONObject roomParams;

    private Socket socket;
    /** The previous call's socket, disconnected when the next call's client is made. */
    private static Socket previousSocket;
    /**
     * Tag for exception logs; ordinary progress logs use WEBRTCTEST instead.
     */
    String logTag = "SignalClient";

    public SignalClient(JSONObject roomParams, SignalListener listener) {
        this.listener = listener;
        this.roomParams = roomParams;

        Log.d("WEBRTCTEST", "callParameter : " + this.roomParams.toString());

        try {
            Log.d("WEBRTCTEST", "SOCKET_URL : " + MainActivity.ecallBaseUrl);
            // A malformed URL makes IO.socket throw, which the generic catch below logs, leaving
            // socket null and no handlers registered.
            socket = IO.socket(MainActivity.ecallBaseUrl);
            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Log.e("WEBRTCTEST", "socket.on EVENT_CONNECT!");
                    listener.onConnected();
                }
            });

            socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Log.e("WEBRTCTEST", "socket.on EVENT_CONNECT_ERROR!");
                    // The listener hears of the error only when the event carries a payload; the
                    // socket is closed after that.
                    if (objects.length > 0) {
                        listener.onError(objects[0].toString());
                    }
                    socket.close();
                    System.out.println("Error: " + objects[0]);
                }
            });


            socket.on("error_message", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("WEBRTCTEST", "socket.on error_message!");

                    if (args.length > 0) {
                        // Only string payloads reach the listener; any other payload is dropped
                        // after the log above.
                        if (args[0] instanceof String) {
                            listener.onError(args[0].toString());
                        }
                    }
                }
            });


            socket.on("room_created", new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Log.e("WEBRTCTEST", "socket.on room_created!");
                }
            });

            socket.on("ecallSocketJoin", new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Log.e("WEBRTCTEST", "ecallSocketJoin(수신)");
                    // MainActivity is told of the join first, then only the caller side starts
                    // negotiation. With callParams {"caller":"Y"} createOffer runs, with "N"
                    // nothing happens, and a missing caller key throws JSONException, which the
                    // generic catch logs, so no offer is made.
                    MainActivity.getInstance().onSocketJoined();

                    try {
                        if(MainActivity.getInstance().callParams.getString("caller").equals("Y")) {
                            MainActivity.getInstance().createOffer();
                        }
                    } catch (SecurityException se) {
                        Log.e(logTag,"SecurityException SecurityException");
                    } catch (Exception e) {
                        Log.d(logTag,"Exception");
                    }
                }
            });

            socket.on("webrtc_offer", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("WEBRTCTEST", "webrtc_offer(수신)");
                    // The payload's toString text is passed on, so for a JSONObject payload the
                    // listener receives JSON text and must parse it.
                    listener.onOffer(args[0].toString());
                }
            });

            socket.on("webrtc_answer", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("WEBRTCTEST", "webrtc_answer(수신)");
                    listener.onAnswer(args[0].toString());
                }
            });

            socket.on("webrtc_ice_candidate", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    listener.onIceCandidate(args[0].toString());
                }
            });

            socket.on("close_room", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("WEBRTCTEST", "close_room(수신)");
                    // The listener hears of the closure first, then the foreground work is asked
                    // to stop, then MainActivity refreshes its call state.
                    listener.onRoomClosed();
                    leaveRoom();
                    MainActivity.getInstance().updateCallState();
                }
            });

            // 이전에 (해당 방)소켓이 있으면 재사용 안하고 연결 해제
            if (previousSocket != null && previousSocket.connected()) {
                Log.d("WEBRTCTEST", "기존 소켓이 있으면 연결 해제");
                previousSocket.disconnect();
            }
            // This socket is recorded before connect, so the next SignalClient can find it even if
            // this connection fails.
            previousSocket = socket;

            // Connecting comes after every handler is attached, so no early event, including the
            // connect itself, goes unhandled.
            socket.connect();
        } catch (SecurityException se) {
            Log.e(logTag,"SecurityException SecurityException");
        } catch (Exception e) {
            Log.d(logTag,"Exception");
        }
    }

    /**
     * Enqueues a one-time ForegroundWorker with intent_action FORCE_STOP, using MainActivity's
     * instance as the context; the work runs on WorkManager's schedule, and failures here are only
     * logged.
     */
    private void leaveRoom() {
        try {
            WorkManager workManager = WorkManager.getInstance(MainActivity.getInstance());

            final Data inputData = new Data.Builder().putString("intent_action", "FORCE_STOP").build();

            final OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(ForegroundWorker.class)
                    .setInputData(inputData).build();
            workManager.enqueue(workRequest);

            Log.d("WEBRTCTEST", "노티피케이션 제거 요청 전송");
        } catch (SecurityException se) {
            Log.e(logTag,"SecurityException SecurityException");
        } catch (Exception e) {
            Log.e("WEBRTCTEST", "Exception");
        }
    }

    /**
     * Emits the bare roomId string rather than a JSON object, then refreshes MainActivity's call
     * state; when roomId is missing neither the emit nor the refresh happens.
     */
    public void sendJoin() {
        try {
            socket.emit("ecallSocketJoin", roomParams.getString("roomId"));
            Log.e("WEBRTCTEST", "ecallSocketJoin(발송) : " + roomParams.getString("roomId"));

            MainActivity.getInstance().updateCallState();
        } catch (JSONException e) {
            Log.d("WEBRTCTEST", "JSONException");
        }
    }

    /**
     * Sends {type, sdp, roomId} built from the local session description text; any exception,
     * including a missing roomId, is logged and nothing is emitted.
     */
    public void sendOffer(String description) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", "webrtc_offer");
            obj.put("sdp", description);
            obj.put("roomId", roomParams.getString("roomId"));
            socket.emit("webrtc_offer", obj);
            Log.e("WEBRTCTEST", "webrtc_offer(발송)");
        } catch (SecurityException se) {
            Log.e(logTag,"SecurityException SecurityException");
        } catch (Exception e) {
            Log.d(logTag,"Exception");
        }
    }

    /**
     * Builds the same three-field payload as sendOffer but emits it under the webrtc_answer event.
     */
    public void sendAnswer(String description) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", "webrtc_offer");
            obj.put("sdp", description);
            obj.put("roomId", roomParams.getString("roomId"));
            socket.emit("webrtc_answer", obj);
            Log.e("WEBRTCTEST", "webrtc_answer(발송)");
        } catch (JSONException e) {
            Log.e("WEBRTCTEST", "JSONException");
        }
    }

    /**
     * Maps the candidate onto wire names: sdpMLineIndex becomes label, sdp becomes candidate,
     * sdpMid keeps its name. For index 0 and mid "0" the payload is {roomId, label:0,
     * candidate:<sdp text>, sdpMid:"0"}, so a receiver must map label back to the line index.
     */
    public void sendIceCandidate(IceCandidate ic) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("roomId", roomParams.getString("roomId"));
            obj.put("label", ic.sdpMLineIndex);
            obj.put("candidate", ic.sdp);
            obj.put("sdpMid", ic.sdpMid);
            socket.emit("webrtc_ice_candidate", obj);
            Log.e("WEBRTCTEST", "webrtc_ice_candidate(발송) sdp : " + ic.sdp);
            Log.e("WEBRTCTEST", "webrtc_ice_candidate(발송) sdpMid : " + ic.sdpMid);
        } catch (SecurityException se) {
            Log.e(logTag,"SecurityException SecurityException");
        } catch (Exception e) {
            Log.d(logTag,"Exception");
        }
    }

    /**
     * Callbacks fired from the socket handlers above; every string argument is raw payload text,
     * and onError may receive a connect error's toString.
     */
    public interface SignalListener {
        void onConnected();

        void onIceCandidate(String ic);

        void onAnswer(String description);

        void onOffer(String description);

        void onRoomClosed();

        void onError(String error);
    }
}
