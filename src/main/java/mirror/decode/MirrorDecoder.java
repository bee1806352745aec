/*
 * Receives mirrored audio and video packets from any thread and processes them on one decode
 * HandlerThread. submitPacket throttles or drops packets and posts them. feedVideo parses Annex B
 * NAL units and feeds a lazily created video MediaCodec, while the AAC and PCM paths feed an audio
 * MediaCodec and an AudioTrack. A poll every 5 ms runs StatsTask, which drains both codecs and
 * writes due PCM. toRenderTimeNs maps sender timestamps onto System.nanoTime, and codecs get
 * microseconds since pcmStartNs so their outputs map back. Through runTask, the first exception
 * marks the decoder failed, wakes blocked submitters and calls onError once.
 */
package mirror.decode;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import kotlin.Pair;
import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class MirrorDecoder {

    public static final AacSupportProbe aacSupport = new AacSupportProbe();
    /**
     * Offset added to the sender time, converted to ns, to get a nanoTime instant; null until
     * toRenderTimeNs sees its first positive timestamp, and shared by audio and video.
     */
    public Long audioTimeBaseNs;
    /**
     * Unwritten bytes across pcmQueue; raised by queuePcm and lowered by writes, late drops and
     * overflow trims.
     */
    public int queuedPcmBytes;
    /**
     * Frames handed to the current AudioTrack; compared with its playback head to estimate how
     * much audio is still buffered.
     */
    public long pcmWrittenFrames;
    /**
     * Play instant of the first PCM written to the current track; null until then, and writePcm
     * starts playback once nanoTime reaches it.
     */
    public Long audioWriteStartNs;
    public int audioCodecDrops;
    /**
     * Bytes held in aacQueue, kept in step with its adds and removals.
     */
    public int pendingAudioBytes;
    public long lastAudioNs;
    public long lastVideoNs;
    public long maxAudioGapMs;
    public long maxVideoGapMs;
    public long maxAudioDispatchMs;
    public int pcmOverflows;
    public int pcmLate;
    public int videoPackets;
    public int skippedUntilKey;
    public int lateDrops;
    public long lastFrameNs;
    public long maxRenderGapMs;
    public int pendingVideoBytes;
    public int videoInputs;
    public int videoOutputs;
    public boolean loggedFirstPacket;
    public boolean loggedFirstKeyframe;
    /**
     * pendingTasks and queuedPictures are changed under lock; their sum is the video back-pressure
     * gauge in submitPacket.
     */
    public int pendingTasks;
    public int queuedPictures;
    public Surface surface;
    public MediaCodec videoCodec;
    public volatile int renderedFrames;
    public MediaCodec audioCodec;
    public AudioTrack audioTrack;
    /**
     * Last audio codec value handled (1, 4 or 8), 0 before the first; a change triggers
     * releaseAudio.
     */
    public int audioConfig;
    public boolean paused;
    public boolean audioReady;
    public boolean nonSilentPlayed;
    public final Function1<Exception, Unit> onError;
    public final Function2<Integer, Integer, Unit> onVideoFormatChanged;
    public final FpsCounter frameScheduler;
    /** The same counter as frameScheduler, under the name ResourceReleaseTask reads. */
    public final FpsCounter fpsCounter;
    public final HandlerThread thread;
    /**
     * All codec work is posted to this handler and runs on the looper of the decode thread.
     */
    public final Handler handler;
    /**
     * stopped and failed both end processing: runTask, submitPacket and the poll check them.
     */
    public final AtomicBoolean stopped;
    public final AtomicBoolean failed;
    /**
     * Admitted audio packets and their bytes, raised by submitPacket, which holds audio intake to
     * 96 packets and 2 MiB.
     */
    public final AtomicInteger ingressCount;
    public final AtomicInteger ingressBytes;
    public final AtomicInteger ingressDrops;
    /**
     * Monitor that blocked video submitters wait on; notified when queuedPictures changes, on stop
     * and on failure.
     */
    public final Object lock;
    /**
     * Size given to the video MediaFormat; starts at 1280x720.
     */
    public int videoW;
    public int videoH;
    public final H264Config h264;
    /**
     * True until a keyframe is queued to a fresh codec; non-key pictures are skipped meanwhile.
     */
    public boolean decoderNeedsKey;
    /**
     * Applied to each new AudioTrack.
     */
    public float volume;
    /**
     * Epoch for codec timestamps: codecs receive microseconds since this instant.
     */
    public final long pcmStartNs;
    public final ArrayDeque<PcmChunk> pcmQueue;
    public final ArrayDeque<AacPacket> aacQueue;
    public String resetReason;
    /**
     * First stats log is due 5 s after construction.
     */
    public long nextStatsNs;
    /**
     * Pictures waiting for a free video input buffer.
     */
    public final ArrayDeque<Picture> pictureQueue;
    /**
     * Packets kept while no surface is attached; feedVideo only starts filling it at a keyframe.
     */
    public final ArrayDeque<WaitingVideo> videoQueue;

    public MirrorDecoder(Function1<? super Exception, Unit> onError, Function2<? super Integer, ? super Integer, Unit> onVideoFormatChanged) {
        this.onError = (Function1<Exception, Unit>) onError;
        this.onVideoFormatChanged = (Function2<Integer, Integer, Unit>) onVideoFormatChanged;
        frameScheduler = new FpsCounter(0);
        fpsCounter = frameScheduler;
        HandlerThread decodeThread = new HandlerThread("AirPlayDecode");
        decodeThread.start();
        thread = decodeThread;
        handler = new Handler(thread.getLooper());
        stopped = new AtomicBoolean(false);
        failed = new AtomicBoolean(false);
        ingressCount = new AtomicInteger(0);
        ingressBytes = new AtomicInteger(0);
        ingressDrops = new AtomicInteger(0);
        lock = new Object();
        videoW = 1280;
        videoH = 720;
        h264 = new H264Config();
        decoderNeedsKey = true;
        volume = 1.0F;
        pcmStartNs = System.nanoTime();
        pcmQueue = new ArrayDeque<>();
        aacQueue = new ArrayDeque<>();
        resetReason = "startup";
        nextStatsNs = pcmStartNs + 5000000000L;
        pictureQueue = new ArrayDeque<>();
        videoQueue = new ArrayDeque<>();
        // Polls the codecs and the audio output every 5 ms until stopped or failed.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                MirrorDecoder decoder = MirrorDecoder.this;
                // Stops re-posting once stopped or failed; stop also removes the pending post.
                if (!decoder.stopped.get() && !decoder.failed.get()) {
                    decoder.runTask(new StatsTask(decoder));
                    decoder.handler.postDelayed(this, 5L);
                }
            }
        });
    }

    /**
     * Handles one video packet. It validates the packet and splits it into NAL units, then tracks
     * parameter sets in h264 and resets the codec when they change. The picture is then queued,
     * skipped or decoded depending on the surface, pause and keyframe state. Throws
     * IllegalArgumentException for a codec value other than 1 or 2, for a packet without NAL
     * units, or for a malformed header.
     */
    public static final void feedVideo(MirrorDecoder decoder, byte[] data, long timestamp, int codec) {
        try {
            H264Config config = decoder.h264;
            if (!(codec == 1 || codec == 2)) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
            // Offsets and lengths of the Annex B start codes.
            ArrayList<Pair<Integer, Integer>> startCodes = new ArrayList<>();
            int offset = 0;
            while (true) {
                // Scanning stops 3 bytes before the end, so a start code needs at least one
                // following byte; e.g. 00 00 00 01 67 at offset 0 records (0, 4) and resumes at
                // offset 4.
                int next = offset + 3;
                if (next >= data.length) {
                    break;
                }
                if (data[offset] == 0 && data[offset + 1] == 0) {
                    byte third = data[offset + 2];
                    int codeLength;
                    if (third == 1) {
                        codeLength = 3;
                    } else if (third == 0 && data[next] == 1) {
                        codeLength = 4;
                    } else {
                        codeLength = 0;
                    }
                    if (codeLength > 0) {
                        startCodes.add(new Pair<>(offset, codeLength));
                        offset += codeLength;
                        continue;
                    }
                }
                // Not a start code here: advance one byte.
                offset++;
            }
            // NAL unit payloads between the start codes.
            ArrayList<IntRange> units = new ArrayList<>();
            int index = 0;
            for (Pair<Integer, Integer> startCode : startCodes) {
                int nextIndex = index + 1;
                int end;
                // Each unit runs from just after its start code to the next start code or the end;
                // e.g. codes (0,4) and (10,3) in 20 bytes give 4..9 and 13..19, and empty units
                // are dropped.
                if (nextIndex < startCodes.size()) {
                    end = startCodes.get(nextIndex).getFirst();
                } else {
                    end = data.length;
                }
                int start = startCode.getFirst();
                int codeLength = startCode.getSecond();
                IntRange range = null;
                if (end > codeLength + start) {
                    range = RangesKt.until(codeLength + start, end);
                }
                if (range != null) {
                    units.add(range);
                }
                index = nextIndex;
            }
            // A packet with no start code, or with only empty units, is rejected.
            if (units.isEmpty()) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
            for (IntRange unit : units) {
                int first = unit.getFirst();
                // The top bit of each unit's first header byte must be clear.
                if ((data[first] & 0x80) != 0) {
                    throw new IllegalArgumentException("Failed requirement.".toString());
                }
                // HEVC headers are two bytes: the low three bits of the second must be nonzero,
                // and a one-byte unit fails.
                if (codec == 2) {
                    boolean validHeader;
                    if (first < unit.getLast()) {
                        first++;
                        validHeader = (data[first] & 7) != 0;
                    } else {
                        validHeader = false;
                    }
                    if (!validHeader) {
                        throw new IllegalArgumentException("Failed requirement.".toString());
                    }
                }
            }
            // Switching codec values discards all stored parameter sets, so none from the old
            // codec survive into the new configuration.
            boolean changed = config.codec != codec;
            if (changed) {
                config.codec = codec;
                config.vps = null;
                config.sps = null;
                config.pps = null;
            }
            boolean keyframe = false;
            boolean hasPicture = false;
            for (IntRange unit : units) {
                byte header = data[unit.getFirst()];
                int type;
                if (codec == 2) {
                    // HEVC type is bits 1 to 6 of the first byte and H.264 type its low 5 bits;
                    // e.g. 0x40 gives HEVC type 32 and 0x67 gives H.264 type 7.
                    type = header >>> 1 & 0x3f;
                } else {
                    type = header & 0x1f;
                }
                // A parameter-set unit replaces the stored copy only when its bytes differ, so
                // identical repeated sets do not mark a change.
                if (codec == 2 && type == 32) {
                    byte[] unitData = H264Config.slice(data, unit);
                    if (!Arrays.equals(unitData, config.vps)) {
                        config.vps = unitData;
                        changed = true;
                    }
                } else if (type == (codec == 2 ? 33 : 7)) {
                    byte[] unitData = H264Config.slice(data, unit);
                    if (!Arrays.equals(unitData, config.sps)) {
                        config.sps = unitData;
                        changed = true;
                    }
                } else if (type == (codec == 2 ? 34 : 8)) {
                    byte[] unitData = H264Config.slice(data, unit);
                    if (!Arrays.equals(unitData, config.pps)) {
                        config.pps = unitData;
                        changed = true;
                    }
                }
                // HEVC types 16 to 21 and H.264 type 5 mark a keyframe; HEVC types 0 to 31 and
                // H.264 types 1 to 5 mark a picture, and other units only update configuration.
                if (codec == 2) {
                    if (16 <= type && type < 22) {
                        keyframe = true;
                    }
                    if (!(type >= 0 && type < 32)) {
                        continue;
                    }
                } else {
                    if (type == 5) {
                        keyframe = true;
                    }
                    if (!(1 <= type && type < 6)) {
                        continue;
                    }
                }
                hasPicture = true;
            }
            // A change releases the codec and the waiting packets; decoderNeedsKey then holds
            // decoding until a keyframe, and the codec is rebuilt with the new sets.
            if (changed) {
                decoder.resetVideo("codec-configuration");
                decoder.clearVideoQueue();
            }
            if (!decoder.loggedFirstPacket) {
                decoder.loggedFirstPacket = true;
                Log.i("MirrorDecode", "First video packet: codec=" + codec + " bytes=" + data.length
                        + " surface=" + (decoder.surface != null));
            }
            if (keyframe && !decoder.loggedFirstKeyframe) {
                decoder.loggedFirstKeyframe = true;
                Log.i("MirrorDecode", "First video keyframe: surface=" + (decoder.surface != null)
                        + " configured=" + config.isConfigured());
            }
            // Pictures are ignored while paused or while h264.isConfigured() is false.
            if (hasPicture && !decoder.paused && config.isConfigured()) {
                if (decoder.surface == null) {
                    // Without a surface, keep pictures from the last keyframe on.
                    if (keyframe) {
                        decoder.clearVideoQueue();
                    }
                    ArrayDeque<WaitingVideo> queue = decoder.videoQueue;
                    // Caps the waiting queue at 32 packets or 4 MiB by discarding it whole; the
                    // check below then admits only a keyframe, so the queue restarts at one.
                    if (queue.size() >= 32 || decoder.pendingVideoBytes + data.length > 4194304) {
                        decoder.clearVideoQueue();
                    }
                    if (keyframe || !queue.isEmpty()) {
                        // Stores the raw sender timestamp, not a render time.
                        queue.add(new WaitingVideo(timestamp, codec, data));
                        decoder.pendingVideoBytes += data.length;
                    }
                } else if (decoder.decoderNeedsKey && !keyframe) {
                    // Counts pictures dropped while waiting for a keyframe after startup or a
                    // reset.
                    decoder.skippedUntilKey++;
                } else {
                    // The codec is created lazily on the first decodable keyframe, sized from
                    // videoW and videoH and given the stored parameter sets.
                    if (decoder.videoCodec == null) {
                        MediaFormat format = MediaFormat.createVideoFormat(config.codec == 2 ? "video/hevc" : "video/avc",
                                decoder.videoW, decoder.videoH);
                        if (!config.isConfigured()) {
                            throw new IllegalStateException("Check failed.".toString());
                        }
                        Iterable<byte[]> parameterSets;
                        // HEVC gets one csd-0 buffer holding VPS, SPS and PPS back to back; H.264
                        // gets SPS in csd-0 and PPS in csd-1.
                        if (config.codec == 2) {
                            byte[] vps = config.vps;
                            Intrinsics.checkNotNull(vps);
                            byte[] sps = config.sps;
                            Intrinsics.checkNotNull(sps);
                            byte[] vpsSps = Arrays.copyOf(vps, vps.length + sps.length);
                            System.arraycopy(sps, 0, vpsSps, vps.length, sps.length);
                            byte[] pps = config.pps;
                            Intrinsics.checkNotNull(pps);
                            byte[] allSets = Arrays.copyOf(vpsSps, vpsSps.length + pps.length);
                            System.arraycopy(pps, 0, allSets, vpsSps.length, pps.length);
                            parameterSets = CollectionsKt.<byte[]>listOf(allSets);
                        } else {
                            byte[][] sets = new byte[2][];
                            byte[] sps = config.sps;
                            Intrinsics.checkNotNull(sps);
                            sets[0] = sps;
                            byte[] pps = config.pps;
                            Intrinsics.checkNotNull(pps);
                            sets[1] = pps;
                            parameterSets = CollectionsKt.<byte[]>listOf(sets);
                        }
                        int setIndex = 0;
                        for (byte[] set : parameterSets) {
                            format.setByteBuffer("csd-" + setIndex, ByteBuffer.wrap(set));
                            setIndex++;
                        }
                        // Matches the 2 MiB cap in submitPacket, since drainVideo throws for a
                        // packet larger than its input buffer.
                        format.setInteger("max-input-size", 2097152);
                        String decoderName = new MediaCodecList(0).findDecoderForFormat(format);
                        // No decoder for this mime type and size throws, naming the format.
                        if (decoderName == null) {
                            throw new IllegalArgumentException("Unsupported mirror format: "
                                    + (config.codec != 2 ? "video/avc" : "video/hevc") + ' ' + decoder.videoW + 'x'
                                    + decoder.videoH);
                        }
                        MediaCodec mediaCodec = MediaCodec.createByCodecName(decoderName);
                        decoder.videoCodec = mediaCodec;
                        Log.i("MirrorDecode", "Starting video decoder " + mediaCodec.getName() + " for " + decoder.videoW + ""
                                + decoder.videoH);
                        // Decoded frames go straight to the surface; drainVideo only releases them
                        // with a render time.
                        mediaCodec.configure(format, decoder.surface, null, 0);
                        // From API 23, a listener on the decode handler counts rendered frames;
                        // below that, drainVideo counts them itself.
                        if (Build.VERSION.SDK_INT >= 23) {
                            mediaCodec.setOnFrameRenderedListener(new FrameRenderedListener(decoder), decoder.handler);
                        }
                        mediaCodec.start();
                    }
                    // Queued with microseconds since pcmStartNs; drainVideo converts the output
                    // back to a nanoTime render instant.
                    decoder.pictureQueue.add(new Picture((decoder.toRenderTimeNs(timestamp) - decoder.pcmStartNs) / 1000, data));
                    // Reached only with a keyframe or on a stream already decoding, because the
                    // skip branch above catches the rest.
                    decoder.decoderNeedsKey = false;
                    decoder.drainVideo();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Moves queued AAC packets into free input buffers without waiting, then pulls every ready
     * output. A format change rebuilds the AudioTrack for the reported rate and channels, and each
     * non-empty output is copied and handed to queuePcm. Returns when no more output is ready, and
     * does nothing without a codec.
     */
    public final void drainAudio() {
        int outputIndex;
        int inputIndex;
        MediaCodec mediaCodec = this.audioCodec;
        if (mediaCodec == null) {
            return;
        }
        while (!this.aacQueue.isEmpty() && (inputIndex = mediaCodec.dequeueInputBuffer(0L)) >= 0) {
            AacPacket removeFirst = this.aacQueue.removeFirst();
            this.pendingAudioBytes -= removeFirst.bytes.length;
            ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inputIndex);
            Intrinsics.checkNotNull(inputBuffer);
            byte[] bytes = removeFirst.bytes;
            // A packet larger than the input buffer throws rather than being cut short.
            if (!(bytes.length <= inputBuffer.capacity())) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
            inputBuffer.clear();
            inputBuffer.put(bytes);
            mediaCodec.queueInputBuffer(inputIndex, 0, bytes.length, removeFirst.timeNs, 0);
        }
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        while (true) {
            outputIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0L);
            // Output format change: the codec now reports its real sample rate and channel count.
            if (outputIndex == -2) {
                MediaFormat outputFormat = mediaCodec.getOutputFormat();
                configureAudio(outputFormat.getInteger("sample-rate"), outputFormat.getInteger("channel-count"));
            } else if (outputIndex >= 0) {
                if (bufferInfo.size > 0) {
                    ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(outputIndex);
                    Intrinsics.checkNotNull(outputBuffer);
                    outputBuffer.position(bufferInfo.offset);
                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                    // Copied because the codec buffer is handed back right after and may be
                    // reused.
                    ByteBuffer allocateDirect = ByteBuffer.allocateDirect(bufferInfo.size);
                    allocateDirect.put(outputBuffer);
                    allocateDirect.flip();
                    // presentationTimeUs is the microseconds-since-pcmStartNs value set at queue
                    // time, so this gives the nanoTime instant for playback.
                    queuePcm(this.pcmStartNs + (bufferInfo.presentationTimeUs * 1000), allocateDirect);
                }
                mediaCodec.releaseOutputBuffer(outputIndex, false);
            } else {
                return;
            }
        }
    }

    /**
     * Feeds queued pictures into free input buffers without waiting, publishes the new queue size
     * to blocked submitters, then releases every ready output for rendering at its time. Outputs
     * more than 200 ms late are held, and a held one is dropped if a later output follows. The
     * last held one is rendered after the loop. While paused, outputs are released unrendered.
     */
    public final void drainVideo() {
        FpsCounter fpsCounter = this.frameScheduler;
        MediaCodec mediaCodec = this.videoCodec;
        if (mediaCodec == null) {
            return;
        }
        while (true) {
            if (this.pictureQueue.isEmpty()) {
                break;
            }
            int dequeueInputBuffer = mediaCodec.dequeueInputBuffer(0L);
            if (dequeueInputBuffer < 0) {
                break;
            }
            Picture removeFirst = this.pictureQueue.removeFirst();
            ByteBuffer inputBuffer = mediaCodec.getInputBuffer(dequeueInputBuffer);
            Intrinsics.checkNotNull(inputBuffer);
            if (!(removeFirst.data.length <= inputBuffer.capacity())) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
            inputBuffer.clear();
            inputBuffer.put(removeFirst.data);
            mediaCodec.queueInputBuffer(dequeueInputBuffer, 0, removeFirst.data.length, removeFirst.timeUs, 0);
            int i = this.videoInputs;
            this.videoInputs = i + 1;
            // Logs only the first three inputs.
            if (i < 3) {
                Log.i("MirrorDecode", "Video input: bytes=" + removeFirst.data.length + "" + removeFirst.timeUs);
            }
        }
        // Submitters may be waiting on pendingTasks plus queuedPictures.
        updateQueuedPictures();
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // A late output buffer is held back; it is dropped when a newer one arrives, else rendered at the end.
        int lateIndex = -1;
        try {
            while (true) {
                int dequeueOutputBuffer = mediaCodec.dequeueOutputBuffer(bufferInfo, 0L);
                if (dequeueOutputBuffer == -2) {
                    MediaFormat outputFormat = mediaCodec.getOutputFormat();
                    int width;
                    if (outputFormat.containsKey("crop-right") && outputFormat.containsKey("crop-left")) {
                        // Crop bounds are inclusive, so crop-left 0 and crop-right 1919 give width
                        // 1920.
                        width = outputFormat.getInteger("crop-right") - outputFormat.getInteger("crop-left") + 1;
                    } else {
                        width = outputFormat.getInteger("width");
                    }
                    int height;
                    if (outputFormat.containsKey("crop-bottom") && outputFormat.containsKey("crop-top")) {
                        height = outputFormat.getInteger("crop-bottom") - outputFormat.getInteger("crop-top") + 1;
                    } else {
                        height = outputFormat.getInteger("height");
                    }
                    fpsCounter.onVideoFormat(width, this.h264.codec == 2 ? "video/hevc" : "video/avc", height);
                    // The listener gets the cropped size.
                    this.onVideoFormatChanged.invoke(width, height);
                    continue;
                }
                // No output is ready now.
                if (dequeueOutputBuffer < 0) {
                    break;
                }
                // A newer output exists, so the held late frame is released without rendering and
                // counted.
                if (lateIndex >= 0) {
                    mediaCodec.releaseOutputBuffer(lateIndex, false);
                    this.lateDrops++;
                    lateIndex = -1;
                }
                long renderNs = bufferInfo.presentationTimeUs * 1000 + this.pcmStartNs;
                int outputs = this.videoOutputs;
                this.videoOutputs = outputs + 1;
                if (outputs < 3) {
                    Log.i("MirrorDecode", "Video output: ptsUs=" + bufferInfo.presentationTimeUs + " lateMs="
                            + (System.nanoTime() - renderNs) / 1000000 + " paused=" + this.paused);
                }
                if (this.paused) {
                    mediaCodec.releaseOutputBuffer(dequeueOutputBuffer, false);
                } else {
                    // More than 200 ms past its render time: held back instead of shown.
                    if (renderNs < System.nanoTime() - 200000000L) {
                        lateIndex = dequeueOutputBuffer;
                        continue;
                    }
                    // Render times more than 250 ms ahead are pulled in to now plus 250 ms, so a
                    // distant timestamp cannot keep a frame off the surface.
                    long latest = System.nanoTime() + 250000000L;
                    if (renderNs > latest) {
                        renderNs = latest;
                    }
                    mediaCodec.releaseOutputBuffer(dequeueOutputBuffer, renderNs);
                    if (Build.VERSION.SDK_INT < 23) {
                        FpsCounter.countFrame(fpsCounter);
                    }
                }
            }
        } finally {
            // Runs even if the loop throws, so a held buffer goes back to the codec; it is
            // rendered unless paused.
            if (lateIndex >= 0) {
                mediaCodec.releaseOutputBuffer(lateIndex, !this.paused);
                if (!this.paused && Build.VERSION.SDK_INT < 23) {
                    FpsCounter.countFrame(fpsCounter);
                }
            }
        }
    }

    /**
     * Writes queued PCM to the AudioTrack as far as timing allows, and starts playback once the
     * first written chunk's time has come. Chunks whose next byte is more than 200 ms in the past
     * are dropped. Writing stops when the next chunk lies more than 20 ms beyond the estimated end
     * of the audio already in the track. It also stops when the track takes nothing or a chunk is
     * only partly written.
     */
    public final void writePcm() {
        AudioTrack audioTrack = this.audioTrack;
        if (audioTrack == null) {
            return;
        }
        long nanoTime = System.nanoTime();
        Long startNs = this.audioWriteStartNs;
        // Playback begins only once now reaches audioWriteStartNs and the track is not already
        // playing.
        if (startNs != null && nanoTime >= startNs && audioTrack.getPlayState() != 3) {
            audioTrack.play();
        }
        if (!this.pcmQueue.isEmpty()) {
            int sampleRate = audioTrack.getSampleRate();
            // Bytes per frame of 16-bit PCM.
            int channelCount = audioTrack.getChannelCount() * 2;
            // The head position is read as an unsigned 32-bit count.
            long playbackHeadPosition = audioTrack.getPlaybackHeadPosition() & 4294967295L;
            while (!this.pcmQueue.isEmpty()) {
                PcmChunk first = this.pcmQueue.getFirst();
                int position = first.buffer.position();
                // Time of the chunk's next unwritten byte: e.g. at 44100 Hz stereo, position 17640
                // is 4410 frames, 100 ms after the chunk's start.
                long timeNs = ((position / channelCount) * 1000000000L) / sampleRate + first.timeUs;
                // Stale chunk: dropped whole with its remaining bytes and counted in pcmLate.
                if (timeNs < nanoTime - 200000000L) {
                    this.queuedPcmBytes -= this.pcmQueue.removeFirst().buffer.remaining();
                    this.pcmLate++;
                } else {
                    // Frames written but not yet played, modulo 2^32.
                    long totalFrames = (this.pcmWrittenFrames - playbackHeadPosition) & 4294967295L;
                    Long writeStartNs = this.audioWriteStartNs;
                    // Buffered frames end totalFrames / rate after now, or after audioWriteStartNs
                    // if that is later; e.g. 8820 frames at 44100 Hz is 200 ms, so with playback
                    // started a chunk waits until its time is within 220 ms of now.
                    if (writeStartNs != null && timeNs > totalFrames * 1000000000L / sampleRate + Math.max(nanoTime, writeStartNs) + 20000000L) {
                        return;
                    }
                    ByteBuffer data = first.buffer;
                    // Writes as much of the rest as the track takes and advances the buffer's
                    // position by that amount; a negative result throws.
                    int write = audioTrack.write(data, data.remaining(), 1);
                    if (!(write >= 0)) {
                        throw new IllegalStateException("Check failed.".toString());
                    }
                    // The track took nothing now; the next poll tries again.
                    if (write == 0) {
                        return;
                    }
                    // The first successful write on this track fixes when playback starts, so the
                    // track begins at the first chunk's time rather than at once.
                    if (writeStartNs == null) {
                        this.audioWriteStartNs = timeNs;
                    }
                    this.pcmWrittenFrames += write / channelCount;
                    this.queuedPcmBytes -= write;
                    // Until non-silent audio has played, scans the bytes just written by absolute
                    // index and logs once on the first nonzero byte.
                    if (!this.nonSilentPlayed) {
                        boolean nonSilent = false;
                        for (int i = position; i < position + write; i++) {
                            if (data.get(i) != 0) {
                                nonSilent = true;
                                break;
                            }
                        }
                        if (nonSilent) {
                            this.nonSilentPlayed = true;
                            Log.i("MirrorDecode", "Playing non-silent audio: bytes=" + write + " gain=" + this.volume + " lateMs=" + ((nanoTime - first.timeUs) / 1000000));
                        }
                    }
                    // A partly written chunk stays at the head with its advanced position.
                    if (data.hasRemaining()) {
                        return;
                    }
                    this.pcmQueue.removeFirst();
                }
            }
        }
    }

    /**
     * Appends a PCM chunk with its nanoTime play instant and writes what is due at once. It then
     * trims the oldest chunks while the queue holds over 750 ms of audio, keeping at least one.
     * Throws if no AudioTrack exists, so configureAudio must have run first.
     */
    public final void queuePcm(long timeNs, ByteBuffer data) {
        AudioTrack audioTrack = this.audioTrack;
        if (audioTrack == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        this.pcmQueue.add(new PcmChunk(timeNs, data));
        this.queuedPcmBytes = data.remaining() + this.queuedPcmBytes;
        writePcm();
        int sampleRate = audioTrack.getSampleRate();
        // At most 750 ms of queued 16-bit PCM.
        int max = audioTrack.getChannelCount() * sampleRate * 2 * 750 / 1000;
        while (this.queuedPcmBytes > max && this.pcmQueue.size() > 1) {
            this.queuedPcmBytes -= this.pcmQueue.removeFirst().buffer.remaining();
            this.pcmOverflows++;
        }
    }

    /**
     * Empties the no-surface waiting queue and resets its byte count with it.
     */
    public final void clearVideoQueue() {
        this.videoQueue.clear();
        this.pendingVideoBytes = 0;
    }

    /**
     * Keeps the current track when rate and channel count already match. Otherwise it replaces the
     * track with a new one and resets pcmQueue and the write-timing state, since queued PCM and
     * frame counts belong to the old track. Accepts only 1 or 2 channels. Throws if the minimum
     * buffer size is not positive or the new track fails to initialise.
     */
    public final void configureAudio(int sampleRate, int channels) {
        if (!(1 <= channels && channels < 3)) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        AudioTrack current = this.audioTrack;
        if (current != null && current.getSampleRate() == sampleRate) {
            AudioTrack currentTrack = this.audioTrack;
            if (currentTrack != null && currentTrack.getChannelCount() == channels) {
                return;
            }
        }
        AudioTrack previous = this.audioTrack;
        if (previous != null) {
            previous.release();
        }
        this.queuedPcmBytes = 0;
        this.pcmQueue.clear();
        this.audioWriteStartNs = null;
        this.pcmWrittenFrames = 0L;
        int channelMask;
        if (channels == 1) {
            channelMask = 4;
        } else {
            channelMask = 12;
        }
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, 2);
        if (!(minBufferSize > 0)) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        Log.i("MirrorDecode", "Starting audio output: rate=" + sampleRate + " channels=" + channels);
        // Buffer is the platform minimum, but at least 4096 bytes.
        AudioTrack track = new AudioTrack(3, sampleRate, channelMask, 2, minBufferSize < 4096 ? 4096 : minBufferSize, 1);
        // A track that did not initialise is released before the exception.
        if (track.getState() != 1) {
            track.release();
            throw new IllegalStateException("Check failed.".toString());
        }
        track.setVolume(this.volume);
        this.audioTrack = track;
    }

    /**
     * Runs a task on the calling thread unless stopped or failed. The first Exception sets failed,
     * wakes submitters blocked in submitPacket and is passed to onError. An exception that loses
     * the race to set failed is dropped, and every later task is skipped.
     */
    public final void runTask(Function0<Unit> task) {
        if (!this.stopped.get() && !this.failed.get()) {
            try {
                task.invoke();
            } catch (Exception e) {
                if (this.failed.compareAndSet(false, true)) {
                    synchronized (this.lock) {
                        this.lock.notifyAll();
                    }
                    this.onError.invoke(e);
                }
            }
        }
    }

    /**
     * Entry point for packets from any thread; packets over 2 MiB are dropped. Video blocks the
     * caller while pendingTasks plus queuedPictures is 32 or more, then counts a pending task and
     * posts it. Audio is admitted while at most 96 packets and 2 MiB are outstanding, and is
     * otherwise counted in ingressDrops. A failed post undoes the counters.
     */
    public final void submitPacket(boolean video, byte[] data, long timestamp, int codec) {
        try {
            if (!this.stopped.get() && !this.failed.get()) {
                if (data.length > 2097152) {
                    return;
                }
                long nanoTime = System.nanoTime();
                if (video) {
                    // Video is throttled by waiting; audio is dropped when its queue is full.
                    synchronized (this.lock) {
                        // The loop rechecks stop and failure because stop and runTask notify the
                        // lock to release a blocked caller.
                        while (this.pendingTasks + this.queuedPictures >= 32 && !this.stopped.get() && !this.failed.get()) {
                            this.lock.wait();
                        }
                        if (this.stopped.get() || this.failed.get()) {
                            return;
                        }
                        this.pendingTasks++;
                    }
                    // post returns false once the looper is quitting; the pending slot is then
                    // given back and waiters woken.
                    if (!this.handler.post(new PacketRunnable(this, nanoTime, data, timestamp, codec))) {
                        synchronized (this.lock) {
                            this.pendingTasks--;
                            this.lock.notifyAll();
                        }
                    }
                    return;
                }
                int count = this.ingressCount.incrementAndGet();
                int bytes = this.ingressBytes.addAndGet(data.length);
                // The counters are raised before the check, so concurrent callers see each other's
                // claims; an over-limit packet rolls back only its own claim.
                if (count <= 96 && bytes <= 2097152) {
                    if (!this.handler.post(new PacketRunnable(this, data, nanoTime, timestamp, codec))) {
                        this.ingressCount.decrementAndGet();
                        this.ingressBytes.addAndGet(-data.length);
                    }
                    return;
                }
                this.ingressCount.decrementAndGet();
                this.ingressBytes.addAndGet(-data.length);
                this.ingressDrops.incrementAndGet();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Only the first call acts. It wakes blocked submitters, removes every queued message,
     * including the 5 ms poll and pending packets, and posts a DecoderRunnable as the last task.
     */
    public final void stop() {
        if (!this.stopped.compareAndSet(false, true)) {
            return;
        }
        synchronized (this.lock) {
            this.lock.notifyAll();
        }
        this.handler.removeCallbacksAndMessages(null);
        this.handler.post(new DecoderRunnable(this, 1));
    }

    /** Attaches or detaches the video surface; call on the decode thread. */
    public final void updateSurface(Surface surface) {
        // Runs SurfaceAttachAction at once through runTask, so an exception there marks the
        // decoder failed.
        runTask(new SurfaceAttachAction(surface, this));
    }

    /**
     * Stops and releases the AAC codec, ignoring errors from either call. It then releases the
     * track and clears every queue, counter and timing field tied to them, so the next packet
     * starts from scratch.
     */
    public final void releaseAudio() {
        MediaCodec mediaCodec = this.audioCodec;
        if (mediaCodec != null) {
            try {
                mediaCodec.stop();
            } catch (Throwable ignored) {
            }
            try {
                mediaCodec.release();
            } catch (Throwable ignored) {
            }
        }
        this.audioCodec = null;
        this.aacQueue.clear();
        this.pendingAudioBytes = 0;
        this.nonSilentPlayed = false;
        AudioTrack track = this.audioTrack;
        if (track != null) {
            track.release();
        }
        this.audioTrack = null;
        this.pcmQueue.clear();
        this.queuedPcmBytes = 0;
        this.audioWriteStartNs = null;
        this.pcmWrittenFrames = 0L;
    }

    /**
     * Resets frame stats, stops and releases the video codec while ignoring errors, and empties
     * pictureQueue, publishing the new count so blocked submitters can go on.
     */
    public final void releaseVideo() {
        this.frameScheduler.reset();
        MediaCodec mediaCodec = this.videoCodec;
        if (mediaCodec != null) {
            try {
                mediaCodec.stop();
            } catch (Throwable ignored) {
            }
            try {
                mediaCodec.release();
            } catch (Throwable ignored) {
            }
        }
        this.videoCodec = null;
        this.lastFrameNs = 0L;
        this.pictureQueue.clear();
        updateQueuedPictures();
    }

    /**
     * After a reset, decoding resumes only at a keyframe; the reason is kept for the stats log.
     */
    public final void resetVideo(String reason) {
        Log.i("MirrorDecode", "Video reset: reason=" + reason + " inputs=" + this.videoInputs + " outputs=" + this.videoOutputs + " pending=" + this.pictureQueue.size());
        releaseVideo();
        this.resetReason = reason;
        this.decoderNeedsKey = true;
    }

    /**
     * Maps a sender timestamp in microseconds to a System.nanoTime instant. Non-positive
     * timestamps play 120 ms from now. The first positive one anchors audioTimeBaseNs so that it
     * also plays 120 ms from now, and later ones keep their spacing: e.g. anchored at 1,000,000
     * us, a timestamp of 1,500,000 us plays 500 ms after the first.
     */
    public final long toRenderTimeNs(long presentationTimeUs) {
        long nanoTime = System.nanoTime();
        if (presentationTimeUs <= 0L) {
            return nanoTime + 120000000L;
        }
        if (this.audioTimeBaseNs == null) {
            this.audioTimeBaseNs = (nanoTime + 120000000L) - (1000 * presentationTimeUs);
        }
        long j = presentationTimeUs * 1000;
        Long base = this.audioTimeBaseNs;
        Intrinsics.checkNotNull(base);
        // Re-anchor when the sender's clock drifts more than 2 s.
        if (Math.abs((base.longValue() + j) - nanoTime) > 2000000000L) {
            // Re-anchoring makes this timestamp play 120 ms from now again.
            this.audioTimeBaseNs = (nanoTime + 120000000L) - j;
        }
        Long currentBase = this.audioTimeBaseNs;
        Intrinsics.checkNotNull(currentBase);
        return currentBase + j;
    }

    /**
     * Skips the lock when the size is unchanged; otherwise publishes the new size and wakes
     * submitters waiting on the video limit.
     */
    public final void updateQueuedPictures() {
        if (this.queuedPictures == this.pictureQueue.size()) {
            return;
        }
        synchronized (this.lock) {
            this.queuedPictures = this.pictureQueue.size();
            this.lock.notifyAll();
        }
    }

    /**
     * Rethrows any throwable unchecked, so checked exceptions from MediaCodec creation leave
     * feedVideo and submitPacket without a throws clause.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * A PCM buffer with the nanoTime instant of its first byte; timeUs holds the nanoTime value
     * queuePcm passes, and writePcm consumes the buffer in place by advancing its position.
     */
    public static final class PcmChunk {
        public final ByteBuffer buffer;
        public final long timeUs;

        public PcmChunk(long timeUs, ByteBuffer buffer) {
            this.buffer = buffer;
            this.timeUs = timeUs;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof PcmChunk)) {
                return false;
            }
            PcmChunk pcmChunk = (PcmChunk) other;
            if (!Intrinsics.areEqual(this.buffer, pcmChunk.buffer)) {
                return false;
            }
            return this.timeUs == pcmChunk.timeUs;
        }

        @Override
        public final int hashCode() {
            int result = this.buffer.hashCode() * 31;
            long time = this.timeUs;
            return result + (int) (time ^ time >>> 32);
        }

        @Override
        public final String toString() {
            return "Sound(data=" + this.buffer + ", time=" + this.timeUs + ")";
        }
    }

    /**
     * An AAC access unit with its codec timestamp; timeNs holds the microseconds-since-pcmStartNs
     * value that drainAudio passes to queueInputBuffer.
     */
    public static final class AacPacket {
        public final byte[] bytes;
        public final long timeNs;

        public AacPacket(long presentationTimeUs, byte[] bytes) {
            this.bytes = bytes;
            this.timeNs = presentationTimeUs;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof AacPacket)) {
                return false;
            }
            AacPacket aacPacket = (AacPacket) obj;
            if (!Intrinsics.areEqual(this.bytes, aacPacket.bytes)) {
                return false;
            }
            return this.timeNs == aacPacket.timeNs;
        }

        @Override
        public final int hashCode() {
            int result = Arrays.hashCode(this.bytes) * 31;
            long time = this.timeNs;
            return result + (int) (time ^ time >>> 32);
        }

        @Override
        public final String toString() {
            return "AacPacket(bytes=" + Arrays.toString(this.bytes) + "" + this.timeNs + ")";
        }
    }

    /**
     * A video packet waiting for an input buffer, with its time in microseconds since pcmStartNs.
     */
    public static final class Picture {
        public final byte[] data;
        public final long timeUs;

        public Picture(long timeUs, byte[] data) {
            this.data = data;
            this.timeUs = timeUs;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Picture)) {
                return false;
            }
            Picture picture = (Picture) obj;
            if (!Intrinsics.areEqual(this.data, picture.data)) {
                return false;
            }
            return this.timeUs == picture.timeUs;
        }

        @Override
        public final int hashCode() {
            int result = Arrays.hashCode(this.data) * 31;
            long time = this.timeUs;
            return result + (int) (time ^ time >>> 32);
        }

        @Override
        public final String toString() {
            return "Picture(data=" + Arrays.toString(this.data) + ", time=" + this.timeUs + ")";
        }
    }

    /**
     * A packet kept while no surface exists, with its raw sender timestamp and codec value.
     */
    public static final class WaitingVideo {
        public final byte[] data;
        public final long timestamp;
        public final int codec;

        public WaitingVideo(long timestamp, int codec, byte[] data) {
            this.data = data;
            this.timestamp = timestamp;
            this.codec = codec;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof WaitingVideo)) {
                return false;
            }
            WaitingVideo waitingVideo = (WaitingVideo) obj;
            if (!Intrinsics.areEqual(this.data, waitingVideo.data)) {
                return false;
            }
            if (this.timestamp != waitingVideo.timestamp) {
                return false;
            }
            return this.codec == waitingVideo.codec;
        }

        @Override
        public final int hashCode() {
            int result = Arrays.hashCode(this.data) * 31;
            long time = this.timestamp;
            return (result + (int) (time ^ time >>> 32)) * 31 + this.codec;
        }

        @Override
        public final String toString() {
            return "WaitingPicture(data=" + Arrays.toString(this.data) + ", timestamp=" + this.timestamp + ", codec=" + this.codec + ")";
        }
    }

    public static final class AacSupportProbe {
        /**
         * Reports whether any decoder matches AAC at 44100 Hz stereo with profile 2; any exception
         * during the query yields false.
         */
        public boolean isAacSupported() {
            Object result;
            try {
                MediaFormat createAudioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
                createAudioFormat.setInteger("aac-profile", 2);
                createAudioFormat.setByteBuffer("", ByteBuffer.wrap(new byte[]{}));
                result = new MediaCodecList(0).findDecoderForFormat(createAudioFormat) != null;
            } catch (Throwable th) {
                result = new Result.Failure(th);
            }
            Boolean fallback = Boolean.FALSE;
            // A Result.Failure from the catch becomes false.
            return (Boolean) (result instanceof Result.Failure ? fallback : result);
        }
    }
}
