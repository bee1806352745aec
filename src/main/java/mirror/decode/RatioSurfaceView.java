/*
 * SurfaceView whose measured size is the largest rectangle with the stored video aspect ratio that
 * fits the parent's measure-spec sizes.
 */
package mirror.decode;

import android.content.Context;
import android.view.SurfaceView;

/**
 * 按视频宽高比等比缩放的 SurfaceView，默认按 1280x720 计算。
 * 通过 [setVideoSize] 设置视频尺寸。
 */
public final class RatioSurfaceView extends SurfaceView {
    public int videoWidth = 1280;
    public int videoHeight = 720;

    public RatioSurfaceView(Context context) {
        super(context);
    }

    /** 设置视频宽高（最小为 1），并重新布局。 */
    public final void setVideoSize(int width, int height) {
        this.videoWidth = width < 1 ? 1 : width;
        this.videoHeight = height < 1 ? 1 : height;
        requestLayout();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        // 等比缩放：让 [videoWidth : videoHeight] 这个矩形塞进父容器并尽可能占满。
        float scale = Math.min((float) parentWidth / videoWidth, (float) parentHeight / videoHeight);
        setMeasuredDimension((int) (videoWidth * scale), (int) (videoHeight * scale));
    }
}
