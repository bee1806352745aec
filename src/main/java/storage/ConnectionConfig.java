package storage;

/** Where a remote file lives and how to log in, as the sender's storage payload gives it. */
public final class ConnectionConfig {
    public final String protocol;
    public final String host;
    public final int port;
    public final String username;
    public final String password;
    public final String root;
    public final String share;
    public final String domain;
    /** WebDAV over https. */
    public final boolean secure;
    /** FTPS with TLS from the first byte instead of AUTH TLS. */
    public final boolean implicitTls;
    /** SFTP host-key pin, "SHA256:base64"; empty accepts any key. */
    public final String hostKeySha256;

    public ConnectionConfig(String protocol, String host, int port, String username, String password, String root, String share, String domain, boolean secure, boolean implicitTls, String hostKeySha256) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.root = root;
        this.share = share;
        this.domain = domain;
        this.secure = secure;
        this.implicitTls = implicitTls;
        this.hostKeySha256 = hostKeySha256;
    }
}
