package ntlm;

/**
 * Common base for the NTLM message types; it declares no members itself.
 */
public class NtlmMessage implements s2.a_2<u2.b.b_2> {
}
