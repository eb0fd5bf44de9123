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
import io.socket.client.Socket;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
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
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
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
        if (client != null) ((Socket) field(client, "socket")).close();
        sig.stop();
        web.stop();
        resetStatics();
    }

    @Test
    public void callerRingsJoinsAndOffersWhenTheOtherSideJoins() throws Exception {
        intercept("Ecall/ecallSendReceive?fromAddrId=X");
        assertNull(a.ringbackPlayer);
        intercept("Ecall/ecallSend?fromAddrId=R1");
        assertEquals("Y", a.callParams.getString("caller"));
        assertTrue(a.ringbackPlayer.isPlaying());
        assertEquals("R1", await("ecallSocketJoin", 1));
        assertTrue(a.isCallStart);
        sig.sendToRoom("R1", "ecallSocketJoin", "R1");
        JSONObject offer = new JSONObject(await("webrtc_offer", 1));
        assertNull(a.ringbackPlayer);
        idleUntil(() -> "ecallStarted()".equals(view.getLastEvaluatedJavascript()), 5000);
        assertEquals("webrtc_offer R1", offer.getString("type") + " " + offer.getString("roomId"));
        send("R1", "webrtc_answer", SDP);
        idleUntil(() -> pc().getRemoteDescription() != null, 5000);
        assertEquals(SessionDescription.Type.ANSWER, pc().getRemoteDescription().type);
        b.releaseCallResources();
        await("webrtc_offer", 2);
    }

    @Test
    public void calleeAnswersTheOfferAndIceCandidatesTravelBothWays() throws Exception {
        callee("R2");
        send("R2", "webrtc_offer", SDP);
        JSONObject answer = new JSONObject(await("webrtc_answer", 1));
        assertEquals("R2", answer.getString("roomId"));
        assertTrue(answer.getString("sdp").contains("a=rtpmap:111 opus/48000/2"));
        assertEquals(SDP, pc().getRemoteDescription().description);
        JSONObject ice = new JSONObject(await("webrtc_ice_candidate", 1));
        assertEquals("R2 0 0", ice.getString("roomId") + " " + ice.getInt("label") + " " + ice.getString("sdpMid"));
        sig.sendToRoom("R2", "webrtc_ice_candidate", ice);
        idleUntil(() -> pc().getRemoteCandidates().size() == 1, 5000);
        assertEquals(ice.getString("candidate"), pc().getRemoteCandidates().get(0).sdp);
        assertTrue(sent("webrtc_offer").isEmpty());
    }

    @Test
    public void closeRoomEndsTheCallAndTheProximityLockHoldsOnlyDuringIt() throws Exception {
        assertFalse(proximity(0));
        callee("R3");
        assertTrue(proximity(0));
        assertFalse(proximity(5));
        assertTrue(proximity(0));
        send("R3", "webrtc_offer", SDP);
        await("webrtc_answer", 1);
        Object session = field(a, "peerConnectionClient");
        File dir = new File(a.getFilesDir(), "recordings");
        b.stopCall();
        b.stopCall();
        assertEquals(1, dir.list().length);
        idleUntil(() -> dir.listFiles()[0].length() > 0, 5000);
        b.closeConnection();
        b.stopCall();
        assertEquals(2, dir.list().length);
        sig.closeRoom("R3");
        idleUntil(() -> !a.isCallStart, 5000);
        assertFalse(held());
        assertNotNull(field(session, "recording"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(field(a, "peerConnectionClient"));
        assertNull(field(session, "recording"));
        String id = WorkManager.getInstance(a).getWorkInfosByTag(ForegroundWorker.class.getName()).get().get(0).getId().toString();
        assertEquals("FORCE_STOP", CompletableFuture.supplyAsync(() -> WorkManagerImpl.getInstance(a).getWorkDatabase()
                .workSpecDao().getWorkSpec(id).input.getString("intent_action")).get());
        assertFalse(proximity(0));
    }

    @Test
    public void connectErrorsAndStringErrorMessagesReachOnError() throws Exception {
        MainActivity.ecallBaseUrl = "http://127.0.0.1:1";
        callee("");
        idleUntil(() -> errors().size() == 1, 10000);
        MainActivity.ecallBaseUrl = sig.url();
        callee("R4");
        sig.sendToRoom("R4", "error_message", new JSONObject().put("message", "dropped"));
        sig.sendToRoom("R4", "error_message", "room R4 is full");
        idleUntil(() -> errors().size() == 2, 5000);
        assertEquals("Error: room R4 is full", errors().get(1));
    }

    @Test
    public void speakerMuteAndHeadsetLossFollowThePage() throws Exception {
        AudioManager am = a.getSystemService(AudioManager.class);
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
        b.stopRingbackTone();
        assertEquals(AudioManager.MODE_NORMAL + " false", am.getMode() + " " + am.isSpeakerphoneOn());
        a.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("updateAudioDeviceStatus('BUILTIN_MIC');", view.getLastEvaluatedJavascript());
    }

    private boolean proximity(float cm) {
        shadowOf(a.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {cm}).build());
        return held();
    }

    private boolean held() {
        return ((PowerManager.WakeLock) field(a, "proximityWakeLock")).isHeld();
    }

    private void callee(String room) throws Exception {
        ctl.newIntent(new Intent().putExtra("action", "ECALLRES").putExtra("params0", room));
        if (!room.isEmpty()) assertEquals(room, await("ecallSocketJoin", 1));
    }

    private void intercept(String path) throws Exception {
        Uri uri = Uri.parse(web.baseUrl() + path);
        WebResourceRequest r = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, args) -> "getUrl".equals(m.getName()) ? uri : null);
        view.getWebViewClient().shouldInterceptRequest(webView(a), r);
    }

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
        return sig.events().stream().filter(e -> e.startsWith(event + ":")).map(e -> e.substring(event.length() + 1)).toList();
    }

    private String await(String event, int n) throws Exception {
        idleUntil(() -> sent(event).size() >= n, 10000);
        return sent(event).get(n - 1);
    }

    private void send(String room, String event, String sdp) throws Exception {
        sig.sendToRoom(room, event, new JSONObject().put("roomId", room).put("type", event).put("sdp", sdp));
    }
}
