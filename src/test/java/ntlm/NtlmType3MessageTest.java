/*
 * Writes an NTLM authenticate message into a little-endian buffer, using short, distinct bytes for
 * the two responses, domain, user, workstation and session key. It then reads each field's
 * security buffer from the header and checks that the buffer's offset and length select exactly
 * those bytes. The length check adds the 88-byte fixed part to 3 + 4 + 6 + 6 + 4 + 2 = 25 payload
 * bytes, 113 in all.
 */
package ntlm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.hierynomus.ntlm.messages.NtlmNegotiateFlag;
import com.hierynomus.protocol.commons.buffer.Buffer;
import com.hierynomus.protocol.commons.buffer.Endian;
import org.junit.Test;

/** The authenticate message carries each field's bytes where its security buffer points. */
public class NtlmType3MessageTest {
    @Test public void eachSecurityBufferPointsAtItsBytes() {
        byte[] lm = {1, 2, 3};
        byte[] nt = {4, 5, 6, 7};
        byte[] key = {8, 9};
        long flags = NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_VERSION.getValue() | NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_KEY_EXCH.getValue();
        Buffer.PlainBuffer buf = new Buffer.PlainBuffer(Endian.LE);
        new NtlmType3Message(lm, nt, "DOM", "ann", "WS", key, flags, true).write(buf);
        byte[] message = buf.getCompactData();
        ByteBuffer header = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
        // Names are expected in UTF-16LE, two bytes per character, so "DOM" is 6 bytes.
        byte[][] fields = {lm, nt, "DOM".getBytes(StandardCharsets.UTF_16LE), "ann".getBytes(StandardCharsets.UTF_16LE), "WS".getBytes(StandardCharsets.UTF_16LE), key};
        for (int i = 0; i < fields.length; i++) {
            // Each security buffer is 8 bytes: a 2-byte length, a 2-byte maximum length left
            // unchecked and a 4-byte offset. Field i's buffer starts at 12 + 8i, so the domain's
            // (i = 2) length is at 28 and its offset at 32.
            int length = header.getShort(12 + 8 * i);
            int offset = header.getInt(16 + 8 * i);
            assertArrayEquals("field " + i, fields[i], Arrays.copyOfRange(message, offset, offset + length));
        }
        // Header, version and MIC, then the payload.
        assertEquals(88 + 3 + 4 + 6 + 6 + 4 + 2, message.length);
    }
}
