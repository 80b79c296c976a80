// Stand-in for the USB camera driver (a device): it plays raw frames from the folder named by the
// system property t8.camera.frames (one file a frame, in name order, over and over) to the frame
// callback on its own thread, one with a Looper so that the callback can make a Toast, and reports
// the frame size named by t8.camera.size (default 1280x720).
package com.renrenia.camera;

import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

public class CameraAPI {
    public int width;
    public int height;
    public int format;
    public boolean autoExposure;
    public int exposureLevel;
    public boolean backlightCompensation;
    private IFrameCallback callback;
    private Thread player;

    public int create(int pid, int vid) {
        return 0;
    }

    public int[][] getSupportFrameSize() {
        String[] size = System.getProperty("t8.camera.size", "1280x720").split("x");
        return new int[][]{{Integer.parseInt(size[0]), Integer.parseInt(size[1])}};
    }

    public boolean setFrameSize(int width, int height, int format) {
        this.width = width;
        this.height = height;
        this.format = format;
        return true;
    }

    public void setFrameCallback(IFrameCallback callback) {
        this.callback = callback;
    }

    public void setAutoExposure(boolean autoExposure) {
        this.autoExposure = autoExposure;
    }

    public void setExposureLevel(int exposureLevel) {
        this.exposureLevel = exposureLevel;
    }

    public void setBacklightCompensation(boolean backlightCompensation) {
        this.backlightCompensation = backlightCompensation;
    }

    public synchronized void start() {
        String folder = System.getProperty("t8.camera.frames");
        File[] files = folder == null ? null : new File(folder).listFiles(File::isFile);
        if (files == null || files.length == 0 || player != null) {
            return;
        }
        Arrays.sort(files);
        player = new Thread(() -> {
            Looper.prepare();
            try {
                // A camera takes a moment to warm up before its first frame.
                Thread.sleep(500);
                while (true) {
                    for (File file : files) {
                        try {
                            callback.onFrame(ByteBuffer.wrap(Files.readAllBytes(file.toPath())));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Thread.sleep(33);
                    }
                }
            } catch (InterruptedException ignored) {
            }
        }, "camera");
        player.start();
    }

    public synchronized void stop() {
        if (player != null) {
            player.interrupt();
            player = null;
        }
    }
}
