package app.discovery;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertEquals;

/** The naming rules a received file is saved under. */
public class ReceiveStorageTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void namesAreMadeSafeAndFree() throws Exception {
        // No separator or control character survives, dots and blanks at the ends go, and an
        // empty rest becomes "file".
        assertEquals("a_b_c", ReceiveStorage.sanitizeName("a/b\\c"));
        assertEquals("x_y.txt", ReceiveStorage.sanitizeName(" .x\ny.txt. "));
        assertEquals("file", ReceiveStorage.sanitizeName(" ... "));
        assertEquals(100, ReceiveStorage.sanitizeName("n".repeat(300)).length());
        // A taken name gets _1, _2... before its extension.
        File dir = folder.getRoot();
        new File(dir, "photo.jpg").createNewFile();
        new File(dir, "photo_1.jpg").createNewFile();
        assertEquals("photo_2.jpg", ReceiveStorage.uniqueName("photo.jpg", new FileExistsPredicate(dir)));
        assertEquals("notes", ReceiveStorage.uniqueName("notes", new FileExistsPredicate(dir)));
    }
}
