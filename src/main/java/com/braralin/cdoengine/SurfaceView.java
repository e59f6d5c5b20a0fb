/*
 * GL view that owns a Renderer, sets it up for OpenGL ES 2 with the display density as its scale,
 * and turns touch events into native touch calls. Each pointer event is mapped to began, moved,
 * ended or cancelled. The call carries the pointer id and a position converted from pixels to
 * density-scaled units, measured from the bottom edge.
 */
package com.braralin.cdoengine;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

public class SurfaceView extends GLSurfaceView {
    private final com.braralin.cdoengine.Renderer renderer;
    public com.braralin.cdoengine.Renderer getRenderer() { return renderer; }

    static {
        System.loadLibrary("openal");
        System.loadLibrary("cdoengine");
    }

    public SurfaceView(Context context, com.braralin.cdoengine.Renderer.Listener rendererListener) {
        super(context);

        // The client version must be set before setRenderer, which starts the rendering thread.
        // The scale set here is only stored, because no game handle exists yet.
        setEGLContextClientVersion(2);
        renderer = new com.braralin.cdoengine.Renderer();
        renderer.setListener(rendererListener);
        renderer.setScale(context.getResources().getDisplayMetrics().density);
        setRenderer(renderer);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float scale = renderer.getScale();
        // Example: with scale 2 and a view 1000 pixels high, a touch at pixel (300, 200) is sent
        // as (150, 400), because y is flipped to grow upward and both axes are divided by the
        // scale.
        float height = getHeight();

        switch(event.getActionMasked()) {
            // Down and up carry the single primary pointer at index 0, while pointer down and
            // pointer up use the action index to pick the finger that changed.
            case MotionEvent.ACTION_DOWN: {
                long id = event.getPointerId(0);
                MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
                event.getPointerCoords(0, coords);
                TouchBegan(id, coords.x / scale, (height - coords.y) / scale);
            } break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                int pointerIndex = event.getActionIndex();
                long id = event.getPointerId(pointerIndex);
                MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
                event.getPointerCoords(pointerIndex, coords);
                TouchBegan(id, coords.x / scale, (height - coords.y) / scale);
            } break;
            case MotionEvent.ACTION_UP: {
                long id = event.getPointerId(0);
                MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
                event.getPointerCoords(0, coords);
                TouchEnded(id, coords.x / scale, (height - coords.y) / scale);
            } break;
            case MotionEvent.ACTION_POINTER_UP: {
                int pointerIndex = event.getActionIndex();
                long id = event.getPointerId(pointerIndex);
                MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
                event.getPointerCoords(pointerIndex, coords);
                TouchEnded(id, coords.x / scale, (height - coords.y) / scale);
            } break;
            case MotionEvent.ACTION_MOVE: {
                // Move and cancel report every pointer still present, with one native call for
                // each.
                for(int i = 0; i < event.getPointerCount(); ++i) {
                    long id = event.getPointerId(i);
                    MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
                    event.getPointerCoords(i, coords);
                    TouchMoved(id, coords.x / scale, (height - coords.y) / scale);
                }
            } break;
            case MotionEvent.ACTION_CANCEL: {
                for(int i = 0; i < event.getPointerCount(); ++i) {
                    long id = event.getPointerId(i);
                    MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
                    event.getPointerCoords(i, coords);
                    TouchCancelled(id, coords.x / scale, (height - coords.y) / scale);
                }
            } break;
        }

        // Every event is consumed, including action types not handled above, and the native calls
        // are made on the UI thread rather than on the rendering thread.
        return true;
    }

    public native void TouchBegan(long id, float x, float y);

    public native void TouchMoved(long id, float x, float y);

    public native void TouchEnded(long id, float x, float y);

    public native void TouchCancelled(long id, float x, float y);

}
