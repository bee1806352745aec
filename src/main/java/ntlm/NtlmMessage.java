/*
 * Empty common base for the NTLM message classes on top of NtlmPacket.
 */
package ntlm;

import com.hierynomus.ntlm.messages.NtlmPacket;

public class NtlmMessage extends NtlmPacket {
}
