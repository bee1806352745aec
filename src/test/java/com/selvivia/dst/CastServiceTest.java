/*
 * Creates CastService and sends the boot broadcast under Robolectric while the signature check
 * refuses the app. The service still posts its foreground notification but stops itself and leaves
 * DLNA, AirPlay cast and the multicast lock off, and the boot receiver starts no service.
 */
package com.selvivia.dst;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.airplay.AirPlayPlayback;
import app.airplay.DlnaController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The receiver service and its boot start, with the app signature refused (no verifier here). */
@RunWith(RobolectricTestRunner.class)
public class CastServiceTest {
    @Test
    public void serviceEntersForegroundThenStopsWithoutDlnaOrAirPlay() {
        ServiceController<CastService> controller = Robolectric.buildService(CastService.class).create();
        CastService service = controller.get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(CastService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // These are static flags shared across tests; they stay false only if the service never
        // started DLNA or AirPlay.
        assertFalse(DlnaController.running);
        assertFalse(AirPlayPlayback.castEnabled);
        assertNull(AirPlayPlayback.INSTANCE.getMulticastLock());
    }

    @Test
    public void bootBroadcastReachesTheReceiverWhichStartsNothingWhileRefused() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED)));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper; idling it runs the receiver before the
        // started-service queue is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
