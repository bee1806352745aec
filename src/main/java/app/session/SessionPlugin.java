package app.session;

/** A part of a cast session that hears its events and can make its transport. */
public interface SessionPlugin {
    void reset();

    void onEvent(SessionEvent event);

    Transport createTransport(int transport, int init);
}
