package org.webrtc;

import android.view.Surface;

/**
 * Stand-in for WebRTC's EGL renderer (the real one draws frames onto a surface with OpenGL on its
 * own thread). It keeps the output surface and the last frame's size, and draws nothing.
 */
public class EglRenderer implements VideoSink {
    private final String name;
    private Surface surface;
    private boolean released;
    public int frameWidth;
    public int frameHeight;

    public EglRenderer(String name) {
        this.name = name;
    }

    public synchronized void createEglSurface(Surface surface) {
        if (!released) {
            this.surface = surface;
        }
    }

    /** Drops the output surface, then runs completionCallback (on the render thread in WebRTC). */
    public void releaseEglSurface(Runnable completionCallback) {
        synchronized (this) {
            surface = null;
        }
        completionCallback.run();
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (!released) {
            frameWidth = frame.getRotatedWidth();
            frameHeight = frame.getRotatedHeight();
        }
    }

    public synchronized void release() {
        released = true;
        surface = null;
    }
}
