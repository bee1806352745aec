package mirror.decode;

import app.airplay.AirPlayPlayback;
import app.airplay.AirPlaySession;

/**
 * Run on the main thread: stores a decoded video size in the AirPlay session with the given
 * id and resizes its view. A size for a session that is no longer current is dropped.
 */
public final class VideoSizeTask implements Runnable {
    public final int width;
    public final int height;
    public final String id;

    public VideoSizeTask(int width, int height, String id) {
        this.width = width;
        this.height = height;
        this.id = id;
    }

    @Override
    public final void run() {
        AirPlaySession session = AirPlayPlayback.INSTANCE.getSession();
        if (session == null || !session.getId().equals(id)) {
            return;
        }
        session.setVideoWidth(width);
        session.setVideoHeight(height);
        RatioSurfaceView view = session.getViewRef().get();
        if (view != null) {
            view.setVideoSize(width, height);
        }
    }
}
