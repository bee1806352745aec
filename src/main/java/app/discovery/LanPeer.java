/*
 * Immutable value for a peer seen on the local network: id, display name, host and port.
 * `withPort` copies a peer with a different port. Equality and hashing use all four fields, so the
 * same id at another address is a different value. `toString` lists every field.
 */
package app.discovery;

import kotlin.jvm.internal.Intrinsics;
import util.HashCombiner;

public final class LanPeer {
    public final String id;
    public final String name;
    public final String host;
    public final int port;

    /**
     * The port comes first in the parameter list. id and name are checked for null, but host is
     * not checked and may be null.
     */
    public LanPeer(int port, String id, String name, String host) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(name, "name");
        this.id = id;
        this.name = name;
        this.host = host;
        this.port = port;
    }

    /**
     * Unlike the constructor, this copy requires a non-null host, so calling it on a peer without
     * a host throws.
     */
    public static LanPeer withPort(LanPeer peer, int port) {
        String id = peer.id;
        Intrinsics.checkNotNullParameter(id, "id");
        String name = peer.name;
        Intrinsics.checkNotNullParameter(name, "name");
        String host = peer.host;
        Intrinsics.checkNotNullParameter(host, "host");
        return new LanPeer(port, id, name, host);
    }

    @Override
    public final boolean equals(Object obj) {
        // Equality is field by field. A peer found again at a new port is not equal to the old
        // entry, although ActionClickListener2 still matches it by id.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LanPeer)) {
            return false;
        }
        LanPeer lanPeer = (LanPeer) obj;
        String otherId = lanPeer.id;
        if (!Intrinsics.areEqual(this.id, otherId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.name, lanPeer.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.host, lanPeer.host)) {
            return false;
        }
        return this.port == lanPeer.port;
    }

    @Override
    public final int hashCode() {
        // Mixes id, name and host through HashCombiner and adds the port last, using the same
        // fields as equals so equal peers hash alike.
        return HashCombiner.combine(this.host, HashCombiner.combine(this.name, this.id.hashCode() * 31, 31), 31) + this.port;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("LanPeer(id=");
        sb.append(this.id);
        sb.append(", name=");
        sb.append(this.name);
        sb.append(", host=");
        sb.append(this.host);
        sb.append(", port=");
        sb.append(this.port);
        sb.append(")");
        return sb.toString();
    }
}
