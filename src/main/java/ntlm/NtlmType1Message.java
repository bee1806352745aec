package ntlm;

import java.util.EnumSet;

/**
 * Every instance sends these defaults; the flags field is fixed at this value and cannot differ
 * per message.
 */
public final class NtlmType1Message extends NtlmMessage {
    public static final long defaultFlags = t2.b.a_2.c(EnumSet.of(NtlmFlag.NTLMSSP_NEGOTIATE_56, NtlmFlag.NTLMSSP_NEGOTIATE_128, NtlmFlag.NTLMSSP_NEGOTIATE_TARGET_INFO, NtlmFlag.NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY, NtlmFlag.NTLMSSP_NEGOTIATE_SIGN, NtlmFlag.NTLMSSP_NEGOTIATE_ALWAYS_SIGN, NtlmFlag.NTLMSSP_NEGOTIATE_KEY_EXCH, NtlmFlag.NTLMSSP_NEGOTIATE_NTLM, NtlmFlag.NTLMSSP_REQUEST_TARGET, NtlmFlag.NTLMSSP_NEGOTIATE_UNICODE));

    public final long flags = defaultFlags;

}
