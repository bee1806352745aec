/*
 * Reports a name as taken when a file or directory of that name exists inside the given directory
 * on disk.
 */
package app.discovery;

import java.io.File;

public final class FileExistsPredicate implements kotlin.jvm.functions.Function1 {
    public final File file;

    public FileExistsPredicate(File file) {
        super();
        this.file = file;
    }

    @Override
    public final Object invoke(Object obj) {
        String name = (String) obj;
        File child = new File(this.file, name);
        return child.exists();
    }
}
