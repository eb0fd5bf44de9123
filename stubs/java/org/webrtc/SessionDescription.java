// Stand-in for the WebRTC media engine's session description (the served WebRTC AAR's native engine cannot run on the JVM).
package org.webrtc;

public class SessionDescription {
    public enum Type { OFFER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
