/*
 * Keeps event listeners in a copy-on-write list, so iterating walks a snapshot even while other
 * threads add or remove listeners.
 */
package app.net;

import java.io.Serializable;
import java.util.EventListener;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ListenerList implements Serializable, Iterable<EventListener> {
	public final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();

	@Override public final Iterator<EventListener> iterator () {
		return this.listeners.iterator();
	}
}
