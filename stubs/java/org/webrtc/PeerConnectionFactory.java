// Stand-in for the WebRTC media engine's factory (the served WebRTC AAR's native engine cannot run on the JVM).
package org.webrtc;

import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
    final JavaAudioDeviceModule audioDeviceModule;

    public PeerConnectionFactory(JavaAudioDeviceModule audioDeviceModule) {
        this.audioDeviceModule = audioDeviceModule;
    }

    public PeerConnection createPeerConnection(PeerConnection.Observer observer) {
        return new PeerConnection(audioDeviceModule, observer);
    }
}
