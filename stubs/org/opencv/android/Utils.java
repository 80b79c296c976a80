// Stand-in for the Android OpenCV SDK's Bitmap helpers: copies pixels between an ARGB Bitmap and
// a Mat (RGBA on the way in; 1, 3 or 4 channels on the way out).
package org.opencv.android;

import android.graphics.Bitmap;

import java.nio.IntBuffer;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            rgba[i * 4] = (byte) (pixels[i] >> 16);
            rgba[i * 4 + 1] = (byte) (pixels[i] >> 8);
            rgba[i * 4 + 2] = (byte) pixels[i];
            rgba[i * 4 + 3] = (byte) (pixels[i] >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A size or depth mismatch throws IllegalArgumentException here, whereas the SDK throws
        // CvException, and the bitmap's config goes unchecked, whereas the SDK accepts only
        // ARGB_8888 and RGB_565.
        if (mat.cols() != width || mat.rows() != height || mat.depth() != CvType.CV_8U) {
            throw new IllegalArgumentException("Mat does not match the bitmap");
        }
        int channels = mat.channels();
        byte[] data = new byte[width * height * channels];
        mat.get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int r = data[i * channels] & 0xff;
            int g = channels >= 3 ? data[i * channels + 1] & 0xff : r;
            int b = channels >= 3 ? data[i * channels + 2] & 0xff : r;
            int a = channels == 4 ? data[i * channels + 3] & 0xff : 0xff;
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        // Written into the bitmap's memory, as the SDK does, so that an immutable bitmap takes the
        // pixels too; the host keeps a pixel as one ARGB int.
        bitmap.copyPixelsFromBuffer(IntBuffer.wrap(pixels));
    }
}
