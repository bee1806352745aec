/*
 * Holds the negotiate flags of an NTLM type 1 message as a single bit mask.
 */
package ntlm;

import java.util.EnumSet;

import com.hierynomus.ntlm.messages.NtlmNegotiateFlag;
import com.hierynomus.protocol.commons.EnumWithValue;

public final class NtlmType1Message extends NtlmMessage {
    public static final long defaultFlags = EnumWithValue.EnumUtils.toLong(EnumSet.of(NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_56, NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_128, NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_TARGET_INFO, NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY, NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_SIGN, NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_ALWAYS_SIGN, NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_KEY_EXCH, NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_NTLM, NtlmNegotiateFlag.NTLMSSP_REQUEST_TARGET, NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_UNICODE));

    /**
     * Each instance takes the shared mask that EnumUtils.toLong builds by combining the listed
     * NtlmNegotiateFlag values into one long.
     */
    public final long flags = defaultFlags;

}
