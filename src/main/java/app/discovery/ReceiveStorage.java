/*
 * Stores finished incoming files in shared storage and manages the settings that decide where they
 * go. saveReceivedFile writes the source file under a dot-prefixed partial name through copyFile,
 * then gives it a unique cleaned name from sanitizeName and uniqueName, using one of the three
 * predicate classes to test for taken names. The target is the media album, the public Download
 * folder or a user-chosen document tree. On the MediaStore and document-tree paths,
 * buildReceivePlan records the partial entry in the receivePlans preference set before it is
 * created, and the record is dropped once the entry is renamed or successfully deleted. The chosen
 * tree URI and the album flag live in the file_settings preferences; handlePickerResult writes the
 * tree URI, and addSettingsRows, getDirectoryName and openDirectory read and show them.
 */
package app.discovery;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.selvivia.dst.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import app.settings.BaseActivity;
import app.ui.ExpandingButton;
import app.util.DialogFactory;
import app.airplay.SettingsToggleListener;
import kotlin.collections.ArraysKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

public final class ReceiveStorage {

    public static final ReceiveStorage instance = new ReceiveStorage();
    /** The same object under the names other callers use. */
    public static final ReceiveStorage INSTANCE = instance, Companion = instance;
    public ReceiveStorage() {
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; every setting in this class, including the receive-plan set,
     * lives in this one file_settings store.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("file_settings", 0);
    }

    /**
     * Returns the stored document-tree URI string, or an empty string when none is set, which
     * callers treat as "use the default public folder".
     */
    public static String getDirectory(Context context) {
        String value = getPreferences(context).getString("directory", "");
        return value != null ? value : "";
    }

    /**
     * Adds or removes one JSON receive plan in the receivePlans string set; the whole
     * read-modify-write runs under this object's lock, so concurrent calls on the same instance
     * cannot drop each other's changes.
     */
    public final void updateReceivePlans(Context context, String plan, boolean add) {
        synchronized (this) {
            SharedPreferences preferences = getPreferences(context);
            Set empty = SetsKt.emptySet();
            Set<String> current = preferences.getStringSet("receivePlans", empty);
            if (current == null) {
                current = empty;
            }
            // Copies into a new set because the set returned by getStringSet must not be modified
            // in place.
            Set<String> updated = new LinkedHashSet<String>(current);
            if (add) {
                updated.add(plan);
            } else {
                updated.remove(plan);
            }
            // commit writes synchronously and returns false on failure, which becomes an
            // IllegalStateException so a plan that was not written is not silently ignored.
            if (!preferences.edit().putStringSet("receivePlans", updated).commit()) {
                throw new IllegalStateException("Check failed.".toString());
            }
        }
    }

    /**
     * Copies file into shared storage and returns the URI of the finished entry, throwing on any
     * failure instead of returning null; callback is polled as a cancellation flag, and true at
     * any check aborts with IllegalStateException after removal of the partial entry is attempted.
     */
    public final Uri saveReceivedFile(Context context, File file, String name, String type, kotlin.jvm.functions.Function0<Boolean> callback) throws IOException, JSONException {
        SharedPreferences preferences = getPreferences(context);
        boolean savedToAlbum;

        boolean isMediaType = false;
        // Album mode applies only when the preference is on and the MIME type starts with image/
        // or video/, compared case-sensitively since ignoreCase is false; e.g. audio/mpeg with
        // album on still goes to the download location.
        if (preferences.getBoolean("album", false) && (StringsKt.startsWith(type, "image/", false) || StringsKt.startsWith(type, "video/", false))) {
            isMediaType = true;
        }
        savedToAlbum = isMediaType;
        // An empty root selects the public-folder paths; album mode forces it empty, so a chosen
        // document tree is bypassed for media.
        String storageRoot = savedToAlbum ? "" : getDirectory(context);
        // A random UUID in the temporary name keeps concurrent receives from colliding before the
        // final rename.
        String partialName = ".selvivia-receiving-" + UUID.randomUUID() + ".part";
        String sanitizedName = sanitizeName(name);
        ContentResolver resolver = context.getContentResolver();

        if (storageRoot.length() == 0) {
            // API 29 and later create the entry through MediaStore with relative_path and
            // is_pending instead of writing to a file path.
            if (Build.VERSION.SDK_INT >= 29) {
                Uri collection;
                Uri directory;
                String directoryTypeStr;
                // Images go to Pictures, videos in album mode to Movies and everything else to
                // Download; the collection URI and folder name are chosen together so the row's
                // collection and relative_path match.
                if (savedToAlbum) {
                    if (StringsKt.startsWith(type, "image/", false)) {
                        directoryTypeStr = Environment.DIRECTORY_PICTURES;
                        directory = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else {
                        directoryTypeStr = Environment.DIRECTORY_MOVIES;
                        directory = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    }
                } else {
                    directoryTypeStr = Environment.DIRECTORY_DOWNLOADS;
                    directory = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                }
                collection = directory;
                String saveLocation = directoryTypeStr;
                // The plan is recorded before the insert, so if the process dies mid-copy the
                // pending row is still listed in receivePlans.
                String receivePlan = buildReceivePlan(context, collection, partialName, false);
                ContentValues values = new ContentValues();
                values.put("_display_name", partialName);
                values.put("mime_type", type);
                values.put("relative_path", saveLocation + "/");
                // is_pending 1 keeps the row unpublished until the update below clears it.
                values.put("is_pending", 1);
                Uri pendingUri = resolver.insert(collection, values);
                if (pendingUri == null) {
                    throw new IllegalStateException("Required value was null.".toString());
                }
                try {
                    OutputStream os = resolver.openOutputStream(pendingUri, "w");
                    if (os == null) {
                        throw new IllegalStateException("Required value was null.".toString());
                    }
                    OutputStream stream = os;

                    // The catch, rethrow and finally pattern closes the stream through
                    // closeFinally, which attaches any close failure as suppressed to the original
                    // exception; on success the stream is closed just below, before the rename.
                    try {
                        copyFile(file, callback, stream);
                    } catch (Throwable th) {
                        try {
                            throw th;
                        } finally {
                            CloseableKt.closeFinally(stream, th);
                        }
                    }
                    CloseableKt.closeFinally(stream, null);
                    // Checks cancellation once more after the copy; true skips the rename and
                    // falls into the cleanup in the outer catch.
                    if (!callback.invoke().booleanValue()) {
                        LinkedHashSet<String> displayNames = new LinkedHashSet<String>();
                        // Collects every display name already stored under the same relative_path
                        // in the external Files collection, so the final name avoids clashes
                        // across media types and downloads in that folder.
                        Cursor cursor = resolver.query(MediaStore.Files.getContentUri("external"), new String[]{"_display_name"}, "relative_path = ?", new String[]{saveLocation + "/"}, null);
                        if (cursor == null) {
                            throw new IllegalStateException("Required value was null.".toString());
                        }
                        Cursor cursor2 = cursor;

                        try {
                            Cursor cursor3 = cursor2;
                            while (cursor3.moveToNext()) {
                                String displayName = cursor3.getString(0);
                                displayNames.add(displayName);
                            }
                        } catch (Throwable th3) {
                            try {
                                throw th3;
                            } finally {
                                CloseableKt.closeFinally(cursor2, th3);
                            }
                        }
                        CloseableKt.closeFinally(cursor2, null);

                        // E.g. if report.pdf and report_1.pdf are listed, the entry becomes
                        // report_2.pdf.
                        String finalName = uniqueName(sanitizedName, new MediaNameTakenPredicate(displayNames));
                        ContentValues updateValues = new ContentValues();
                        updateValues.put("_display_name", finalName);
                        updateValues.put("is_pending", 0);
                        // Renames and publishes the row in one update; exactly one row must
                        // change, or the save counts as failed and the row is deleted.
                        boolean success = resolver.update(pendingUri, updateValues, null, null) == 1;
                        if (success) {
                            try {
                                // A failure to drop the plan is ignored because the file is
                                // already saved; the stale plan then stays in preferences.
                                updateReceivePlans(context, receivePlan, false);
                            } catch (Throwable th4) {
                                // ignored
                            }
                            return pendingUri;
                        } else {
                            throw new IllegalStateException("Check failed.".toString());
                        }
                    } else {
                        throw new IllegalStateException("Check failed.".toString());
                    }
                } catch (Exception e2) {
                    Object deleteResult;
                    try {
                        deleteResult = Integer.valueOf(resolver.delete(pendingUri, null, null));
                    } catch (Throwable th5) {
                        deleteResult = Integer.valueOf(0);
                    }
                    if (((Number) deleteResult).intValue() > 0) {
                        updateReceivePlans(context, receivePlan, false);
                    }

                    throw e2;
                }
            } else {
                // Before API 29 the file is written directly into the public Pictures, Movies or
                // Download directory; no receive plan is recorded on this path.
                String dirType;
                File dir;
                if (savedToAlbum) {
                    if (StringsKt.startsWith(type, "image/", false)) {
                        dirType = Environment.DIRECTORY_PICTURES;
                    } else {
                        dirType = Environment.DIRECTORY_MOVIES;
                    }
                } else {
                    dirType = Environment.DIRECTORY_DOWNLOADS;
                }
                dir = Environment.getExternalStoragePublicDirectory(dirType);
                // Proceeds only if the directory already exists or mkdirs succeeds.
                boolean mkdirs = dir.isDirectory();
                if (!mkdirs) {
                    mkdirs = dir.mkdirs();
                } else {
                    mkdirs = true;
                }
                if (!mkdirs) {
                    throw new IllegalStateException("Check failed.".toString());
                }
                File tempFile = new File(dir, partialName);
                File publicFile;
                Uri publicUri;
                try {
                    FileOutputStream fos = new FileOutputStream(tempFile);
                    try {
                        FileOutputStream os2 = fos;
                        copyFile(file, callback, os2);
                    } catch (Throwable th6) {
                        try {
                            throw th6;
                        } finally {
                            CloseableKt.closeFinally(fos, th6);
                        }
                    }
                    CloseableKt.closeFinally(fos, null);
                    // The free name is chosen after the copy by checking the directory on disk, so
                    // files added during the copy are taken into account.
                    publicFile = new File(dir, uniqueName(sanitizedName, new FileExistsPredicate(dir)));
                    if (callback.invoke().booleanValue()) {
                        throw new IllegalStateException("Check failed.".toString());
                    }
                    // The content URI is built before the rename; getUriForFile throws if no
                    // configured provider root covers the path, which also lands in the cleanup
                    // below.
                    publicUri = FileProvider.getUriForFile(context, context.getPackageName() + ".received_files", publicFile);
                    if (!tempFile.renameTo(publicFile)) {
                        throw new IllegalStateException("Check failed.".toString());
                    }
                } catch (Throwable th9) {
                    tempFile.delete();
                    throw sneakyThrow(th9);
                }
                if (savedToAlbum) {
                    try {
                        // Album files are passed to the media scanner so the media index picks
                        // them up; scan errors are ignored because the file is already in place.
                        MediaScannerConnection.scanFile(context, new String[]{publicFile.getAbsolutePath()}, new String[]{type}, null);
                    } catch (Throwable th8) {
                        // ignored
                    }
                }
                tempFile.delete();
                return publicUri;
            }
        } else {
            // Otherwise the root is a document-tree URI from the folder picker, and the file is
            // created through DocumentsContract directly in the tree's root document.
            String treeUri = storageRoot;
            Uri documentParent = Uri.parse(treeUri);
            String rootDocumentId = DocumentsContract.getTreeDocumentId(documentParent);
            Uri childDocumentUri = DocumentsContract.buildDocumentUriUsingTree(documentParent, rootDocumentId);
            // isDocument true marks the plan's location as a document URI rather than a MediaStore
            // collection.
            String receivePlan2 = buildReceivePlan(context, childDocumentUri, partialName, true);
            Uri createdUri = DocumentsContract.createDocument(resolver, childDocumentUri, type, partialName);
            if (createdUri == null) {
                throw new IllegalStateException("Required value was null.".toString());
            }
            try {
                OutputStream os3 = resolver.openOutputStream(createdUri, "w");
                if (os3 != null) {
                    OutputStream stream2 = os3;

                    try {
                        copyFile(file, callback, stream2);
                    } catch (Throwable th10) {
                        try {
                            throw th10;
                        } finally {
                            CloseableKt.closeFinally(stream2, th10);
                        }
                    }
                    CloseableKt.closeFinally(stream2, null);
                    if (!callback.invoke().booleanValue()) {
                        LinkedHashSet<String> documentNames = new LinkedHashSet<String>();
                        String parentDocumentId = DocumentsContract.getDocumentId(childDocumentUri);
                        // Lists the names of the tree root's children, the same folder that holds
                        // the partial document.
                        Uri childDocumentsUri = DocumentsContract.buildChildDocumentsUriUsingTree(childDocumentUri, parentDocumentId);
                        Cursor cursor2 = resolver.query(childDocumentsUri, new String[]{"_display_name"}, null, null, null);
                        if (cursor2 == null) {
                            throw new IllegalStateException("Required value was null.".toString());
                        }
                        Cursor cursor3 = cursor2;
                        try {
                            Cursor cursor4 = cursor3;
                            while (cursor4.moveToNext()) {
                                String displayName2 = cursor4.getString(0);
                                documentNames.add(displayName2);
                            }
                        } catch (Throwable th12) {
                            try {
                                throw th12;
                            } finally {
                                CloseableKt.closeFinally(cursor3, th12);
                            }
                        }
                        CloseableKt.closeFinally(cursor3, null);

                        // Unlike the MediaStore path, cancellation is also checked after choosing
                        // the name, just before the rename.
                        String finalName2 = uniqueName(sanitizedName, new DocumentNameTakenPredicate(documentNames));
                        if (callback.invoke().booleanValue()) {
                            throw new IllegalStateException("Check failed.".toString());
                        }
                        // renameDocument returns the URI of the renamed document, which may differ
                        // from createdUri, and that URI is what the caller receives.
                        Uri renamedUri = DocumentsContract.renameDocument(resolver, createdUri, finalName2);
                        if (renamedUri != null) {
                            Uri resultUri = renamedUri;
                            try {
                                updateReceivePlans(context, receivePlan2, false);
                            } catch (Throwable th14) {
                                // ignored
                            }
                            return resultUri;
                        } else {
                            throw new IllegalStateException("Required value was null.".toString());
                        }
                    } else {
                        throw new IllegalStateException("Check failed.".toString());
                    }
                } else {
                    throw new IllegalStateException("Required value was null.".toString());
                }
            } catch (Exception e6) {
                Object deleteResult2;
                try {
                    deleteResult2 = Boolean.valueOf(DocumentsContract.deleteDocument(resolver, createdUri));
                } catch (Throwable th15) {
                    deleteResult2 = Boolean.FALSE;
                }

                boolean deleteSuccess2 = (Boolean) deleteResult2;
                if (deleteSuccess2) {
                    updateReceivePlans(context, receivePlan2, false);
                }
                throw e6;
            }
        }
    }

    /**
     * Rethrows any Throwable without wrapping it; the unchecked cast lets a checked exception pass
     * through callers that do not declare it, and the return type only lets callers write throw
     * sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Remembers the partial file until it is finished or deleted.
    public final String buildReceivePlan(Context context, Uri location, String name, boolean isDocument) throws JSONException {
        // Encodes location, partial name and the document flag as one JSON string; removal later
        // matches on this exact string, so callers keep the returned value and pass it back to
        // updateReceivePlans.
        String receivePlan = new JSONObject().put("location", location.toString()).put("name", name).put("document", isDocument).toString();
        updateReceivePlans(context, receivePlan, true);
        return receivePlan;
    }

    public static String sanitizeName(String name) {
        // Replaces backslash, slash and control characters with underscores, trims whitespace and
        // then leading and trailing dots, and keeps at most 100 characters; e.g. "../a/b.txt"
        // becomes "_a_b.txt", and "..." turns blank and falls back to "file".
        Pattern compile = Pattern.compile("[\\\\/\\p{Cntrl}]");
        Matcher matcher = compile.matcher(name);
        String replacement = matcher.replaceAll("_");
        String trimmed = StringsKt.take(StringsKt.trim(StringsKt.trim(replacement).toString(), '.'), 100);
        if (StringsKt.isBlank(trimmed)) {
            return "file";
        }
        return trimmed;
    }

    public static String uniqueName(String name, kotlin.jvm.functions.Function1 isExisting) {
        Integer num;
        int length;
        // Only a dot after the first character marks an extension, so ".env" has none while
        // "photo.jpg" splits into "photo" and ".jpg".
        int dotIndex = StringsKt.lastIndexOf(name, '.', StringsKt.getLastIndex(name), false);
        if (dotIndex > 0) {
            num = Integer.valueOf(dotIndex);
        } else {
            num = null;
        }
        if (num != null) {
            length = num.intValue();
        } else {
            length = name.length();
        }
        String base = name.substring(0, length);
        String extension = name.substring(length);
        int nextIndex = 1;
        String candidate = name;
        // Tries the name as given first, then base_1, base_2 and so on before the extension,
        // returning the first candidate the predicate reports as free; e.g. with photo.jpg and
        // photo_1.jpg taken the result is photo_2.jpg, and ".env" becomes ".env_1".
        while (((Boolean) isExisting.invoke(candidate)).booleanValue()) {
            candidate = base + "_" + nextIndex + extension;
            nextIndex++;
        }
        return candidate;
    }

    /**
     * Builds a readable label for the save location: "Download" when no tree is chosen, otherwise
     * the tree root's display name, then a name derived from the document ID, then the localized
     * save_directory string.
     */
    public static String getDirectoryName(Context context) {
        String directoryStr = getDirectory(context);
        String directoryName;
        if (directoryStr.length() == 0) {
            directoryName = "Download";
        } else {
            String displayName;
            Uri uri = Uri.parse(directoryStr);
            Object docId;
            // An unparsable tree URI yields an empty ID instead of an exception; a blank ID ends
            // in the localized fallback when no display name is found.
            try {
                docId = DocumentsContract.getTreeDocumentId(uri);
            } catch (Throwable th) {
                docId = "";
            }
            String documentId = (String) docId;
            Object nameResult;
            try {
                Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(uri, documentId);
                Cursor cursor = context.getContentResolver().query(documentUri, new String[]{"_display_name"}, null, null, null);
                if (cursor == null) {
                    nameResult = null;
                } else {
                    Cursor cursor2 = cursor;
                    try {
                        Cursor cursor3 = cursor2;
                        nameResult = cursor3.moveToFirst() ? cursor3.getString(0) : null;
                    } catch (Throwable th) {
                        try {
                            throw th;
                        } finally {
                            CloseableKt.closeFinally(cursor2, th);
                        }
                    }
                    CloseableKt.closeFinally(cursor2, null);
                }
            } catch (Throwable th) {
                nameResult = null;
            }
            displayName = (String) nameResult;
            if (displayName != null) {
                String displayString = displayName;
                // A blank display name counts as missing.
                String finalName = StringsKt.isBlank(displayString) ? null : displayString;
                if (finalName != null) {
                    return finalName;
                }
            }
            // Derives a label from the document ID by taking the text after the last slash and
            // then after the last colon; e.g. "primary:Music/Songs" gives "Songs" and
            // "primary:Music" gives "Music".
            String lastSegment = StringsKt.substringAfterLast(documentId, '/', documentId);
            String colonSegment = StringsKt.substringAfterLast(lastSegment, ':', lastSegment);
            if (StringsKt.isBlank(colonSegment)) {
                String str = context.getString(R.string.save_directory);
                return str;
            }
            directoryName = colonSegment;
        }
        return directoryName;
    }

    /**
     * Streams file into output in 64 KiB chunks (16 * 1024 * 4 bytes), checking isCancelled before
     * every read and once more after end of file; true at any check throws IllegalStateException.
     * The input is closed on both the return and the throw path, while output is only flushed and
     * left for the caller to close.
     */
    public static final void copyFile(File file, kotlin.jvm.functions.Function0<Boolean> isCancelled, OutputStream output) throws IOException {
        FileInputStream inputStream = new FileInputStream(file);
        try {
            FileInputStream inputStream2 = inputStream;
            byte[] temp = new byte[16 * 1024 * 4];
            while (!isCancelled.invoke().booleanValue()) {
                int bytesRead = inputStream2.read(temp);
                if (bytesRead >= 0) {
                    output.write(temp, 0, bytesRead);
                } else {
                    output.flush();
                    if (isCancelled.invoke().booleanValue()) {
                        throw new IllegalStateException("Check failed.".toString());
                    }
                    CloseableKt.closeFinally(inputStream, null);
                    return;
                }
            }
            // Reached only when the loop exits because isCancelled returned true.
            throw new IllegalStateException("Check failed.".toString());
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(inputStream, th);
            }
        }
    }

    /**
     * Tries ever broader ways to show the save folder: view the chosen tree root or the default
     * Download folder as a directory, then the system downloads screen, then a generic
     * open-document picker, then the first launchable app from a fixed list of file-manager
     * packages, and finally a short toast.
     */
    public static void openDirectory(HubActivityBase activity) {
        Uri uri;
        String directoryStr = getDirectory(activity);
        if (directoryStr.length() > 0) {
            Uri parentDocumentUri = Uri.parse(directoryStr);
            String parentDocumentId = DocumentsContract.getTreeDocumentId(parentDocumentUri);
            uri = DocumentsContract.buildDocumentUriUsingTree(parentDocumentUri, parentDocumentId);
        } else {
            uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload");
        }
        Uri documentUri = uri;
        try {
            // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which passes read access to the folder URI
            // on to the viewer.
            activity.startActivity(new Intent("android.intent.action.VIEW").setDataAndType(documentUri, "vnd.android.document/directory").addFlags(1));
        } catch (Exception e) {
            try {
                activity.startActivity(new Intent("android.intent.action.VIEW_DOWNLOADS"));
            } catch (Exception e2) {
                try {
                    Intent documentPickerIntent = new Intent("android.intent.action.OPEN_DOCUMENT");
                    documentPickerIntent.addCategory("android.intent.category.OPENABLE");
                    documentPickerIntent.setType("*/*");
                    activity.startActivity(documentPickerIntent);
                } catch (Exception e3) {
                    String[] packages = new String[]{"com.google.android.documentsui", "com.android.documentsui", "com.google.android.apps.nbu.files", "com.android.filemanager", "com.mi.android.globalFileexplorer", "com.estrongs.android.pop", "com.xiaomi.mitv.fileexplorer", "com.hisilicon.android.mediacenter", "com.droidlogic.filebrowser", "com.tcl.filemanager", "com.skyworth.filemanager", "com.hisense.filemanager", "com.changhong.filemanager", "com.letv.filemanager", "com.dangbei.filemanager", "com.android.tv.filemanager", "com.mstar.android.tv.filemanager"};
                    List listOf = ArraysKt.asList(packages);
                    PackageManager packageManager = activity.getPackageManager();
                    // Packages are tried in list order; getLaunchIntentForPackage returns null for
                    // a package that is not installed or has no launch entry, and the first
                    // successful start ends the method.
                    for (String packageName : (List<String>) listOf) {
                        Intent candidate = packageManager.getLaunchIntentForPackage(packageName);
                        if (candidate == null) {
                            continue;
                        }
                        boolean launched;
                        try {
                            activity.startActivity(candidate);
                            launched = true;
                        } catch (Throwable th) {
                            launched = false;
                        }
                        if (launched) {
                            return;
                        }
                    }
                    Toast.makeText(activity, R.string.picker_unavailable, 0).show();
                }
            }
        }
    }

    /**
     * Handles only the folder-picker result with request code 704; any other code returns at once.
     */
    public static void handlePickerResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 704: {
                // -1 is RESULT_OK; a cancelled pick or a missing data URI leaves the stored
                // directory unchanged.
                if (resultCode == -1 && (intent == null ? null : intent.getData()) != null) {
                    try {
                        Uri directoryUri = intent.getData();
                        // Keeps only the read and write grant bits (1 and 2), the ones
                        // takePersistableUriPermission accepts, so access to the tree survives
                        // restarts.
                        int flags = intent.getFlags() & 3;
                        activity.getContentResolver().takePersistableUriPermission(directoryUri, flags);
                        getPreferences(activity).edit().putString("directory", directoryUri.toString()).commit();
                    } catch (Exception e) {

                        Toast.makeText(activity, R.string.operation_failed, 0).show();
                    }
                }
                // The label is refreshed even after a cancelled or failed pick; the button is
                // found by the tag set in addSettingsRows, and nothing happens when it is not on
                // screen.
                Button buttonView = (Button) activity.getWindow().getDecorView().findViewWithTag("save_directory");
                if (buttonView != null) {
                    Button button = buttonView;
                    String saveDirLabel = activity.getString(R.string.save_directory);
                    button.setText(saveDirLabel + " · " + getDirectoryName(activity));
                }
            }
            default:
                return;
        }
    }

    public static void addFileSettings(BaseActivity activity, LinearLayout layout) {
        addSettingsRows(activity, layout);
    }

    /**
     * Adds two rows: a save-directory button labelled through getDirectoryName, and a switch that
     * shows the album preference saveReceivedFile reads.
     */
    public static void addSettingsRows(BaseActivity activity, LinearLayout layout) {
        ExpandingButton directoryButton = new ExpandingButton(activity, R.color.selvivia_text_primary, false, 0, null, false, 252);
        // This tag is how handlePickerResult finds the button later to update its text.
        directoryButton.setTag("save_directory");
        directoryButton.setMaxLines(2);
        String label = activity.getString(R.string.save_directory);
        directoryButton.setText(label + " · " + getDirectoryName(activity));
        directoryButton.setOnClickListener(new PickerClickListener(activity, 1));
        directoryButton.setOnLongClickListener(new ResetDirectoryListener(activity, directoryButton));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        layout.addView(directoryButton, new LinearLayout.LayoutParams(-1, -2));
        Switch albumSwitch = new Switch(activity);
        albumSwitch.setText(R.string.save_to_album);
        // Unit 0 is pixels, matching getDimension, which already returns a pixel value.
        albumSwitch.setTextSize(0, albumSwitch.getResources().getDimension(R.dimen.sp16));
        albumSwitch.setTextColor(activity.getResources().getColor(R.color.selvivia_settings_label));
        albumSwitch.setChecked(getPreferences(activity).getBoolean("album", false));
        albumSwitch.setOnCheckedChangeListener(new SettingsToggleListener(activity, 2));
        WeakHashMap<TextView, DialogFactory.DialogStyle> colorMap = DialogFactory.ViewTags;
        Resources res = activity.getResources();
        // Full width, with a fixed height taken from the dp60 dimension in pixels.
        layout.addView(albumSwitch, new LinearLayout.LayoutParams(-1, res.getDimensionPixelSize(R.dimen.dp60)));
    }
}
