// Stand-in for the WebRTC media engine's audio device module (the served WebRTC AAR's native engine cannot run on the JVM).
// While a call is connected it reads the microphone through AudioRecord and hands each 10 ms frame to the callback.
package org.webrtc.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class JavaAudioDeviceModule {
    public static final int SAMPLE_RATE = 16000;

    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }

    public static class AudioSamples {
        private final int sampleRate;
        private final byte[] data;

        AudioSamples(int sampleRate, byte[] data) {
            this.sampleRate = sampleRate;
            this.data = data;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public byte[] getData() {
            return data;
        }
    }

    public static class Builder {
        private SamplesReadyCallback callback;

        Builder(Context context) {
        }

        public Builder setSamplesReadyCallback(SamplesReadyCallback callback) {
            this.callback = callback;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(callback);
        }
    }

    private final SamplesReadyCallback callback;
    private Thread captureThread;
    private volatile boolean capturing;

    private JavaAudioDeviceModule(SamplesReadyCallback callback) {
        this.callback = callback;
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    @SuppressLint("MissingPermission")
    public synchronized void startRecording() {
        if (capturing) {
            return;
        }
        int frameBytes = SAMPLE_RATE / 100 * 2;
        int bufferSize = Math.max(frameBytes * 4, AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        record.startRecording();
        capturing = true;
        captureThread = new Thread(() -> {
            byte[] frame = new byte[frameBytes];
            while (capturing) {
                int read = record.read(frame, 0, frame.length);
                if (read > 0 && callback != null) {
                    byte[] copy = new byte[read];
                    System.arraycopy(frame, 0, copy, 0, read);
                    callback.onWebRtcAudioRecordSamplesReady(new AudioSamples(SAMPLE_RATE, copy));
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
            record.stop();
            record.release();
        }, "AudioRecordThread");
        captureThread.start();
    }

    public synchronized void stopRecording() {
        capturing = false;
        if (captureThread != null) {
            captureThread.interrupt();
            captureThread = null;
        }
    }

    public void release() {
        stopRecording();
    }
}
