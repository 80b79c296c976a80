/*
 * Draws frames that a producer writes into a SurfaceTexture onto a GLSurfaceView as one
 * full-screen quad. When the GL surface is created, it links a shader program from two asset files
 * and creates an external OES texture. Once that texture and an ISurfaceCallback both exist, it
 * wraps the texture in a SurfaceTexture and passes a Surface to the callback. Each new frame
 * requests a render, which onDrawFrame latches and draws, and onRender(false) withdraws the
 * Surface and drops both.
 */
package com.renrenia.camera;

import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
import static android.opengl.GLES20.*;

final class RenderBeauty implements IRender {

    private static final String TAG = "RenderBeauty";
    /**
     * Clip-space corners of a full-screen quad in triangle-strip order (top-left, bottom-left,
     * top-right, bottom-right), two floats each.
     */
    private static final float[] VERTEX_BUFFER = {
            // vertex
            -1.0f, 1.0f,
            -1.0f, -1.0f,
            1.0f, 1.0f,
            1.0f, -1.0f,
    };
    /**
     * Paired by index with VERTEX_BUFFER, with the axes swapped relative to the positions, so
     * bottom-left (-1,-1) samples (1,0) and top-right (1,1) samples (0,1).
     */
    private static final float[] TEXTURE_BUFFER = {
            // texture
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * Holds the one external texture name; 0 means none exists, both before GL setup and after
     * onRender(false).
     */
    private int[] textures = new int[1];
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;
    private GLSurfaceView glSurfaceView;
    /**
     * Stays 0 until a link succeeds, and is reset to 0 if linking fails.
     */
    private int program;
    private int vPosition;
    private int vTexCoord;
    private int vTexture;
    private SurfaceTexture surfaceTexture;
    private ISurfaceCallback callback;

    public RenderBeauty(GLSurfaceView surfaceView) {
        this.glSurfaceView = surfaceView;

        // Four bytes per float; GL reads vertex arrays from native memory, so the buffer must be
        // direct and in native byte order.
        ByteBuffer vertexBytes = ByteBuffer.allocateDirect(VERTEX_BUFFER.length * 4);
        vertexBytes.order(ByteOrder.nativeOrder());
        vertexBuffer = vertexBytes.asFloatBuffer();
        vertexBuffer.put(VERTEX_BUFFER);
        // put leaves the position at 8, so rewinding to 0 makes glVertexAttribPointer read from
        // the first float.
        vertexBuffer.position(0);

        ByteBuffer textureBytes = ByteBuffer.allocateDirect(TEXTURE_BUFFER.length * 4);
        textureBytes.order(ByteOrder.nativeOrder());
        textureBuffer = textureBytes.asFloatBuffer();
        textureBuffer.put(TEXTURE_BUFFER);
        textureBuffer.position(0);
    }

    /**
     * Logs one pending error flag per call and never aborts, so callers still decide by checking
     * the returned handles.
     */
    private void checkGlError(String op) {
        int error = glGetError();
        if (error != GL_NO_ERROR) {
            Log.e(TAG, op + " glError:" + error);
        }
    }

    private void createGlCondition() {
        AssetManager bundle = glSurfaceView.getContext().getResources().getAssets();
        int vertex = loadShader(GL_VERTEX_SHADER, getShader(bundle, "beauty_vertex.glsl"));
        checkGlError("loadShaderVertex");
        if (vertex == 0) {
            return;
        }
        int fragment = loadShader(GL_FRAGMENT_SHADER, getShader(bundle, "beauty_fragment.glsl"));
        checkGlError("loadShaderFragment");
        if (fragment == 0) {
            return;
        }

        program = glCreateProgram();
        checkGlError("glCreateProgram");
        if (program == 0) {
            return;
        }

        glAttachShader(program, vertex);
        checkGlError("glAttachShaderVertex");
        glAttachShader(program, fragment);
        checkGlError("glAttachShaderFragment");
        // Deleting shaders after attaching them only marks them, and GL frees them once the
        // program is deleted.
        glDeleteShader(vertex);
        checkGlError("glDeleteShaderVertex");
        glDeleteShader(fragment);
        checkGlError("glDeleteShaderFragment");

        glLinkProgram(program);
        checkGlError("glLinkProgram");
        int[] linkStatus = new int[1];
        glGetProgramiv(program, GL_LINK_STATUS, linkStatus, 0);
        // On link failure the program is deleted and reset to 0 and no texture is created, so
        // onDrawFrame stays idle.
        if (linkStatus[0] == 0) {
            Log.e(TAG, "GLES20 Error: glLinkProgram");
            Log.e(TAG, glGetProgramInfoLog(program));
            glDeleteProgram(program);
            program = 0;
            return;
        }

        vPosition = glGetAttribLocation(program, "vPosition");
        vTexCoord = glGetAttribLocation(program, "vTexCoord");
        vTexture = glGetUniformLocation(program, "vTexture");

        glGenTextures(1, textures, 0);
        glBindTexture(GL_TEXTURE_EXTERNAL_OES, textures[0]);
        glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        // External OES textures support only clamp-to-edge wrapping.
        glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        checkGlError("createTexture");

        // Without a callback, the SurfaceTexture is deferred and setSurfaceCallback creates it
        // later from textures[0]. The listener's requestRender makes the view call onDrawFrame for
        // each new frame.
        if (callback != null) {
            surfaceTexture = new SurfaceTexture(textures[0]);
            surfaceTexture.setOnFrameAvailableListener(texture -> glSurfaceView.requestRender());
            callback.onSurface(new Surface(surfaceTexture));
        }
    }

    /**
     * Reads an asset as text in 1024-byte chunks. Returns null for a null manager or an empty
     * name, and an empty string if opening or reading throws, because any partial text is
     * discarded.
     */
    private String getShader(AssetManager bundle, String name) {
        if (null != bundle && !TextUtils.isEmpty(name)) {
            StringBuilder builder = new StringBuilder();
            InputStream stream = null;
            try {
                int len;
                byte[] buffer = new byte[1024];
                stream = bundle.open(name);
                while (-1 != (len = stream.read(buffer))) {
                    builder.append(new String(buffer, 0, len));
                }
            } catch (Exception e) {
                e.printStackTrace();
                builder.delete(0, builder.length());
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return builder.toString();
        }
        return null;
    }

    private int loadShader(int type, String code) {
        int handle = glCreateShader(type);
        if (handle > 0) {
            glShaderSource(handle, code);
            glCompileShader(handle);
            int[] compileStatus = new int[1];
            glGetShaderiv(handle, GL_COMPILE_STATUS, compileStatus, 0);
            if (compileStatus[0] == 0) {
                Log.e(TAG, "GLES20 Error: " + glGetShaderInfoLog(handle));
                glDeleteShader(handle);
                handle = 0;
            }
        }
        return handle;
    }

    private void renderFrame() {
        glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        glClear(GL_COLOR_BUFFER_BIT);

        glUseProgram(program);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_EXTERNAL_OES, textures[0]);
        glUniform1i(vTexture, 0);

        glEnableVertexAttribArray(vPosition);
        // Stride 8 is 2 floats × 4 bytes, matching the tightly packed pairs in each buffer.
        glVertexAttribPointer(vPosition, 2, GL_FLOAT, false, 8, vertexBuffer);
        glEnableVertexAttribArray(vTexCoord);
        glVertexAttribPointer(vTexCoord, 2, GL_FLOAT, false, 8, textureBuffer);

        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);

        glDisableVertexAttribArray(vPosition);
        glDisableVertexAttribArray(vTexCoord);
        glBindTexture(GL_TEXTURE_EXTERNAL_OES, 0);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Zero before GL setup and after onRender(false), and no SurfaceTexture until a callback
        // is set. Either way, there is nothing to latch.
        if (textures[0] != 0 && surfaceTexture != null) {
            // Latches the newest frame into textures[0]; this needs the GL context to be current,
            // which holds inside onDrawFrame.
            surfaceTexture.updateTexImage();
            renderFrame();
        }
    }

    @Override
    public void onRender(boolean state) {
        if (state) {
            glSurfaceView.onResume();
        } else {
            // The callback hears null before the SurfaceTexture is released, so the producer can
            // stop writing to its Surface first.
            if (callback != null) {
                callback.onSurface(null);
            }
            glSurfaceView.onPause();
            // Zeroing the name makes onDrawFrame and setSurfaceCallback skip the texture until
            // createGlCondition runs again.
            textures[0] = 0;
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        glViewport(0, 0, width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        createGlCondition();
    }

    /**
     * An existing SurfaceTexture is wrapped in a new Surface. A ready texture without one gets a
     * SurfaceTexture now. With neither, createGlCondition delivers the Surface later, and a null
     * callback is only stored.
     */
    @Override
    public void setSurfaceCallback(ISurfaceCallback callback) {
        this.callback = callback;
        if (callback != null) {
            if (surfaceTexture != null) {
                callback.onSurface(new Surface(surfaceTexture));
            } else if (textures[0] != 0) {
                surfaceTexture = new SurfaceTexture(textures[0]);
                surfaceTexture.setOnFrameAvailableListener(texture -> glSurfaceView.requestRender());
                callback.onSurface(new Surface(surfaceTexture));
            }
        }

    }
}
