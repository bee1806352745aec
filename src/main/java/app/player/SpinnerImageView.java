/*
 * Shows a fixed background picture with a small icon drawn on top, rotated by a repeating timer.
 * The timer runs only while spinning is set and the view is attached, shown and in a visible
 * window. The attach, detach and visibility callbacks funnel into updateSpinning or stop the
 * timer. A change to spinning takes effect at the next updateSpinning call.
 */
package app.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import app.util.RepeatingTimer;
import com.selvivia.dst.R;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.Objects;

public final class SpinnerImageView extends ImageView {
	public final Drawable icon;
	public boolean spinning;
	public float angle;

	// One full turn every 12 seconds.
	public final RepeatingTimer spinAnimator = new RepeatingTimer(12000, true, null, new Function1() {
		@Override
		public Object invoke(Object it) {
			// The received value is scaled by 360 into degrees, so 0.25 gives 90.
			angle = ((Number)it).floatValue() * 360f;
			invalidate();
			return Unit.INSTANCE;
		}
	}, 4);

	public SpinnerImageView(Context context) {
		super(context);
		icon = Objects.requireNonNull(ContextCompat.getDrawable(context, R.drawable.music_play_alpha));
		setScaleType(ScaleType.CENTER_CROP);
		setImageResource(R.drawable.music_play_bg);
		setVisibility(GONE);
		// The icon keeps its intrinsic bounds; onDraw scales the canvas instead of resizing the
		// drawable.
		icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
	}

	public void updateSpinning() {
		boolean shouldSpin = spinning && isAttachedToWindow() && isShown() && getWindowVisibility() == VISIBLE;
		if (shouldSpin) {
			// Start the timer unless it is already running.
			if (!spinAnimator.running) {
				spinAnimator.running = true;
				spinAnimator.startTime = SystemClock.uptimeMillis();
				spinAnimator.tick.run();
			}
		}
		else spinAnimator.stop();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		updateSpinning();
	}

	@Override
	protected void onDetachedFromWindow() {
		// The timer is stopped on detach so it does not keep ticking for a view that is off
		// screen.
		spinAnimator.stop();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		var drawable = getDrawable();
		if (drawable == null) return;
		// The icon box is placed as fractions of the background's intrinsic size, in drawable
		// coordinates because the image matrix is applied below. For example, a 1920x1080
		// background gives a 96x96 box at 910,468.
		float iconLeft = drawable.getIntrinsicWidth() * 0.47395834f;
		float iconTop = drawable.getIntrinsicHeight() * 0.43333334f;
		float iconWidth = drawable.getIntrinsicWidth() * 0.05f;
		float iconHeight = drawable.getIntrinsicHeight() * 0.08888889f;
		int saveCount = canvas.save();
		canvas.concat(getImageMatrix());
		// Rotates about the box centre, then moves the canvas to the box and scales it so the icon
		// fills the box.
		canvas.rotate(angle, iconLeft + iconWidth / 2f, iconTop + iconHeight / 2f);
		canvas.translate(iconLeft, iconTop);
		canvas.scale(iconWidth / icon.getIntrinsicWidth(), iconHeight / icon.getIntrinsicHeight());
		icon.draw(canvas);
		canvas.restoreToCount(saveCount);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (isAttachedToWindow()) updateSpinning();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (isAttachedToWindow()) updateSpinning();
	}
}
