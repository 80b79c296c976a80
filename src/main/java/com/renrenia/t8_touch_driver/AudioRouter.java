/*
 * Switches Android audio output between three routes chosen by an integer: 0 is the device route,
 * which prefers an HDMI output as the communication device, 1 is wired and 2 is Bluetooth. Each
 * route first sets the wired-connection state through a hidden AudioManager method reached by
 * reflection. It then adjusts SCO, speakerphone and the audio mode. The AudioManager is fetched
 * once from the Context in the constructor. The player field is shared with AudioReleaseListener,
 * which releases it when playback completes.
 */
package com.renrenia.t8_touch_driver;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.lang.reflect.Method;

public final class AudioRouter {

    public boolean routed;
    public MediaPlayer player;
    public final AudioManager audioManager;

    public AudioRouter(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Values other than 0, 1 and 2 match no case and leave every audio setting untouched. In each
     * case the wired state is set first and the mode last, after the routing flags have been
     * changed.
     */
    public void setAudioRoute(int source) {
        switch (source) {
            case 0//Device
            :
                setWiredState(0);
                audioManager.setBluetoothScoOn(false);
                audioManager.setSpeakerphoneOn(false);
                AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                for (AudioDeviceInfo device : devices) {
                    // Only the first HDMI output found becomes the communication device. If there
                    // is none, setCommunicationDevice is not called and the current device stays
                    // in place.
                    if (device.getType() == AudioDeviceInfo.TYPE_HDMI) {
                        audioManager.setCommunicationDevice(device);
                        break;
                    }
                }
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                break;
            case 1//Wired
            :
                setWiredState(1);
                audioManager.setBluetoothScoOn(false);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                break;
            case 2//BT
            :
                setWiredState(0);
                audioManager.setParameters("audio_output=bluetooth");
                audioManager.setSpeakerphoneOn(false);
                devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                for (AudioDeviceInfo device : devices) {
                    if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                        break;
                    }
                }
                audioManager.setMode(AudioManager.MODE_NORMAL);
                break;
        }
    }

    /**
     * Reaches AudioManager's non-public setWiredDeviceConnectionState by name and makes it
     * accessible before invoking it. Any failure, such as the method not existing on the running
     * platform, is printed and swallowed, so callers get no sign of success or failure.
     */
    public void setWiredState(int state) {
        try {
            Method setWiredDeviceConnectionState = AudioManager.class.getDeclaredMethod(
                    "setWiredDeviceConnectionState", int.class, int.class, String.class,
                    String.class);
            setWiredDeviceConnectionState.setAccessible(true);
            // The first argument is always 8, and both string arguments are empty; only the state
            // varies between calls.
            setWiredDeviceConnectionState.invoke(audioManager, 8, state, "", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
