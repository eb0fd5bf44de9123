package app.common;

import static android.media.AudioManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.*;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
  public static class Page extends BaseFragment {
    public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) { return new TextView(requireContext()); }
  }

  @Test
  public void baseFragmentRunsInActivity() {
    var a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    var p = new Page();
    a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, p).commitNow();
    assertTrue(p.isResumed());
    assertSame(a.findViewById(android.R.id.content), p.requireView().getParent());
  }

  @Test
  public void ringerAlarmAlertsByRingerModeUntilStopped() throws Exception {
    var ctx = RuntimeEnvironment.getApplication();
    var u = Uri.parse("content://media/1");
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, u), new ShadowMediaPlayer.MediaInfo(5000, 0));
    RingtoneManager.setActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE, u);
    var am = ctx.getSystemService(AudioManager.class);
    am.setStreamVolume(STREAM_RING, 5, 0);
    var vib = shadowOf(ctx.getSystemService(Vibrator.class));
    var alarm = new RingerAlarm(ctx);
    var f = RingerAlarm.class.getDeclaredField("ringtone");
    f.setAccessible(true);
    Ringtone ring = (Ringtone) f.get(alarm);
    alarm.alert();
    assertTrue(ring.isPlaying());
    am.setRingerMode(RINGER_MODE_VIBRATE);
    alarm.alert();
    assertFalse(vib.isVibrating());
    alarm.silence();
    assertFalse(ring.isPlaying());
    am.setRingerMode(RINGER_MODE_SILENT);
    alarm.alert();
    assertFalse(vib.isVibrating());
    am.setRingerMode(RINGER_MODE_VIBRATE);
    alarm.alert();
    assertTrue(vib.isVibrating());
    assertArrayEquals(new long[] {0, 800, 400, 800, 400}, vib.getPattern());
    alarm.stop();
    assertTrue(vib.isCancelled());
    alarm.alert();
    assertFalse(vib.isVibrating());
  }
}
