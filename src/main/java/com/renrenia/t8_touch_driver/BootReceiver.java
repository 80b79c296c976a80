/*
 * Handles system broadcasts for the touch driver. The first BOOT_COMPLETED seen by this receiver
 * instance launches MainActivity. Attach or detach of a USB device with vendor id 0xEB1A starts
 * tracking_service with action RECONNECT_CAMERA. Shutdown or reboot creates GpioPin 0x8B as "out"
 * and sets it to "0". Other actions do nothing, and one outer try logs failures from every branch.
 */
package com.renrenia.t8_touch_driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

    /**
     * Set before launching, so a repeat BOOT_COMPLETED delivered to this same instance skips the
     * launch and falls through to the USB check, where it matches nothing.
     */
    public boolean bootHandled = false;

    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            Log.d("BootReceiver", "OnReceive: " + intent.getAction());

            String action = intent.getAction();
            if ("android.intent.action.BOOT_COMPLETED".equals(action) && !this.bootHandled) {
                this.bootHandled = true;
                Intent start_intent = new Intent(context, MainActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from
                // a receiver context.
                start_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(start_intent);
            } else if (!intent.getAction().equals("android.intent.action.ACTION_SHUTDOWN") && !intent.getAction().equals("android.intent.action.REBOOT")) {
                // Reached for every action except shutdown and reboot, including a repeat boot
                // broadcast; an intent without an action throws on the shutdown comparison above
                // and lands in the outer catch.
                if (android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()) || android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        Log.d("BootReceiver", "USB " + intent.getAction() + " " + device.getVendorId());

                        if (device.getVendorId() == 0xEB1A) {
                            try {
                                Intent service_intent = new Intent(context, tracking_service.class);
                                service_intent.setAction("RECONNECT_CAMERA");
                                context.startService(service_intent);

                            } catch (Exception e) {
                                Log.e("BootReceiver", e.getMessage());
                            }
                        }
                    }
                }
            } else {
                Log.d("BootReceiver", "Reiniciando router");
                Log.d("REBOOTING", "REBOOTING");
                GpioPin pin = new GpioPin(0x8B, "out");
                pin.setValue("0");
            }
        } catch (Exception e2) {
            Log.e("BootReceiver", e2.getMessage());
        }
    }
}
