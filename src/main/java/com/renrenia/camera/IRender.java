/*
 * GLSurfaceView renderer that can also be paused or resumed and handed a surface callback.
 */
package com.renrenia.camera;

import android.opengl.GLSurfaceView;

public interface IRender extends GLSurfaceView.Renderer {

    void onRender(boolean state);

    void setSurfaceCallback(ISurfaceCallback callback);

}
