package audio;

import android.content.Context;
import android.media.AudioManager;

/**
 * 통화중 스피커와 마이크 음소거 제어
 */
public class AudioController {

    private final AudioManager audioManager;

    public AudioController(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void speakerOn() {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);
    }

    public void speakerOff() {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(false);
    }

    public void setMute(boolean mute) {
        audioManager.setMicrophoneMute(mute);
    }
}
