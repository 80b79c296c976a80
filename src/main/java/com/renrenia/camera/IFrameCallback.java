/*
 * Receives a frame's data as a ByteBuffer through onFrame.
 */
package com.renrenia.camera;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer byteBuffer);
}
