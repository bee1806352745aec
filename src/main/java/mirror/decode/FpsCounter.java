/*
 * Counts rendered frames and turns them into a frames-per-second figure, together with the last
 * recorded size and mime. Frames are added through countFrame or addFrames. reset clears
 * everything and restarts the window. snapshot computes fps from the frames counted since the
 * previous computation. Every mutating and reading method is synchronized on the instance, so a
 * render callback can count while another thread takes snapshots.
 */
package mirror.decode;

import kotlin.jvm.internal.Intrinsics;

/**
 * 解码帧率统计：累计帧数，按至少 0.5 秒的窗口计算 fps。
 *
 * 所有读写方法都加锁，时钟默认为 [NanoTimeClock]（[System.nanoTime]）。
 */
public final class FpsCounter {
    public long frames = 0;
    /**
     * Frame total at the last fps computation; frames minus this is the count inside the current
     * window.
     */
    public long lastFrames = 0;
    /**
     * Clock reading at the start of the current window, taken at construction and on reset.
     */
    public long lastNanos;
    public double fps = 0.0;

    public int width = 0;
    public int height = 0;
    public String mime = "";

    public final NanoTimeClock clock;

    // 参数未使用。
    public FpsCounter(int mask) {
        this.clock = NanoTimeClock.INSTANCE;
        lastNanos = ((Number) this.clock.b()).longValue();
    }

    /** 计入一帧。 */
    public static void countFrame(FpsCounter counter) {
        counter.addFrames(1L);
    }

    /** 记录新的尺寸和格式。 */
    public synchronized final void setFormat(int width, String mime, int height) {
        this.width = width;
        this.height = height;
        this.mime = mime;
    }

    /** setFormat under the name MirrorDecoder calls. */
    public final void onVideoFormat(int width, String mime, int height) {
        setFormat(width, mime, height);
    }

    /** 累加帧数，负数按 0 计。 */
    public synchronized final void addFrames(long frames) {
        // Clamping keeps the total from being lowered by a negative argument; for example,
        // addFrames(-3) leaves it unchanged.
        this.frames += (frames < 0) ? 0 : frames;
    }

    /** 视频重置：清累计、重起统计窗口。 */
    public synchronized final void reset() {
        this.width = 0;
        this.height = 0;
        this.frames = 0;
        this.lastFrames = 0;
        this.fps = 0.0;
        this.mime = "";
        this.lastNanos = ((Number) clock.b()).longValue();
    }

    /** 取快照；fps 只在距上次计算满 0.5 s 时更新。 */
    public synchronized final Snapshot snapshot() {
        long now = ((Number) clock.b()).longValue();
        long dt = now - lastNanos;
        // 仅窗口满 0.5 s 才算新 fps；不满沿用上次。
        if (dt >= 500_000_000L) {
            // Example: 30 frames over 600,000,000 ns gives 30 * 1e9 / 6e8 = 50.0 fps. dt is at
            // least 0.5 s here, so there is no division by zero.
            fps = (frames - lastFrames) * 1e9 / dt;
            lastFrames = frames;
            lastNanos = now;
        }

        // Between windows the returned fps is the last computed value, which is 0.0 after
        // construction or reset.
        return new Snapshot(width, height, fps, mime);
    }

    /** 只读快照。 */
    public static final class Snapshot {
        public final int width;
        public final int height;
        public final double fps;
        public final String mime;

        public Snapshot(int width, int height, double fps, String mime) {
            this.width = width;
            this.height = height;
            this.fps = fps;
            this.mime = mime;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Snapshot)) return false;
            Snapshot snapshot = (Snapshot) other;
            if (width != snapshot.width) return false;
            if (height != snapshot.height) return false;
            if (Double.compare(fps, snapshot.fps) != 0) return false;
            if (!Intrinsics.areEqual(mime, snapshot.mime)) return false;

            return true;
        }

        @Override
        public final int hashCode() {
            int result = width;
            result = 31 * result + height;
            result = 31 * result + ((Double) fps).hashCode();
            result = 31 * result + mime.hashCode();

            return result;
        }

        @Override
        public final String toString() {
            return "Snapshot(width=" + width + ", height=" + height + ", fps=" + fps + ", mime=" + mime + ")";
        }
    }
}
