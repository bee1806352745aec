/*
 * Starts the cast service through CastService.Notifications.startCastService when the system
 * reports boot completion or a replacement of this app's package; every other broadcast action
 * reaching this receiver is ignored.
 */
package com.selvivia.dst;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class CastBootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.BOOT_COMPLETED") || Intrinsics.areEqual(intent.getAction(), "android.intent.action.MY_PACKAGE_REPLACED")) {
            int i = CastService.ZERO;
            CastService.Notifications.startCastService(context);
        }
    }
}
