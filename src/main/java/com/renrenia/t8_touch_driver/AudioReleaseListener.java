/*
 * Releases the router's shared MediaPlayer when playback completes. It releases the owner's player
 * field, not the player passed to the callback.
 */
package com.renrenia.t8_touch_driver;

import android.media.MediaPlayer;

public final class AudioReleaseListener implements MediaPlayer.OnCompletionListener {

    public final AudioRouter owner;

    public AudioReleaseListener(AudioRouter owner) {
        this.owner = owner;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        owner.player.release();
    }

}
