// Stand-in for the WebRTC media engine's ICE candidate (the served WebRTC AAR's native engine cannot run on the JVM).
package org.webrtc;

/**
 * Lacks WebRTC's serverUrl and adapterType fields.
 */
public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
