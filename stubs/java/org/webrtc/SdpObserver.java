// Stand-in for the WebRTC media engine's SDP callback (the served WebRTC AAR's native engine cannot run on the JVM).
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
