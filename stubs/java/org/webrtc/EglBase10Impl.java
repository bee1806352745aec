package org.webrtc;

/**
 * Stand-in for WebRTC's EGL 10 base (native EGL context handling, not part of this build): only
 * the connection release that the code calls, which has nothing to release here.
 */
public class EglBase10Impl {
    public static class EglConnection {
        public static void b() {
        }
    }
}
