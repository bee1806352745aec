package app.session;

/** A session's link over a plain socket. */
public class SocketTransport implements Transport {
}
