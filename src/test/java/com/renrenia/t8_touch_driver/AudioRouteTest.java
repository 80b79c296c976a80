/*
 * Sends a sound message to the tracking service and checks three effects. The audio mode goes from
 * communication back to normal, and the media player starts and reaches its end state once
 * playback completes. The overlay also shows the sound number.
 */
package com.renrenia.t8_touch_driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioRouteTest {
    @Test
    public void soundOneRoutesWiredPlaysAndReleasesPlayer() {
        // Every media source reports a 100 ms duration with no preparation delay, so idling for
        // 200 ms lets playback complete.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        tracking_service service = Robolectric.buildService(tracking_service.class).create().get();
        AudioManager audioManager = service.audioRouter.audioManager;
        // Starting in communication mode makes the later check for normal mode prove that the
        // route was changed.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        service.processMessage("sound:1");
        ShadowMediaPlayer player = shadowOf(service.audioRouter.player);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals("1", ((TextView) service.overlayView.findViewById(R.id.sound_status)).getText().toString());
        // onDestroy is called to release what the service created before the test ends.
        service.onDestroy();
    }
}
