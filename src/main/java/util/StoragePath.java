package util;

/** Paths on remote storage: the sender's path checked, then joined to the configured root. */
public final class StoragePath {
    private StoragePath() {}

    /** Refuses an empty path, a NUL or backslash, and "." or ".." segments that could leave the root. */
    public static void check(String path) {
        if (path.isEmpty() || path.indexOf('\u0000') >= 0 || path.indexOf('\\') >= 0) {
            throw new IllegalArgumentException("Invalid storage path");
        }
        for (String segment : path.split("/")) {
            if (segment.equals(".") || segment.equals("..")) {
                throw new IllegalArgumentException("Invalid storage path");
            }
        }
    }

    /** "/media" + "a/b.mp4" (or "/a/b.mp4") gives "/media/a/b.mp4"; an empty root gives "/a/b.mp4". */
    public static String resolve(String root, String path) {
        check(path);
        String base = root == null ? "" : root;
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        String relative = path;
        while (relative.startsWith("/")) relative = relative.substring(1);
        return base + "/" + relative;
    }
}
