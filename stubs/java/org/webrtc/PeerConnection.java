// Stand-in for the WebRTC media engine's peer connection (the served WebRTC AAR's native engine cannot run on the JVM).
// It negotiates one audio section: offers and answers are written from its own ICE credentials and codecs, host
// candidates come from a UDP socket it binds on the loopback address, and audio capture runs once both sides are set.
package org.webrtc;

import org.webrtc.audio.JavaAudioDeviceModule;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnection {
    /**
     * Only onIceCandidate exists here; WebRTC's Observer also has signaling, connection-state and
     * track callbacks.
     */
    public interface Observer {
        void onIceCandidate(IceCandidate candidate);
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private final JavaAudioDeviceModule audioDeviceModule;
    private final Observer observer;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor();
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private final String iceUfrag = token(4);
    private final String icePwd = token(22);
    private final Map<Integer, String> codecs = new LinkedHashMap<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private int sessionVersion = 1;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private DatagramSocket socket;
    private boolean closed;

    PeerConnection(JavaAudioDeviceModule audioDeviceModule, Observer observer) {
        this.audioDeviceModule = audioDeviceModule;
        this.observer = observer;
        codecs.put(111, "opus/48000/2");
        codecs.put(0, "PCMU/8000");
    }

    private static String token(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /**
     * Takes no MediaConstraints, unlike WebRTC's createOffer(SdpObserver, MediaConstraints).
     */
    public synchronized void createOffer(SdpObserver sdpObserver) {
        String sdp = describe(codecs);
        signalingThread.execute(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp)));
    }

    public synchronized void createAnswer(SdpObserver sdpObserver) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            signalingThread.execute(() -> sdpObserver.onCreateFailure("no remote offer"));
            return;
        }
        Map<Integer, String> common = new LinkedHashMap<>();
        for (Map.Entry<Integer, String> codec : parseCodecs(remoteDescription.description).entrySet()) {
            if (codecs.containsValue(codec.getValue())) {
                common.put(codec.getKey(), codec.getValue());
            }
        }
        String sdp = describe(common);
        signalingThread.execute(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp)));
    }

    /**
     * Writes no fingerprint or setup line despite the UDP/TLS/RTP/SAVPF profile, while WebRTC's
     * descriptions carry a DTLS fingerprint.
     */
    private String describe(Map<Integer, String> payloads) {
        StringBuilder sdp = new StringBuilder("v=0\r\n")
                .append("o=- ").append(sessionId).append(' ').append(sessionVersion++).append(" IN IP4 127.0.0.1\r\n")
                .append("s=-\r\nt=0 0\r\na=group:BUNDLE 0\r\n")
                .append("m=audio 9 UDP/TLS/RTP/SAVPF");
        for (Integer payload : payloads.keySet()) {
            sdp.append(' ').append(payload);
        }
        sdp.append("\r\nc=IN IP4 0.0.0.0\r\n")
                .append("a=ice-ufrag:").append(iceUfrag).append("\r\n")
                .append("a=ice-pwd:").append(icePwd).append("\r\n")
                .append("a=mid:0\r\na=sendrecv\r\n");
        for (Map.Entry<Integer, String> codec : payloads.entrySet()) {
            sdp.append("a=rtpmap:").append(codec.getKey()).append(' ').append(codec.getValue()).append("\r\n");
        }
        return sdp.toString();
    }

    private static Map<Integer, String> parseCodecs(String sdp) {
        Map<Integer, String> found = new LinkedHashMap<>();
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("a=rtpmap:")) {
                String[] parts = line.substring(9).split(" ", 2);
                found.put(Integer.parseInt(parts[0]), parts[1]);
            }
        }
        return found;
    }

    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        signalingThread.execute(sdpObserver::onSetSuccess);
        signalingThread.execute(this::gatherCandidates);
        startAudioWhenConnected();
    }

    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (sdp.type == SessionDescription.Type.ANSWER && (localDescription == null || localDescription.type != SessionDescription.Type.OFFER)) {
            signalingThread.execute(() -> sdpObserver.onSetFailure("answer without a local offer"));
            return;
        }
        if (!sdp.description.contains("m=audio")) {
            signalingThread.execute(() -> sdpObserver.onSetFailure("no audio section"));
            return;
        }
        remoteDescription = sdp;
        signalingThread.execute(sdpObserver::onSetSuccess);
        startAudioWhenConnected();
    }

    /**
     * Recording starts once both descriptions are set and no media is ever sent, whereas WebRTC
     * runs ICE checks and a DTLS handshake and sends RTP.
     */
    private void startAudioWhenConnected() {
        if (localDescription != null && remoteDescription != null && audioDeviceModule != null) {
            audioDeviceModule.startRecording();
        }
    }

    /**
     * Yields one host candidate on the loopback address, whereas WebRTC gathers on network
     * interfaces and can add server-reflexive and relay candidates.
     */
    private void gatherCandidates() {
        synchronized (this) {
            if (closed || socket != null) {
                return;
            }
            try {
                socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            } catch (SocketException e) {
                return;
            }
        }
        String candidate = "candidate:" + Math.abs(iceUfrag.hashCode()) + " 1 udp 2122260223 "
                + socket.getLocalAddress().getHostAddress() + " " + socket.getLocalPort() + " typ host";
        observer.onIceCandidate(new IceCandidate("0", 0, candidate));
    }

    /**
     * Candidates are only stored and never checked, whereas WebRTC runs connectivity checks
     * against them.
     */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null || candidate.sdp == null || !candidate.sdp.startsWith("candidate:")) {
            return false;
        }
        remoteCandidates.add(candidate);
        return true;
    }

    public synchronized List<IceCandidate> getRemoteCandidates() {
        return new ArrayList<>(remoteCandidates);
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public synchronized void close() {
        closed = true;
        if (audioDeviceModule != null) {
            audioDeviceModule.stopRecording();
        }
        if (socket != null) {
            socket.close();
        }
        signalingThread.shutdown();
    }
}
