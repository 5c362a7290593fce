package com.dalnolin.mediakit.source;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.dalnolin.mediakit.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A media input as a file Uri: content Uris are copied into the cache dir so callers can read
 * them by path. A copy that fails goes to the ErrorHandler and the original Uri is kept.
 */
public class MediaSource {
    private static final String TAG = "MediaSource";
    private Uri uri;

    public MediaSource(Uri uri, Context context, Logger logger, ErrorHandler errorHandler) {
        this.uri = uri;
        // Only content Uris are copied; any other scheme is kept as given.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return;
        }
        // Named by the hash of the Uri string, so the same Uri writes over the same cache file
        // each time.
        File file = new File(context.getCacheDir(), "source_" + Integer.toHexString(uri.toString().hashCode()));
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("Unable to open " + uri);
            }
            byte[] buffer = new byte[64 * 1024];
            int read;
            // Copies until read returns -1 at the end of the stream.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            // Set only after the whole copy, so on failure getUri still returns the content Uri.
            this.uri = Uri.fromFile(file);
        } catch (IOException e) {
            logger.error(TAG, "Unable to copy " + uri, e);
            errorHandler.onError(e);
        }
    }

    public Uri getUri() {
        return uri;
    }
}
