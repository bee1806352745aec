/*
 * Runs MirrorDecoder under Robolectric against a decoder fixture added in setUp. Packets go in
 * through submitPacket and commands are posted to the decoder's handler, and the tests check what
 * reaches the codec, the callbacks and the audio track. Work on the decode thread runs in posting
 * order, so a test posts an empty runnable and waits for it (onDecodeThread) before it reads
 * decoder fields. The fixture callback fills decoded off the test thread, which is why the lists
 * are synchronized. tearDown stops the decoder, joins its thread and clears Robolectric's static
 * codec registries.
 */
package mirror.decode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.airplay.CastFixtures;
import kotlin.Unit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MirrorDecoderTest {
    /**
     * Fixed packets that the tests submit and then compare byte for byte with what the codec
     * received; nothing here inspects their contents.
     */
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f, (byte) 0xe9};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    private static final byte[] IDR = {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21};
    private static final byte[] P_SLICE = {0, 0, 0, 1, 0x41, (byte) 0x9a, 0x02, 0x10};

    /**
     * Filled from callbacks that may run off the test thread, so each list is synchronized; tests
     * read them only after onDecodeThread or waitForDecoded.
     */
    private final List<byte[]> decoded = Collections.synchronizedList(new ArrayList<>());
    private final List<Exception> errors = Collections.synchronizedList(new ArrayList<>());
    private final List<int[]> sizes = Collections.synchronizedList(new ArrayList<>());
    private MirrorDecoder decoder;

    @Before
    public void setUp() {
        // decoded::add receives what the fixture's codec consumes. The decoder's two callbacks
        // return Unit.INSTANCE because they implement Kotlin function types.
        CastFixtures.addAvcDecoder(1920, 1080, decoded::add);
        decoder = new MirrorDecoder(error -> {
            errors.add(error);
            return Unit.INSTANCE;
        }, (width, height) -> {
            sizes.add(new int[]{width, height});
            return Unit.INSTANCE;
        });
    }

    @After
    public void tearDown() throws InterruptedException {
        // Stop first, then join for up to 2 s, so the decode thread is gone before the shadow
        // registries are cleared and the next test starts with only the codec its own setUp adds.
        decoder.stop();
        decoder.thread.join(2000);
        ShadowMediaCodecList.reset();
        ShadowMediaCodec.clearCodecs();
    }

    /**
     * The parts must fit in 64 bytes together, or put throws BufferOverflowException; concat(SPS,
     * PPS, IDR) is 9 + 8 + 8 = 25 bytes. flip moves the position back to 0 so that get copies
     * exactly the bytes written.
     */
    private static byte[] concat(byte[]... parts) {
        ByteBuffer buffer = ByteBuffer.allocate(64);
        for (byte[] part : parts) {
            buffer.put(part);
        }
        byte[] bytes = new byte[buffer.position()];
        buffer.flip();
        buffer.get(bytes);
        return bytes;
    }

    /** Runs on the decode thread after everything posted before it. */
    private void onDecodeThread(Runnable runnable) throws InterruptedException {
        // If the runnable throws, countDown is skipped and the await times out after 5 s, so
        // assertTrue fails instead of the test hanging.
        CountDownLatch done = new CountDownLatch(1);
        decoder.handler.post(() -> {
            runnable.run();
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** As SurfaceUpdater hands PlaybackActivity's surface to the decoder. */
    private void attach(Surface surface) throws InterruptedException {
        // The empty round afterwards returns only once the command has run on the decode thread.
        decoder.handler.post(new SetPictureCommand(decoder, surface, 0));
        onDecodeThread(() -> { });
    }

    /**
     * Polls every 10 ms for up to 5 s and returns quietly on timeout; the caller's assertEquals on
     * decoded.size() reports any shortfall.
     */
    private void waitForDecoded(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (decoded.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    @Test(timeout = 20000)
    public void videoReachesTheDecoderFromTheFirstKeyframe() throws InterruptedException {
        attach(new Surface(new SurfaceTexture(1)));
        byte[] keyframe = concat(SPS, PPS, IDR);
        // Three packets come before the first one that holds SPS, PPS and IDR together, and the
        // assertions expect none of them to reach the codec, only keyframe and the P_SLICE after
        // it.
        decoder.submitPacket(true, P_SLICE, 1000, 1);
        decoder.submitPacket(true, concat(SPS, PPS), 2000, 1);
        decoder.submitPacket(true, P_SLICE, 3000, 1);
        decoder.submitPacket(true, keyframe, 4000, 1);
        decoder.submitPacket(true, P_SLICE, 5000, 1);
        waitForDecoded(2);
        // An extra drain after the wait, so the size is checked only once the decode thread has no
        // earlier posted work left.
        onDecodeThread(() -> { });

        assertEquals(2, decoded.size());
        assertArrayEquals(keyframe, decoded.get(0));
        assertArrayEquals(P_SLICE, decoded.get(1));
        assertEquals(1, decoder.skippedUntilKey);
        assertTrue(errors.isEmpty());
        // The parameter sets are the decoder's codec-specific data.
        assertEquals(ByteBuffer.wrap(SPS), decoder.videoCodec.getInputFormat().getByteBuffer("csd-0"));
        assertEquals(ByteBuffer.wrap(PPS), decoder.videoCodec.getInputFormat().getByteBuffer("csd-1"));
        // Many more packets than the 32 in flight: each one releases its slot, so none blocks.
        for (int i = 0; i < 100; i++) {
            decoder.submitPacket(true, P_SLICE, 6000 + i, 1);
        }
        onDecodeThread(() -> { });
        // Read after a drain, a value of zero shows that each of the 100 packets was counted off
        // again.
        assertEquals(0, decoder.pendingTasks);
    }

    @Test(timeout = 20000)
    public void surfaceAttachReplaysFromTheLastKeyframe() throws InterruptedException {
        byte[] oldKeyframe = concat(SPS, PPS, IDR);
        byte[] keyframe = concat(IDR, new byte[]{0x11});
        // With no surface attached nothing reaches the codec. The checks expect the queue to keep
        // only the newest keyframe and the P_SLICE after it, two entries, with oldKeyframe and its
        // P_SLICE dropped.
        decoder.submitPacket(true, oldKeyframe, 1000, 1);
        decoder.submitPacket(true, P_SLICE, 2000, 1);
        decoder.submitPacket(true, keyframe, 3000, 1);
        decoder.submitPacket(true, P_SLICE, 4000, 1);
        onDecodeThread(() -> { });
        assertTrue(decoded.isEmpty());
        assertEquals(2, decoder.videoQueue.size());

        // Attaching replays the queue in order and leaves it empty.
        attach(new Surface(new SurfaceTexture(1)));
        waitForDecoded(2);

        assertEquals(2, decoded.size());
        assertArrayEquals(keyframe, decoded.get(0));
        assertArrayEquals(P_SLICE, decoded.get(1));
        assertTrue(decoder.videoQueue.isEmpty());
        assertTrue(errors.isEmpty());
    }

    @Test(timeout = 20000)
    public void sizeChangeCallsBackOnceAndRejectsBadSizes() throws InterruptedException {
        // This constructor takes the size directly; the drain makes the size callback and the
        // videoW and videoH writes visible before the checks.
        decoder.handler.post(new SetPictureCommand(1920, 1080, 0, decoder));
        onDecodeThread(() -> { });
        assertEquals(1, sizes.size());
        assertArrayEquals(new int[]{1920, 1080}, sizes.get(0));
        assertEquals(1920, decoder.videoW);
        assertEquals(1080, decoder.videoH);

        // A size out of 1..1920 fails the decoder once and reports the error.
        decoder.handler.post(new SetPictureCommand(0, 1080, 0, decoder));
        onDecodeThread(() -> { });
        assertEquals(1, sizes.size());
        assertEquals(1, errors.size());
        assertTrue(decoder.failed.get());
    }

    @Test(timeout = 20000)
    public void missingDecoderIsReportedAsAnError() throws InterruptedException {
        // Clearing the codec list removes the decoder that setUp added, so the first keyframe
        // finds none and errors gets exactly one exception.
        ShadowMediaCodecList.reset();
        attach(new Surface(new SurfaceTexture(1)));
        decoder.submitPacket(true, concat(SPS, PPS, IDR), 1000, 1);
        onDecodeThread(() -> { });
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getMessage().startsWith("Unsupported mirror format"));
    }

    @Test(timeout = 20000)
    public void volumeAndPauseReachTheAudioTrack() throws InterruptedException {
        // Set through onDecodeThread, so the write happens on the decode thread ahead of the audio
        // packet.
        onDecodeThread(() -> decoder.audioReady = true);
        // 4096 zero bytes of audio make the decoder create its AudioTrack, expected at 44100 Hz.
        decoder.submitPacket(false, new byte[4096], 1000, 1);
        onDecodeThread(() -> { });
        AudioTrack track = decoder.audioTrack;
        assertNotNull(track);
        assertEquals(44100, track.getSampleRate());

        decoder.handler.post(new VolumeCommand(decoder, 0.25F));
        onDecodeThread(() -> { });
        assertEquals(0.25F, ReflectionHelpers.<Float>getField(track, "mLeftVolume"), 0.0001F);
        // A gain above 1 is clamped.
        decoder.handler.post(new VolumeCommand(decoder, 3F));
        onDecodeThread(() -> { });
        assertEquals(1F, decoder.volume, 0.0001F);

        // As the checks below show, a DecoderTask built with true pauses the decoder, clears
        // audioTrack and leaves the old track in STATE_UNINITIALIZED.
        decoder.handler.post(new DecoderTask(decoder, true, 0));
        onDecodeThread(() -> { });
        assertTrue(decoder.paused);
        assertNull(decoder.audioTrack);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        // Audio that arrives while paused is not played.
        decoder.submitPacket(false, new byte[4096], 2000, 1);
        onDecodeThread(() -> { });
        assertNull(decoder.audioTrack);
        assertTrue(errors.isEmpty());
    }

    @Test(timeout = 20000)
    public void stopEndsTheThread() throws InterruptedException {
        // join with a timeout returns even if the thread is still alive, so isAlive is asserted
        // separately.
        decoder.stop();
        decoder.thread.join(5000);
        assertFalse(decoder.thread.isAlive());
        assertTrue(decoder.stopped.get());
        // Packets after stop are ignored.
        decoder.submitPacket(true, P_SLICE, 1000, 1);
        // Once the thread has ended nothing can drain it, so a zero right after submitPacket shows
        // the packet was never counted.
        assertEquals(0, decoder.pendingTasks);
    }
}
