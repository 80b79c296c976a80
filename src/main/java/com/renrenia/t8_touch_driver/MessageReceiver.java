/*
 * Handles broadcasts in two ways. On shutdown or reboot it picks a pin number from the part of
 * pinMap before the first dot and drives that pin to "0". Every other broadcast has its "Message"
 * extra handed to processMessage on the receiving context. That cast requires the receiver to be
 * registered from a tracking_service.
 */
package com.renrenia.t8_touch_driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class MessageReceiver extends BroadcastReceiver {
    public int pinNumber;
    public String pinMap;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Broadcast", " action:" + intent.getAction());
        // A broadcast with no action makes getAction() null and throws here.
        if (intent.getAction().equals("android.intent.action.ACTION_SHUTDOWN") ||
                intent.getAction().equals("android.intent.action.REBOOT")) {
            Log.d("UIBroadcastReceiver", "Reiniciando router");
            try {
                // Uses the prefix before the first dot. For example, "3.5" gives "3" and maps to
                // 40, and "12.1" gives "12" and maps to 139. With no dot, or with a dot at index
                // 0, the prefix is "X" and maps to 139. If pinMap is null, the exception is logged
                // and pinNumber keeps its previous value, which is 0 at first.
                String pinParent = pinMap.indexOf('.') <= 0 ? "X" : pinMap.substring(0, pinMap.indexOf('.'));
                pinNumber = switch (pinParent) {
                    case "3" -> 40;
                    default -> 139;
                };
            } catch (Exception e) {
                Log.e("UIBroadcastReceiver", "Error loading PIN map: " + e.getMessage());
            }
            Log.d("UIBroadcastReceiver", "REBOOTING ROUTER");
            // Runs even when loading the map failed, using whatever pinNumber holds at that point.
            GpioPin pin = new GpioPin(pinNumber, "out");
            pin.setValue("0");
        } else {
            String msg = intent.getStringExtra("Message");
            Log.d("Broadcast", "Llego msg: " + msg);
            ((tracking_service) context).processMessage(msg);
        }
    }
}
