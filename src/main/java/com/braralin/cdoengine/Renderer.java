/*
 * Bridges GLSurfaceView's rendering callbacks to the native engine and notifies an optional
 * Listener around each one. When the surface is created, it runs native setup, pushes the current
 * scale and fetches the native game handle. Surface size changes and every frame are then
 * forwarded, with the listener called before and after the native draw.
 */
package com.braralin.cdoengine;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Renderer implements GLSurfaceView.Renderer {
    public interface Listener {
        void onSurfaceCreated(Renderer renderer);
        void onSurfaceChanged(Renderer renderer, int width, int height);
        void onPreDrawFrame(Renderer renderer);
        void onPostDrawFrame(Renderer renderer);
    }

    static {
        System.loadLibrary("openal");
        System.loadLibrary("cdoengine");
    }

    Listener listener;
    public Listener getListener() {
        return listener;
    }
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    float scale = 1.0f;
    public float getScale() { return scale; }
    /**
     * Before the surface exists, game is still 0, so the scale is only stored; onSurfaceCreated
     * applies it later.
     */
    public void setScale(float scale) {
        this.scale = scale;
        if( game != 0 ) SetScale(scale);
    }

    long game;
    public long getGame() {
        return game;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d("SurfaceView", gl.glGetString(GL10.GL_EXTENSIONS));

        OnSurfaceCreated();

        SetScale(scale);

        // The handle is fetched only after native setup, so getGame returns 0 until this point.
        game = GetGame();

        if(listener != null) listener.onSurfaceCreated(this);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        OnSurfaceChanged(width, height);

        if(listener != null) listener.onSurfaceChanged(this, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if(listener != null) listener.onPreDrawFrame(this);

        OnDrawFrame();

        if(listener != null) listener.onPostDrawFrame(this);
    }

    public native long GetGame();

    public native void OnSurfaceCreated();

    public native void OnSurfaceChanged(int width, int height);

    public native void SetScale(float scale);

    public native void OnDrawFrame();
}
