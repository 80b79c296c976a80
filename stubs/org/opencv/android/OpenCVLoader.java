// Stand-in for the Android OpenCV SDK's loader, whose native libraries do not load on a JVM:
// initDebug loads the native library of the OpenCV Java build installed on this machine.
package org.opencv.android;

import org.opencv.core.Core;

public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
            return true;
        } catch (UnsatisfiedLinkError e) {
            // Already loaded by this class loader counts as loaded.
            return e.getMessage() != null && e.getMessage().contains("already loaded");
        }
    }
}
