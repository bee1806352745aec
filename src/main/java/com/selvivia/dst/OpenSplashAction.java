/*
 * Callback with no arguments that starts LandscapeSplashActivity and then finishes the portrait
 * activity, so the portrait screen does not stay on the back stack behind the splash.
 */
package com.selvivia.dst;

import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/** Opens the landscape splash and replaces the portrait activity. */
public final class OpenSplashAction extends Lambda implements Function0 {
    public final PortraitMainActivity activity;

    public OpenSplashAction(PortraitMainActivity activity) {
        super(0);
        this.activity = activity;
    }

    @Override public final Object invoke() {
        activity.startActivity(new Intent(activity, LandscapeSplashActivity.class));
        activity.finish();
        return Unit.INSTANCE;
    }
}
