package mirror.decode;

/**
 * Runs one submitted packet on the decode thread. The video form releases its slot in
 * pendingTasks afterwards; the audio form leaves the ingress counts first. Either way
 * submitPacket's waiters are never left blocked.
 */
public final class PacketRunnable implements Runnable {
    public final MirrorDecoder decoder;
    public final boolean video;
    public final long receivedNs;
    public final byte[] data;
    public final long timestamp;
    public final int codec;

    /** Video form. */
    public PacketRunnable(MirrorDecoder decoder, long receivedNs, byte[] data, long timestamp, int codec) {
        this.decoder = decoder;
        this.video = true;
        this.receivedNs = receivedNs;
        this.data = data;
        this.timestamp = timestamp;
        this.codec = codec;
    }

    /** Audio form. */
    public PacketRunnable(MirrorDecoder decoder, byte[] data, long receivedNs, long timestamp, int codec) {
        this.decoder = decoder;
        this.video = false;
        this.receivedNs = receivedNs;
        this.data = data;
        this.timestamp = timestamp;
        this.codec = codec;
    }

    @Override
    public final void run() {
        MirrorDecoder decoder = this.decoder;
        if (video) {
            try {
                decoder.runTask(new VideoPacketTask(decoder, receivedNs, data, timestamp, codec));
            } finally {
                synchronized (decoder.lock) {
                    decoder.pendingTasks--;
                    decoder.lock.notifyAll();
                }
            }
        } else {
            decoder.ingressCount.decrementAndGet();
            decoder.ingressBytes.addAndGet(-data.length);
            decoder.runTask(new AudioPacketTask(decoder, receivedNs, data, timestamp, codec));
        }
    }
}
