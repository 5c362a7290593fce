package com.dalnolin.mediakit.export;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import com.dalnolin.mediakit.log.Logger;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Writes the source's audio track on its own into an MP4, copying the compressed samples.
 */
public class TransformComposer extends ComposeTask {
    private static final String TAG = "TransformComposer";
    private final Context context;
    private final Uri uri;
    private final Logger logger;

    public TransformComposer(Context context, Uri uri, Logger logger) {
        this.context = context;
        this.uri = uri;
        this.logger = logger;
    }

    @Override
    public void transform(FileDescriptor fd, String outputPath) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, uri, null);
            int track = findTrack(extractor, "audio/");
            if (track < 0) {
                throw new IOException("No audio track in " + uri);
            }
            MediaFormat format = extractor.getTrackFormat(track);
            // Without a duration in the format, the progress total is 0.
            long durationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
            logger.debug(TAG, "Audio " + format.getString(MediaFormat.KEY_MIME) + ", " + durationUs + " us");
            // Selecting the track makes the extractor return only that track's samples.
            extractor.selectTrack(track);
            muxer = openMuxer(fd, outputPath);
            // The source format goes to the muxer unchanged because the compressed samples are
            // copied without re-encoding.
            audioTrack = muxer.addTrack(format);
            muxer.start();
            // Set only after start() has returned.
            muxerStarted = true;
            progressTotalUs = durationUs;
            copySamples(extractor, audioTrack, 0, -1, 0);
        } finally {
            // Both are released whether the copy finishes or throws, including when no audio track
            // is found.
            extractor.release();
            releaseMuxer();
        }
    }
}
