package app.call.recording;

import android.content.Context;
import android.util.Log;

import com.pririza.ealimi.MainActivity;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.audio.JavaAudioDeviceModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 1:1 통화의 피어 연결. 발신자는 offer 를 만들어 콜백에 넘기고, 수신자는 받은 offer 에 answer 를 만들어
 * MainActivity.sendSignal 로 보낸다. 로컬 ICE 후보는 MainActivity.addIceCandidate 로 보낸다.
 * 녹음은 통화 음성(16 kHz mono PCM 16bit)을 앱 저장소의 파일로 남긴다.
 */
public class WebRtcSession implements PeerConnection.Observer, JavaAudioDeviceModule.SamplesReadyCallback {

    public interface OfferCallback {
        void onOfferCreated(SessionDescription sdp);
    }

    private final Context context;
    private final OfferCallback offerCallback;
    private final JavaAudioDeviceModule audioDeviceModule;
    private final PeerConnection peerConnection;
    private FileOutputStream recording;
    private File recordingFile;

    public WebRtcSession(Context context, OfferCallback offerCallback) {
        this.context = context;
        this.offerCallback = offerCallback;
        audioDeviceModule = JavaAudioDeviceModule.builder(context).setSamplesReadyCallback(this).createAudioDeviceModule();
        peerConnection = new PeerConnectionFactory(audioDeviceModule).createPeerConnection(this);
    }

    /** 발신자: offer 생성 후 로컬 설명으로 등록하고 콜백으로 넘긴다 */
    public void createOffer() {
        peerConnection.createOffer(new Observer("createOffer") {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                peerConnection.setLocalDescription(new Observer("setLocalOffer"), sdp);
                offerCallback.onOfferCreated(sdp);
            }
        });
    }

    /** 상대 설명 등록: offer 이면 answer 를 만들어 보낸다 */
    public void setRemoteDescription(final SessionDescription sdp) {
        peerConnection.setRemoteDescription(new Observer("setRemote") {
            @Override
            public void onSetSuccess() {
                if (sdp.type == SessionDescription.Type.OFFER) {
                    createAnswer();
                }
            }
        }, sdp);
    }

    private void createAnswer() {
        peerConnection.createAnswer(new Observer("createAnswer") {
            @Override
            public void onCreateSuccess(SessionDescription answer) {
                peerConnection.setLocalDescription(new Observer("setLocalAnswer"), answer);
                MainActivity.getInstance().sendSignal(answer.description);
            }
        });
    }

    public void addIceCandidate(IceCandidate candidate) {
        if (!peerConnection.addIceCandidate(candidate)) {
            Log.d("WebRtcSession", "ICE candidate rejected: " + candidate.sdp);
        }
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        MainActivity.getInstance().addIceCandidate(candidate);
    }

    public synchronized void startRecording() {
        if (recording != null) {
            return;
        }
        try {
            File dir = new File(context.getFilesDir(), "recordings");
            dir.mkdirs();
            recordingFile = new File(dir, "call_" + System.currentTimeMillis() + ".pcm");
            recording = new FileOutputStream(recordingFile);
        } catch (IOException e) {
            Log.d("WebRtcSession", "IOException");
        }
    }

    @Override
    public synchronized void onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples samples) {
        if (recording != null) {
            try {
                recording.write(samples.getData());
            } catch (IOException e) {
                Log.d("WebRtcSession", "IOException");
            }
        }
    }

    /** 녹음 종료, 파일을 닫는다 */
    public synchronized void finishRecording() throws IOException {
        if (recording != null) {
            FileOutputStream out = recording;
            recording = null;
            out.close();
            Log.d("WebRtcSession", "recorded " + recordingFile);
        }
    }

    public void close() {
        try {
            finishRecording();
        } catch (IOException e) {
            Log.d("WebRtcSession", "IOException");
        }
        peerConnection.close();
        audioDeviceModule.release();
    }

    private static class Observer implements SdpObserver {
        private final String step;

        Observer(String step) {
            this.step = step;
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            Log.e("WebRtcSession", step + " failed: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            Log.e("WebRtcSession", step + " failed: " + error);
        }
    }
}
