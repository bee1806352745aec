package app.session;

/** Something that happened in a cast session. */
public class SessionEvent {
}
