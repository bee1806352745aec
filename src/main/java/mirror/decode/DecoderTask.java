/*
 * Runnable that carries one decoder request chosen by kind: kind 0 hands a PauseAction built from
 * enabled to the owner's runTask, and any other kind writes enabled into the owner's audioReady
 * flag. Owner, flag and kind are fixed at construction and read once per run.
 */
package mirror.decode;

/**
 * 解码器任务。
 *
 * kind 区分代码路径：
 * 0 = {@code runTask(new PauseAction(owner, enabled))}；
 * 其他 = 写回 audioReady。
 */
public final class DecoderTask implements Runnable {

    public final int kind;
    public final MirrorDecoder owner;
    public final boolean enabled;

    public DecoderTask(MirrorDecoder owner, boolean enabled, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                owner.runTask(new PauseAction(owner, enabled));

                return;
            }

            default: {
                // 已停止或已失败时不再处理。
                if (owner.stopped.get() || owner.failed.get()) return;

                try {
                    owner.audioReady = enabled;
                } catch (Exception e) {
                    // compareAndSet lets only the first failure wake the threads waiting on
                    // owner.lock and call onError; any later failure is dropped here.
                    if (owner.failed.compareAndSet(false, true)) {
                        synchronized (owner.lock) {
                            owner.lock.notifyAll();
                        }

                        owner.onError.invoke(e);
                    }
                }

                return;
            }
        }
    }
}
