/*
 * Alerts the user according to the phone's ringer mode. In normal mode it plays the default
 * ringtone, in vibrate mode it starts a repeating vibration, and in silent mode it does nothing.
 * The constructor resolves the ringtone, audio manager and vibrator once. silence() halts output
 * but keeps them, so alert() can fire again. stop() also drops them, after which alert() does
 * nothing.
 */
package app.common;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

public class RingerAlarm {
    private AudioManager audioManager;
    private Ringtone ringtone;
    private Vibrator vibrator;
    private boolean muted = false;
    String tag = "RingtoneManagerWrapper";
    private boolean vibrated = false;

    /**
     * Any exception leaves the remaining fields null, and a null ringtone makes alert() do
     * nothing.
     */
    public RingerAlarm(Context c) {
        try {
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(c, RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneManager.getRingtone(c.getApplicationContext(), uri);
            audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            vibrator = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
        } catch (SecurityException e) {
            Log.e(tag, "SecurityException SecurityException");
        } catch (Exception e) {
            Log.d(tag, "Exception");
        }
    }

    public void alert() {
        // The isPlaying guard keeps a ringtone that is already sounding from restarting. In
        // vibrate mode the ringtone never plays, so each call reaches vibrate() again.
        if (ringtone != null && !ringtone.isPlaying()) {

            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_NORMAL:
                    Log.d("TAG", "RINGER_MODE_NORMAL!!");
                    ringtone.play();
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    Log.d("TAG", "RINGER_MODE_VIBRATE!!");
                    vibrate();
                    break;
                case AudioManager.RINGER_MODE_SILENT:
                    Log.d("TAG", "RINGER_MODE_VIBRATE!!");
                    break;
            }
        }
    }

    private void vibrate() {
        if (null == vibrator || !vibrator.hasVibrator()) {
            return;
        }

        try {
            // Cancels any running vibration first, so repeated alert() calls restart the waveform
            // rather than stacking.
            silence();
            // Timings in ms alternate off and on: 0 wait, 800 on, 400 off, 800 on, 400 off, 2,400
            // ms per cycle.
            long pattern[] = {0, 800, 400, 800, 400}; // 대기 지속 핸들링, 실행 지속 핸들링, 대기 지속 핸들링, .....
            int currentapiVersion = Build.VERSION.SDK_INT;
            if (currentapiVersion >= Build.VERSION_CODES.O) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();

                // One amplitude per pattern entry, 0 for the off segments and 255 (full strength)
                // for the on ones; both arrays must have equal length.
                int[] amplitudes = {0, 255, 0, 255, 0};

                final VibrationEffect vibrationEffect;

                if (currentapiVersion >= Build.VERSION_CODES.O) {
                    //반복을 하려면 0, 제한적으로 1번만 진동을 할려면 -1
                    vibrationEffect = VibrationEffect.createWaveform(pattern, amplitudes, 0);
                } else {
                    vibrationEffect = VibrationEffect.createWaveform(pattern, 0);
                }

                // From Android 13 the audio attributes are passed with the effect, marking the
                // vibration as ringtone sonification.
                if (currentapiVersion >= Build.VERSION_CODES.TIRAMISU) {
                    vibrator.vibrate(vibrationEffect, audioAttributes);
                } else {
                    vibrator.vibrate(vibrationEffect);
                }
            } else {
                vibrator.vibrate(pattern, 0);//반복을 하려면 0, 제한적으로 1번만 진동을 할려면 -1
            }
            vibrated = true;
        } catch (SecurityException e) {
            Log.e(tag, "SecurityException SecurityException");
        } catch (Exception e) {
            Log.e(tag, "Exception");
        }
    }


    /**
     * Final shutdown: once the fields are nulled, this object cannot alert again.
     */
    public void stop() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    public void silence() {
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
    }
}
