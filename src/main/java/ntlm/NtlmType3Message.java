package ntlm;

public final class NtlmType3Message extends NtlmMessage {
    public static final byte[] EMPTY = new byte[0];
    public byte[] extraBytes;
    public final byte[] lmResponse;
    public final byte[] ntResponse;
    public final byte[] domain;
    public final byte[] user;
    public final byte[] workstation;
    public final byte[] sessionKey;
    public final long flags;
    public final boolean includeVersion;

    public NtlmType3Message(byte[] lmResponse, byte[] ntResponse, String domain, String user, String workstation, byte[] sessionKey, long flags, boolean includeVersion) {
        this.lmResponse = lmResponse;
        this.ntResponse = ntResponse;
        this.domain = domain != null ? q2.a_2.e(domain) : EMPTY;
        this.user = user != null ? q2.a_2.e(user) : EMPTY;
        this.workstation = workstation != null ? q2.a_2.e(workstation) : EMPTY;
        this.sessionKey = sessionKey;
        this.flags = flags;
        this.includeVersion = includeVersion;
    }

    public void write(u2.b.b_2 buf) {
        buf.h("NTLMSSP\u0000", t2.a_2.a);
        buf.j(3L);
        // Header size, grows by 8 bytes when a version block is appended
        int o = includeVersion ? 80 : 64;
        boolean withVersion = t2.b.a_2.a(flags, NtlmFlag.NTLMSSP_NEGOTIATE_VERSION);
        if (withVersion) {
            o += 8;
        }
        o = writeSecurityBuffer(buf, lmResponse, o);
        o = writeSecurityBuffer(buf, ntResponse, o);
        o = writeSecurityBuffer(buf, user, o);
        o = writeSecurityBuffer(buf, domain, o);
        o = writeSecurityBuffer(buf, workstation, o);
        if (t2.b.a_2.a(flags, NtlmFlag.NTLMSSP_NEGOTIATE_KEY_EXCH)) {
            writeSecurityBuffer(buf, sessionKey, o);
        } else {
            writeSecurityBuffer(buf, EMPTY, o);
        }
        buf.j(flags);
        if (t2.b.a_2.a(flags, NtlmFlag.NTLMSSP_NEGOTIATE_VERSION)) {
            // Version
            u2.b<u2.b.b_2> versionBuffer = new u2.b.b_2();
            versionBuffer.e((byte) 0x06); // major
            versionBuffer.e((byte) 0x01); // minor
            versionBuffer.i(7600); // build
            versionBuffer.g(new byte[]{0, 0, 0}, 3);
            versionBuffer.e((byte) 15); // revision
            byte[] versionBytes = versionBuffer.b();
            buf.g(versionBytes, versionBytes.length);
        }
    }

    public static int writeSecurityBuffer(u2.b.b_2 buf, byte[] value, int offset) {
        if (value == null) {
            value = EMPTY;
        }
        buf.i(value.length);
        buf.i(value.length);
        buf.j(offset);
        return offset + value.length;
    }
}
