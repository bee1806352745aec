package ntlm;

import com.hierynomus.ntlm.functions.NtlmFunctions;
import com.hierynomus.ntlm.messages.NtlmNegotiateFlag;
import com.hierynomus.protocol.commons.Charsets;
import com.hierynomus.protocol.commons.EnumWithValue.EnumUtils;
import com.hierynomus.protocol.commons.buffer.Buffer;
import com.hierynomus.protocol.commons.buffer.Endian;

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
        this.domain = domain != null ? NtlmFunctions.unicode(domain) : EMPTY;
        this.user = user != null ? NtlmFunctions.unicode(user) : EMPTY;
        this.workstation = workstation != null ? NtlmFunctions.unicode(workstation) : EMPTY;
        this.sessionKey = sessionKey;
        this.flags = flags;
        this.includeVersion = includeVersion;
    }

    public void write(Buffer.PlainBuffer buf) {
        // The ASCII bytes, written as UTF-8: Buffer.putString takes only UTF-8 and UTF-16
        buf.putString("NTLMSSP\u0000", Charsets.UTF_8);
        buf.putUInt32(3L);
        // Header size, grows by 8 bytes when a version block is appended
        int o = includeVersion ? 80 : 64;
        boolean withVersion = EnumUtils.isSet(flags, NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_VERSION);
        if (withVersion) {
            o += 8;
        }
        o = writeSecurityBuffer(buf, lmResponse, o);
        o = writeSecurityBuffer(buf, ntResponse, o);
        o = writeSecurityBuffer(buf, domain, o);
        o = writeSecurityBuffer(buf, user, o);
        o = writeSecurityBuffer(buf, workstation, o);
        if (EnumUtils.isSet(flags, NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_KEY_EXCH)) {
            writeSecurityBuffer(buf, sessionKey, o);
        } else {
            writeSecurityBuffer(buf, EMPTY, o);
        }
        buf.putUInt32(flags);
        if (EnumUtils.isSet(flags, NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_VERSION)) {
            // Version
            Buffer<Buffer.PlainBuffer> versionBuffer = new Buffer.PlainBuffer(Endian.LE);
            versionBuffer.putByte((byte) 0x06); // major
            versionBuffer.putByte((byte) 0x01); // minor
            versionBuffer.putUInt16(7600); // build
            versionBuffer.putRawBytes(new byte[]{0, 0, 0}, 0, 3);
            versionBuffer.putByte((byte) 15); // revision
            byte[] versionBytes = versionBuffer.getCompactData();
            buf.putRawBytes(versionBytes, 0, versionBytes.length);
        }
        if (includeVersion) {
            // MIC, left zero: the 16 bytes that the header size above counts
            buf.putRawBytes(new byte[16]);
        }
        // Payload, in the order of the offsets written above
        byte[] key = EnumUtils.isSet(flags, NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_KEY_EXCH) ? sessionKey : EMPTY;
        for (byte[] value : new byte[][]{lmResponse, ntResponse, domain, user, workstation, key}) {
            buf.putRawBytes(value != null ? value : EMPTY);
        }
    }

    public static int writeSecurityBuffer(Buffer.PlainBuffer buf, byte[] value, int offset) {
        if (value == null) {
            value = EMPTY;
        }
        buf.putUInt16(value.length);
        buf.putUInt16(value.length);
        buf.putUInt32(offset);
        return offset + value.length;
    }
}
