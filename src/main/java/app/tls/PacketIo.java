package app.tls;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Framing of the cast protocol (version 3) between SocketConnectTask and the sender. All numbers
 * are big-endian, as DataInputStream and DataOutputStream write them.
 * <ul>
 * <li>Video options: int count (0..64), then per option six ints: resolution, width, height, fps,
 * codec, bitrate (checked by CastVideoOption).</li>
 * <li>Audio mode: one int (0 none, 1 AAC-LC).</li>
 * <li>Packet: int type, long timestamp (microseconds), int length (0..16 MiB), then length bytes.
 * Types: 1 and 2 video, 3 audio, 4 audio end, 5 size (width then height as ints).</li>
 * </ul>
 */
public final class PacketIo {
    public static final int MAX_OPTIONS = 64;
    public static final int MAX_PACKET_BYTES = 16 * 1024 * 1024;

    private PacketIo() {
    }

    public static ArrayList<CastVideoOption> readVideoOptions(DataInputStream input) throws IOException {
        int count = input.readInt();
        if (count < 0 || count > MAX_OPTIONS) {
            throw new IOException("Bad video option count: " + count);
        }
        ArrayList<CastVideoOption> options = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            options.add(new CastVideoOption(input.readInt(), input.readInt(), input.readInt(), input.readInt(), input.readInt(), input.readInt()));
        }
        return options;
    }

    public static int readAudioMode(DataInputStream input) throws IOException {
        return input.readInt();
    }

    public static void writeAudioMode(DataOutputStream output, int mode) throws IOException {
        output.writeInt(mode);
    }

    public static Packet readPacket(DataInputStream input) throws IOException {
        int type = input.readInt();
        long timestamp = input.readLong();
        int length = input.readInt();
        if (length < 0 || length > MAX_PACKET_BYTES) {
            throw new IOException("Bad packet length: " + length);
        }
        byte[] data = new byte[length];
        input.readFully(data);
        return new Packet(type, data, timestamp);
    }

    public static final class Packet {
        public final int type;
        public final byte[] data;
        public final long timestamp;

        public Packet(int type, byte[] data, long timestamp) {
            this.type = type;
            this.data = data;
            this.timestamp = timestamp;
        }
    }
}
