/*
 * Drives MainActivity's voice-call path end to end against a local SignallingStandIn socket.io
 * server that relays room events. Calls start either from an intercepted web request (caller) or
 * from an ECALLRES intent (callee), and a second socket client plays the remote party. setUp
 * registers a proximity sensor before launch. The helpers read private fields such as
 * signalingClient and peerConnectionClient by reflection and wait on the server's recorded events
 * through await. Tests cover the offer, answer and ICE exchange, room closing with recordings and
 * the proximity wake lock, error routing, and the page's audio commands. tearDown closes the app's
 * socket before stopping both servers.
 */
package com.pririza.ealimi;

import static com.pririza.ealimi.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothHeadset;
import android.content.Intent;
import android.hardware.*;
import android.media.AudioManager;
import android.net.Uri;
import android.os.*;
import android.webkit.WebResourceRequest;
import androidx.work.*;
import androidx.work.impl.WorkManagerImpl;
import com.pririza.ealimi.service.ForegroundWorker;
import io.socket.client.IO;
import io.socket.client.Socket;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CompletableFuture;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.webrtc.*;
import standin.*;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * A minimal audio-only SDP offering opus at payload 111. Tests compare it verbatim with the
     * remote description and look for its rtpmap line in answers.
     */
    private static final String SDP = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\n";
    private SignallingStandIn sig;
    private WebServiceStandIn web;
    private ActivityController<MainActivity> ctl;
    private MainActivity a;
    private ShadowWebView view;
    private JsBridge b;
    private Sensor sensor;

    @Before
    public void setUp() throws Exception {
        sig = SignallingStandIn.start();
        web = WebServiceStandIn.start(Files.createTempDirectory("u").toFile());
        pointAt(web.baseUrl());
        MainActivity.ecallBaseUrl = sig.url();
        // Gives every MediaPlayer data source default media info, so the ringback player can
        // prepare and play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        // With a maximum range of 5, a reading of 0 counts as near and 5 as far, which the
        // wake-lock test relies on.
        sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensor).setMaximumRange(5);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class)).addSensor(sensor);
        ctl = launch();
        a = ctl.get();
        view = shadowWebView(a);
        b = (JsBridge) view.getJavascriptInterface("ealimi");
    }

    @After
    public void tearDown() throws Exception {
        Object client = field(a, "signalingClient");
        // The app's socket is closed before the server stops, so no client connection is left open
        // into the next test.
        if (client != null) ((Socket) field(client, "socket")).close();
        sig.stop();
        web.stop();
        resetStatics();
    }

    @Test
    public void callerRingsJoinsAndOffersWhenTheOtherSideJoinsTwiceInOneRoom() throws Exception {
        intercept("Ecall/ecallSendReceive?fromAddrId=X");
        assertNull(a.ringbackPlayer);
        List<Socket> open = new ArrayList<>();
        try {
            // Two calls in a row in room R1 check that the second call replaces the first,
            // including its socket.
            for (int call = 1; call <= 2; call++) {
                intercept("Ecall/ecallSend?fromAddrId=R1");
                open.add((Socket) field(field(a, "signalingClient"), "socket"));
                assertEquals("Y", a.callParams.getString("caller"));
                assertTrue(a.ringbackPlayer.isPlaying());
                // Joins are counted across both calls. The app's join is the 1st and the callee's
                // the 2nd, so in call 2 the app's join is the 3rd (2*2-1).
                assertEquals("R1", await("ecallSocketJoin", 2 * call - 1));
                assertTrue(a.isCallStart);
                List<String> heard = new CopyOnWriteArrayList<>();
                open.add(callee("R1", heard));
                long started = call;
                // The log lines are counted rather than checking only the latest, because call 1's
                // ecallStarted line stays in ShadowLog and call 2 must wait for its own.
                idleUntil(() -> ShadowLog.getLogsForTag("MainActivity").stream()
                        .filter(l -> l.msg.equals(">>>callJavascript: ecallStarted()")).count() == started, 10000);
                assertNull(a.ringbackPlayer);
                // Once call 2 has started, call 1's app socket (open.get(0)) must be disconnected.
                assertFalse("call 1's socket outlives call 2", call == 2 && open.get(0).connected());
                JSONObject offer = new JSONObject(await("webrtc_offer", call));
                assertEquals("webrtc_offer R1", offer.getString("type") + " " + offer.getString("roomId"));
                // Waits for all five of the callee's candidates to reach the peer connection and
                // for at least one app candidate to reach the callee.
                idleUntil(() -> pc().getRemoteCandidates().size() == 5 && heard.contains("webrtc_ice_candidate"), 10000);
                assertEquals(SessionDescription.Type.ANSWER, pc().getRemoteDescription().type);
                assertEquals(Set.of("webrtc_offer", "webrtc_ice_candidate"), new HashSet<>(heard));
                open.get(open.size() - 1).emit("close_room", "R1");
                idleUntil(() -> !a.isCallStart, 10000);
                // Idling 1.5 seconds of looper time runs the delayed cleanup after close_room
                // before the next call begins.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            }
        } finally {
            open.forEach(Socket::close);
        }
    }

    /** The other side of the call: a second socket.io client that answers the app's offer and sends its ICE candidates at once. */
    private Socket callee(String room, List<String> heard) throws Exception {
        // The callee records each event name it receives in heard.
        Socket s = IO.socket(sig.url());
        for (String e : new String[] {"ecallSocketJoin", "error_message", "webrtc_ice_candidate"}) s.on(e, x -> heard.add(e));
        // On an offer, the callee answers with SDP and then at once emits five host candidates on
        // ports 9000 to 9004, all tagged with the room.
        s.on("webrtc_offer", x -> {
            heard.add("webrtc_offer");
            s.emit("webrtc_answer", new JSONObject(Map.of("roomId", room, "type", "webrtc_answer", "sdp", SDP)));
            for (int i = 0; i < 5; i++) s.emit("webrtc_ice_candidate", new JSONObject(Map.of("roomId", room, "label", 0,
                    "sdpMid", "0", "candidate", "candidate:" + i + " 1 udp 2122260223 127.0.0.1 " + (9000 + i) + " typ host")));
        });
        // The callee joins from the connect handler, so the join is sent only after the socket is
        // connected.
        s.on(Socket.EVENT_CONNECT, x -> s.emit("ecallSocketJoin", room));
        return s.connect();
    }

    @Test
    public void calleeAnswersTheOfferAndIceCandidatesTravelBothWays() throws Exception {
        // The ECALLRES intent makes the app join R2 as the answering side, waiting for an offer.
        callee("R2");
        send("R2", "webrtc_offer", SDP);
        JSONObject answer = new JSONObject(await("webrtc_answer", 1));
        assertEquals("R2", answer.getString("roomId"));
        assertTrue(answer.getString("sdp").contains("a=rtpmap:111 opus/48000/2"));
        // The app applied the offer verbatim as its remote description.
        assertEquals(SDP, pc().getRemoteDescription().description);
        JSONObject ice = new JSONObject(await("webrtc_ice_candidate", 1));
        assertEquals("R2 0 0", ice.getString("roomId") + " " + ice.getInt("label") + " " + ice.getString("sdpMid"));
        // Sending the app's own candidate back into the room checks the incoming path: the peer
        // connection gains exactly that one candidate.
        sig.sendToRoom("R2", "webrtc_ice_candidate", ice);
        idleUntil(() -> pc().getRemoteCandidates().size() == 1, 5000);
        assertEquals(ice.getString("candidate"), pc().getRemoteCandidates().get(0).sdp);
        // As the answering side, the app never emits an offer.
        assertTrue(sent("webrtc_offer").isEmpty());
    }

    @Test
    public void closeRoomEndsTheCallAndTheProximityLockHoldsOnlyDuringIt() throws Exception {
        // With no call running, a near reading does not take the wake lock. During the call, near
        // (0) holds it and far (5) releases it.
        assertFalse(proximity(0));
        callee("R3");
        assertTrue(proximity(0));
        assertFalse(proximity(5));
        assertTrue(proximity(0));
        send("R3", "webrtc_offer", SDP);
        await("webrtc_answer", 1);
        Object session = field(a, "peerConnectionClient");
        File dir = new File(a.getFilesDir(), "recordings");
        // Two stopCall calls in a row leave one file in recordings. After closeConnection, one
        // more stopCall adds a second file.
        b.stopCall();
        b.stopCall();
        assertEquals(1, dir.list().length);
        // Waits until the first recording has data written to it.
        idleUntil(() -> dir.listFiles()[0].length() > 0, 5000);
        b.closeConnection();
        b.stopCall();
        assertEquals(2, dir.list().length);
        sig.closeRoom("R3");
        idleUntil(() -> !a.isCallStart, 5000);
        assertFalse(held());
        // Right after close_room the session still holds its recording. Only after 1.5 seconds of
        // looper time are peerConnectionClient and the recording cleared.
        assertNotNull(field(session, "recording"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(field(a, "peerConnectionClient"));
        assertNull(field(session, "recording"));
        // The first work info tagged with ForegroundWorker's class name carries intent_action
        // FORCE_STOP in its stored input. The database read runs on another thread through
        // supplyAsync.
        String id = WorkManager.getInstance(a).getWorkInfosByTag(ForegroundWorker.class.getName()).get().get(0).getId().toString();
        assertEquals("FORCE_STOP", CompletableFuture.supplyAsync(() -> WorkManagerImpl.getInstance(a).getWorkDatabase()
                .workSpecDao().getWorkSpec(id).input.getString("intent_action")).get());
        assertFalse(proximity(0));
    }

    @Test
    public void connectErrorsAndStringErrorMessagesReachOnError() throws Exception {
        // An unreachable signalling URL yields exactly one logged connect error. callee with an
        // empty room skips the wait for a join.
        MainActivity.ecallBaseUrl = "http://127.0.0.1:1";
        callee("");
        idleUntil(() -> errors().size() == 1, 10000);
        MainActivity.ecallBaseUrl = sig.url();
        callee("R4");
        // Of these two error_message events, the plain string one becomes the second "Error: "
        // line, which is the one checked below.
        sig.sendToRoom("R4", "error_message", new JSONObject().put("message", "dropped"));
        sig.sendToRoom("R4", "error_message", "room R4 is full");
        idleUntil(() -> errors().size() == 2, 5000);
        assertEquals("Error: room R4 is full", errors().get(1));
    }

    @Test
    public void speakerMuteAndHeadsetLossFollowThePage() throws Exception {
        AudioManager am = a.getSystemService(AudioManager.class);
        // Both "ON" and "off" are accepted. ON also switches the audio mode to in-communication.
        b.changeToCallSpeaker("ON");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(am.isSpeakerphoneOn());
        b.changeToCallSpeaker("off");
        assertFalse(am.isSpeakerphoneOn());
        b.changeToCallSpeaker("MUTEON");
        assertTrue(am.isMicrophoneMute());
        b.changeToCallSpeaker("MUTEOFF");
        assertFalse(am.isMicrophoneMute());
        b.changeToCallSpeaker("ON");
        // stopRingbackTone resets the mode to normal and turns the speaker off, even though ON was
        // just set.
        b.stopRingbackTone();
        assertEquals(AudioManager.MODE_NORMAL + " false", am.getMode() + " " + am.isSpeakerphoneOn());
        // A broadcast saying the Bluetooth headset disconnected makes the activity report
        // BUILTIN_MIC to the page.
        a.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("updateAudioDeviceStatus('BUILTIN_MIC');", view.getLastEvaluatedJavascript());
    }

    /**
     * Sends one reading in centimetres to every registered listener and returns whether the wake
     * lock is held afterwards.
     */
    private boolean proximity(float cm) {
        shadowOf(a.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {cm}).build());
        return held();
    }

    private boolean held() {
        return ((PowerManager.WakeLock) field(a, "proximityWakeLock")).isHeld();
    }

    private void callee(String room) throws Exception {
        // ECALLRES with the room in params0 makes the app join as the callee. An empty room skips
        // the join check, for the connect-error case.
        ctl.newIntent(new Intent().putExtra("action", "ECALLRES").putExtra("params0", room));
        if (!room.isEmpty()) assertEquals(room, await("ecallSocketJoin", 1));
    }

    private void intercept(String path) throws Exception {
        Uri uri = Uri.parse(web.baseUrl() + path);
        // A dynamic proxy returns the URI from getUrl and null from every other method, which is
        // all the client's interception reads here.
        WebResourceRequest r = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, args) -> "getUrl".equals(m.getName()) ? uri : null);
        view.getWebViewClient().shouldInterceptRequest(webView(a), r);
    }

    /**
     * Turns reflection failures into AssertionError, so lambdas passed to idleUntil can call this
     * without handling checked exceptions.
     */
    private static Object field(Object o, String name) {
        try {
            return getField(o, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private PeerConnection pc() {
        return (PeerConnection) field(field(a, "peerConnectionClient"), "peerConnection");
    }

    private List<String> errors() {
        return ShadowLog.getLogsForTag("WEBRTCTEST").stream().map(l -> l.msg).filter(m -> m.startsWith("Error: ")).toList();
    }

    private List<String> sent(String event) {
        // The server records events as "name:payload". This keeps, in order, the payloads of the
        // one event named.
        return sig.events().stream().filter(e -> e.startsWith(event + ":")).map(e -> e.substring(event.length() + 1)).toList();
    }

    private String await(String event, int n) throws Exception {
        // n counts from 1: await(e, 2) waits for a second e and returns its payload.
        idleUntil(() -> sent(event).size() >= n, 10000);
        return sent(event).get(n - 1);
    }

    private void send(String room, String event, String sdp) throws Exception {
        sig.sendToRoom(room, event, new JSONObject().put("roomId", room).put("type", event).put("sdp", sdp));
    }
}
