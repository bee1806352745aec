package app.airplay;

import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Disk cache for received photos, keyed by (session, key). At most 8 files and 32 MiB are kept,
 * the displayed file included; the displayed file itself is never evicted.
 */
public final class PhotoCache {
    public final File cacheDir;
    public final LinkedHashMap<kotlin.Pair<String, String>, File> assets = new LinkedHashMap<>(); // insertion-ordered
    public File currentFile;

    public PhotoCache(File cacheDir) {
        this.cacheDir = cacheDir;
        // The map starts empty, so photo files left in cacheDir by an earlier instance are deleted
        // here.
        clear();
    }

    /** Forget all cached assets and delete every leftover photo file in the cache directory. */
    public final synchronized void clear() {
        currentFile = null;
        assets.clear();
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && kotlin.text.StringsKt.startsWith(f.getName(), "photo-", false)) f.delete();
            }
        }
    }

    /**
     * Cache image bytes for (sessionId, key) unless the payload fails size or format validation, and
     * return a file URI for the player to load: "" for cacheOnly, null on failure. "displayCached" shows
     * an already cached asset. Oldest entries other than the displayed file are evicted until the limits hold.
     */
    public final synchronized String cacheImage(String action, String key, String sessionId, byte[] bytes) throws IOException {
        // Keys pair session and key, so equal keys from two sessions are separate entries.
        kotlin.Pair<String, String> id = new kotlin.Pair<>(sessionId, key);
        if (action.equals("displayCached")) {
            File file = assets.get(id);
            if (file == null) return null;
            return !file.isFile() ? null : showFile(file);
        }
        // Only display and cacheOnly store bytes. Any other action returns null and leaves the
        // cache untouched.
        if (!kotlin.collections.CollectionsKt.listOf(new String[]{"display", "cacheOnly"}).contains(action)) return null;
        // Empty payloads and those over 8 MiB (8388608 bytes) are refused.
        if (bytes.length == 0 || bytes.length > 8388608) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes only the header for size and MIME type. Undecodable bytes leave the width
        // non-positive and are refused below.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // Multiplied as long: 20000 x 20000 = 400,000,000 exceeds the 100,000,000 pixel limit
        // without int overflow.
        if (options.outWidth <= 0 || options.outHeight <= 0
                || (long) options.outWidth * options.outHeight > 100000000L) return null;
        if (!kotlin.collections.CollectionsKt.listOf(new String[]{"image/jpeg", "image/png"}).contains(options.outMimeType)) return null;
        cacheDir.mkdirs();
        // The "photo-" prefix is what clear() matches.
        File file = File.createTempFile("photo-", ".img", cacheDir);
        try {
            kotlin.io.FilesKt.writeBytes(file, bytes);
        } catch (Exception e) {
            // A failed write removes the partial file and leaves the map unchanged.
            file.delete();
            throw e;
        }
        File old = assets.remove(id);
        // A replaced file stays on disk while it is still displayed. showFile deletes it once
        // another file is shown.
        if (old != null && !old.equals(currentFile)) old.delete();
        assets.put(id, file);
        // Showing before eviction makes the new file current, which shields it from eviction.
        String result = action.equals("cacheOnly") ? "" : showFile(file);
        while (true) {
            // Counts distinct files among the displayed one and the cached ones. A displayed file
            // is counted once, even after leaving the map.
            if (kotlin.collections.CollectionsKt.toList(new LinkedHashSet<>(kotlin.collections.CollectionsKt.plus(
                    currentFile != null ? kotlin.collections.CollectionsKt.listOf(currentFile) : kotlin.collections.CollectionsKt.emptyList(), assets.values()))).size() <= 8) {
                long totalBytes = 0L;
                Iterator iterator = kotlin.collections.CollectionsKt.toList(new LinkedHashSet<>(kotlin.collections.CollectionsKt.plus(
                        currentFile != null ? kotlin.collections.CollectionsKt.listOf(currentFile) : kotlin.collections.CollectionsKt.emptyList(), assets.values()))).iterator();
                while (iterator.hasNext()) {
                    totalBytes += ((File) iterator.next()).length();
                }
                if (totalBytes <= 33554432L) return result;
            }
            // The victim is the oldest entry that is not displayed. Re-caching an id moves it to
            // the newest position.
            Map.Entry<kotlin.Pair<String, String>, File> victim = null;
            for (Map.Entry<kotlin.Pair<String, String>, File> entry : assets.entrySet()) {
                if (!kotlin.jvm.internal.Intrinsics.areEqual(entry.getValue(), currentFile)) {
                    victim = entry;
                    break;
                }
            }
            // Not reached while every file is at most 8 MiB: the displayed file alone then meets
            // both limits.
            if (victim == null) {
                throw new NoSuchElementException("Collection contains no element matching the predicate.");
            }
            File evicted = assets.remove(victim.getKey());
            if (evicted != null) evicted.delete();
        }
    }

    /**
     * Deletes the previous displayed file only if no entry still maps to it.
     */
    public final String showFile(File file) {
        if (currentFile != null && !currentFile.equals(file) && !assets.values().contains(currentFile)) {
            currentFile.delete(); // the previously displayed file is no longer cached
        }
        currentFile = file;
        return Uri.fromFile(file).toString();
    }
}
