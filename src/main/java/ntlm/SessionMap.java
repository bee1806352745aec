/*
 * Holds a class-wide logger and a mutable, raw HashMap of entries.
 */
package ntlm;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SessionMap {
    public static final Logger log = LoggerFactory.getLogger(SessionMap.class);
    public HashMap entries = new HashMap<>();
}
