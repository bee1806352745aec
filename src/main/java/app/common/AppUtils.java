package app.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import kotlin.jvm.functions.Function0;

public final class AppUtils {
    private AppUtils() {
    }

    /** Opens the stream, decodes it into a bitmap and closes it; fails when nothing decodes. */
    public static Bitmap loadBitmap(Function0 opener) throws IOException {
        InputStream stream = (InputStream) opener.invoke();
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            if (bitmap == null) {
                throw new IOException("Cannot decode the image");
            }
            return bitmap;
        } finally {
            stream.close();
        }
    }
}
