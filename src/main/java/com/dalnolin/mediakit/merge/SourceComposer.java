/*
 * Produces an MP4 that holds a video's audio and video samples plus an embedded JPEG cover.
 * mergeTo encodes the cover to JPEG bytes. remux then copies the samples through the inherited
 * muxer into a temporary file next to the output. addCover rewrites that file into the output with
 * a cover box tree appended to moov. The temporary file is deleted whether or not these steps
 * succeed.
 */
package com.dalnolin.mediakit.merge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import com.dalnolin.mediakit.export.ComposeTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Joins a cover image to a video: the video's audio and video tracks are copied into a new MP4 (a
 * file path; there is no Context here for content Uris) and the image is
 * stored in it as the cover art (moov/udta/meta/ilst/covr, JPEG).
 */
public class SourceComposer extends ComposeTask {
    private final Uri videoUri;
    private final Uri coverUri;

    public SourceComposer(Uri videoUri, Uri coverUri) {
        this.videoUri = videoUri;
        this.coverUri = coverUri;
    }

    @Override
    public void mergeTo(String outputPath) throws IOException {
        // Only the Uri's path is read, so the cover must be a file Uri; unreadable data gives
        // null.
        Bitmap cover = BitmapFactory.decodeFile(coverUri.getPath());
        if (cover == null) {
            throw new IOException("Unable to read the cover " + coverUri);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Re-encoding at quality 90 makes the stored bytes match the JPEG type code that udta
        // writes.
        cover.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        cover.recycle();

        // The finally block deletes this file even when remux or addCover throws.
        File tmp = new File(outputPath + ".tmp");
        try {
            remux(tmp.getPath());
            // After a cancel the cover step is skipped, so no output file is written.
            if (!canceled) {
                addCover(tmp, new File(outputPath), jpeg.toByteArray());
            }
        } finally {
            tmp.delete();
        }
    }

    /**
     * Copies every track of the video, interleaved as stored.
     */
    private void remux(String path) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(videoUri.getPath());
            muxer = openMuxer(null, path);
            int[] tracks = new int[extractor.getTrackCount()];
            long durationUs = 0;
            for (int i = 0; i < tracks.length; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Other tracks are neither added nor selected, so the extractor never returns
                // their samples and their tracks entry stays 0.
                if (mime == null || !(mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    continue;
                }
                // The longest track duration is the progress denominator; if no track reports one
                // it stays 0 and progress is not reported.
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    durationUs = Math.max(durationUs, format.getLong(MediaFormat.KEY_DURATION));
                }
                if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                    muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION));
                }
                tracks[i] = muxer.addTrack(format);
                extractor.selectTrack(i);
            }
            muxer.start();
            muxerStarted = true;
            ByteBuffer buffer = ByteBuffer.allocate(4 * 1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!canceled) {
                buffer.clear();
                int size = extractor.readSampleData(buffer, 0);
                if (size < 0) {
                    break;
                }
                info.set(0, size, extractor.getSampleTime(),
                        (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                muxer.writeSampleData(tracks[extractor.getSampleTrackIndex()], buffer, info);
                if (durationUs > 0) {
                    // Example: a sample at 5,000,000 µs of a 10,000,000 µs video reports 0.5.
                    reportProgress(info.presentationTimeUs * 1.0 / durationUs);
                }
                if (!extractor.advance()) {
                    break;
                }
            }
        } finally {
            extractor.release();
            releaseMuxer();
        }
    }

    /**
     * Writes src to dst with a udta box holding the cover appended to moov. Chunk offsets that
     * point past moov are moved by the added size, as is everything stored after moov.
     */
    private static void addCover(File src, File dst, byte[] jpeg) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(src, "r");
             OutputStream out = new FileOutputStream(dst)) {
            long moovStart = -1;
            long moovSize = 0;
            long pos = 0;
            while (pos + 8 <= in.length()) {
                in.seek(pos);
                // Top-level box sizes are unsigned 32-bit; 1 means a 64-bit size follows the type,
                // and 0 means the box runs to the end of the file.
                long size = in.readInt() & 0xFFFFFFFFL;
                int type = in.readInt();
                if (size == 1) {
                    size = in.readLong();
                } else if (size == 0) {
                    size = in.length() - pos;
                }
                if (type == fourCc("moov")) {
                    moovStart = pos;
                    moovSize = size;
                    break;
                }
                pos += size;
            }
            // moov is read whole into a byte array, so it must exist and fit in an int size.
            if (moovStart < 0 || moovSize > Integer.MAX_VALUE) {
                throw new IOException("No moov box in " + src);
            }
            byte[] udta = udta(jpeg);
            byte[] moov = new byte[(int) moovSize];
            in.seek(moovStart);
            in.readFully(moov);
            ByteBuffer moovBuffer = ByteBuffer.wrap(moov);
            // Only offsets at or after the end of moov move: with moov at 40 of size 1000 and a
            // 5000-byte udta, offset 1040 becomes 6040, while data before moov keeps its offsets.
            shiftChunkOffsets(moovBuffer, 8, moov.length, moovStart + moovSize, udta.length);
            // The new 32-bit size covers the appended udta, which makes it moov's last child.
            moovBuffer.putInt(0, moov.length + udta.length);

            // Writes everything before moov, then the patched moov, the udta, and everything after
            // the original moov.
            copy(in, 0, moovStart, out);
            out.write(moov);
            out.write(udta);
            copy(in, moovStart + moovSize, in.length(), out);
        }
    }

    private static final String[] CONTAINERS = {"trak", "mdia", "minf", "stbl"};

    /**
     * Descends recursively into the four CONTAINERS boxes within [start, end) and patches every
     * stco and co64 table it finds.
     */
    private static void shiftChunkOffsets(ByteBuffer buffer, int start, int end, long threshold, int delta) {
        int pos = start;
        while (pos + 8 <= end) {
            int size = buffer.getInt(pos);
            int type = buffer.getInt(pos + 4);
            // A size below 8 cannot hold a header and would stall the loop, so the scan of this
            // level ends here.
            if (size < 8) {
                return;
            }
            for (String container : CONTAINERS) {
                if (type == fourCc(container)) {
                    shiftChunkOffsets(buffer, pos + 8, pos + size, threshold, delta);
                }
            }
            if (type == fourCc("stco")) {
                // After the header come 4 bytes of version and flags and then the entry count, so
                // entries start 16 bytes in; they are 4 bytes each here and 8 in co64.
                int count = buffer.getInt(pos + 12);
                for (int i = 0; i < count; i++) {
                    int at = pos + 16 + i * 4;
                    long offset = buffer.getInt(at) & 0xFFFFFFFFL;
                    if (offset >= threshold) {
                        buffer.putInt(at, (int) (offset + delta));
                    }
                }
            } else if (type == fourCc("co64")) {
                int count = buffer.getInt(pos + 12);
                for (int i = 0; i < count; i++) {
                    int at = pos + 16 + i * 8;
                    long offset = buffer.getLong(at);
                    if (offset >= threshold) {
                        buffer.putLong(at, offset + delta);
                    }
                }
            }
            pos += size;
        }
    }

    /**
     * udta > meta > (hdlr "mdir", ilst > covr > data type 13 = JPEG).
     */
    private static byte[] udta(byte[] jpeg) {
        // The data payload opens with type indicator 13 (JPEG) and a zero 4-byte locale.
        byte[] data = box("data", concat(new byte[]{0, 0, 0, 13, 0, 0, 0, 0}, jpeg));
        byte[] ilst = box("ilst", box("covr", data));
        // Zero version, flags and pre-defined word, then handler type mdir, four bytes in the
        // first reserved word, 8 more reserved zeros and a zero ending an empty name.
        byte[] hdlr = box("hdlr", concat(new byte[8], "mdirappl".getBytes(StandardCharsets.US_ASCII), new byte[9]));
        byte[] meta = box("meta", concat(new byte[4], hdlr, ilst));
        return box("udta", meta);
    }

    private static byte[] box(String type, byte[] payload) {
        // The size counts the 8-byte header: a 100-byte payload gives size 108.
        return ByteBuffer.allocate(8 + payload.length).putInt(8 + payload.length).putInt(fourCc(type)).put(payload).array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static int fourCc(String type) {
        // Packs the first four ASCII characters big-endian, matching how box types are read.
        return ByteBuffer.wrap(type.getBytes(StandardCharsets.US_ASCII)).getInt();
    }

    private static void copy(RandomAccessFile in, long from, long to, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        in.seek(from);
        long left = to - from;
        while (left > 0) {
            // Reads at most 64 KiB per call and stops early if the file ends before the range
            // does.
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (read < 0) {
                break;
            }
            out.write(buffer, 0, read);
            left -= read;
        }
    }
}
