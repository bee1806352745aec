package app.session;

/** The link a cast session runs over. */
public interface Transport {
}
