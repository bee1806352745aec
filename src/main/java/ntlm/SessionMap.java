package ntlm;

import java.util.HashMap;

public final class SessionMap {
    public static final x5.a_2 log = x5.b.d(SessionMap.class);
    /**
     * Raw, unsynchronized map; callers must agree on key and value types.
     */
    public HashMap entries = new HashMap<>();
}
