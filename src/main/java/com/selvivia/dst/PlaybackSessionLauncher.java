/*
 * Callback that receives a session token string and delivers it to LandscapeMainActivity in the
 * "playbackSession" extra.
 */
package com.selvivia.dst;

import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** Brings LandscapeMainActivity to the front with a playback session token. */
public final class PlaybackSessionLauncher extends Lambda implements Function1 {
    public final LandscapeMainActivity activity;

    public PlaybackSessionLauncher(LandscapeMainActivity activity) {
        super(1);
        this.activity = activity;
    }

    @Override public final Object invoke(Object value) {
        String token = (String) value;
        // With CLEAR_TOP and SINGLE_TOP, an instance already in the task has the activities above
        // it closed and receives this intent in onNewIntent instead of being created again.
        activity.startActivity(new Intent(activity, LandscapeMainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("playbackSession", token));
        return Unit.INSTANCE;
    }
}
