/*
 * Media probing and codec selection helpers. Metadata reads go through extract, which opens a
 * fresh MediaMetadataRetriever per key and turns failures into null. parseLong then turns missing
 * or bad values into 0, so the getters report 0, null, false or "" instead of throwing.
 * getVideoResolution prefers the extractor's track format and falls back to the metadata size. The
 * encode-size, bitrate and codec lookups hold no state.
 */
package com.dalnolin.mediakit.util2;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Size;
import android.view.Surface;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Probing of media files (MediaMetadataRetriever, MediaExtractor, MediaCodecList) and the size
 * and bitrate rules of the encoder.
 */
public class MediaUtils {
    private static final int MAX_OUTPUT_SIDE = 1080;

    /**
     * Opens the uri, reads one key and releases the retriever in finally on every path. A source
     * that cannot be opened gives null, and a failing release is swallowed so it cannot replace
     * the result.
     */
    private static String extract(Context context, Uri uri, int key) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            return retriever.extractMetadata(key);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    /**
     * Null or non-numeric text gives 0; whitespace is trimmed first, so " 1500 " gives 1500.
     */
    private static long parseLong(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Never null: the content resolver's type, then the retriever's, then the file extension's,
     * else "".
     */
    public static String getMimeType(Context context, Uri uri) {
        String type = "content".equals(uri.getScheme()) ? context.getContentResolver().getType(uri) : null;
        if (type == null) {
            // The extension is taken from the URI string, so a content URI without a visible
            // extension gives an empty one and skips this lookup. Lowercasing lets "MP4" match
            // like "mp4".
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (extension != null && !extension.isEmpty()) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            }
        }
        if (type == null) {
            type = extract(context, uri, MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        }
        return type != null ? type : "";
    }

    public static long getDurationMs(Context context, Uri uri) {
        // 0 when the duration is missing or unreadable.
        return parseLong(extract(context, uri, MediaMetadataRetriever.METADATA_KEY_DURATION));
    }

    /**
     * The stored (unrotated) frame size from the metadata, or null when it is unknown.
     */
    public static Size getVideoSize(Context context, Uri uri) {
        // Each key opens its own retriever, so the source is read twice. A missing or zero side
        // makes the result null.
        int width = (int) parseLong(extract(context, uri, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int height = (int) parseLong(extract(context, uri, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        return width > 0 && height > 0 ? new Size(width, height) : null;
    }

    /**
     * The frame size of the video track's format, falling back to the metadata size.
     */
    public static Size getVideoResolution(Context context, Uri uri) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, uri, null);
            // The first track whose mime starts with "video/" is used.
            int index = selectVideoTrack(extractor);
            if (index >= 0) {
                MediaFormat format = extractor.getTrackFormat(index);
                // Both keys must be present. Otherwise, and when the source fails to open, the
                // result is getVideoSize's, which may itself be null.
                if (format.containsKey(MediaFormat.KEY_WIDTH) && format.containsKey(MediaFormat.KEY_HEIGHT)) {
                    return new Size(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
                }
            }
        } catch (IOException | RuntimeException ignored) {
        } finally {
            extractor.release();
        }
        return getVideoSize(context, uri);
    }

    public static int getRotation(Context context, Uri uri) {
        return (int) parseLong(extract(context, uri, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
    }

    public static boolean hasAudio(Context context, Uri uri) {
        // True only for the exact metadata value "yes"; a missing key or an unreadable source
        // gives false.
        return "yes".equals(extract(context, uri, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
    }

    /**
     * Displayed width over the track's frame width; 1 when either is unknown.
     */
    public static float getSourceScale(Context context, Uri uri) {
        // Both lookups open the source again. For example, metadata width 1280 over a track width
        // of 1920 gives about 0.667.
        Size size = getVideoSize(context, uri);
        Size resolution = getVideoResolution(context, uri);
        if (size == null || resolution == null) {
            return 1.0f;
        }
        return size.getWidth() * 1.0f / resolution.getWidth();
    }

    /**
     * The encode size for the default mode.
     */
    public static Size getOutputSize(Size size) {
        return getEncodeSize(0, size.getWidth(), size.getHeight());
    }

    /**
     * Encoder size for the mode: the short side is capped at 1080 and both sides are rounded
     * down to multiples of 16, which every AVC and HEVC encoder accepts.
     */
    public static Size getEncodeSize(int mode, int width, int height) {
        // scale never exceeds 1, so small sources are not enlarged. For example, 3840x2160 gets
        // scale 0.5, then 1920 stays and 1080 floors to 1072. Math.max keeps each side at least
        // 16, so a 10x10 input gives 16x16.
        float scale = Math.min(1.0f, MAX_OUTPUT_SIDE * 1.0f / Math.min(width, height));
        int w = Math.max(16, (int) (width * scale) / 16 * 16);
        int h = Math.max(16, (int) (height * scale) / 16 * 16);
        return new Size(w, h);
    }

    /**
     * 0.133 bits per pixel per frame at 30 fps, e.g. 1920x1080 gives about 8.3 Mbit/s.
     */
    public static int getBitrate(int width, int height) {
        // The 30L makes the product with 30 a long before the float multiply. For example,
        // 1280x720 gives about 3.68 Mbit/s.
        return (int) (width * height * 30L * 0.133f);
    }

    /**
     * Index of the first track whose mime starts with prefix, or -1. Tracks without a mime are
     * skipped.
     */
    private static int findTrack(MediaExtractor extractor, String prefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }

    public static int selectVideoTrack(MediaExtractor extractor) {
        return findTrack(extractor, "video/");
    }

    public static int findAudioTrack(MediaExtractor extractor) {
        return findTrack(extractor, "audio/");
    }

    /**
     * AAC, 44.1 kHz mono: the format silent clips are rendered in.
     */
    public static MediaFormat getDefaultAudioFormat() {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        return format;
    }

    /**
     * A decoder for the format rendering to the surface, tried in MediaCodecList order.
     */
    public static MediaCodec createDecoder(MediaFormat format, Surface surface) {
        String mime = format.getString(MediaFormat.KEY_MIME);
        // Only decoders that list the mime, compared ignoring case, are tried. One that fails to
        // be created or configured is skipped, so the first that configures is returned.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mime)) continue;
                try {
                    MediaCodec codec = MediaCodec.createByCodecName(info.getName());
                    codec.configure(format, surface, null, 0);
                    return codec;
                } catch (IOException | RuntimeException ignored) {
                }
            }
        }
        throw new IllegalStateException("No decoder for " + format);
    }

    /**
     * Decoders of the mime type that support the given size.
     */
    public static List<MediaCodecInfo> findVideoDecoders(String mimeType, Size size) {
        List<MediaCodecInfo> result = new ArrayList<>();
        // Unlike createDecoder, this scans ALL_CODECS. A codec without the mime makes
        // getCapabilitiesForType throw IllegalArgumentException and is skipped. A null size keeps
        // every decoder that has video capabilities for the mime.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.isEncoder()) continue;
            try {
                MediaCodecInfo.VideoCapabilities caps = info.getCapabilitiesForType(mimeType).getVideoCapabilities();
                if (caps != null && (size == null || caps.isSizeSupported(size.getWidth(), size.getHeight()))) {
                    result.add(info);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return result;
    }

    public static List<String> getCodecNames(List<MediaCodecInfo> infos) {
        List<String> names = new ArrayList<>();
        for (MediaCodecInfo info : infos) {
            names.add(info.getName());
        }
        return names;
    }
}
