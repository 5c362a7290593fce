/*
 * Routes media jobs through one process-wide MediaKit instance that owns a single MediaComposer,
 * and relays that composer's progress, completion, cancel and failure callbacks to every
 * registered GlFilterListener. Every job method except setFilter wraps its input in a one-item
 * list (Uri overloads first build a GlMediaItem from the Uri), hands the composer the stored
 * application Context and that list, sets an output path or file descriptor, and then calls one
 * composer action. All jobs share that composer and its single listener, so the registered
 * listeners hear about whichever job is running.
 */
package com.dalnolin.mediakit;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.dalnolin.mediakit.export.MediaComposer;
import com.dalnolin.mediakit.filter.FilterConfigs;
import com.dalnolin.mediakit.log.DefaultLogger;
import com.dalnolin.mediakit.log.Logger;
import com.dalnolin.mediakit.render.filter.GlFilterConfig;
import com.dalnolin.mediakit.render.filter.GlFilterListener;
import com.dalnolin.mediakit.render.filter.GlFilterType;
import com.dalnolin.mediakit.render.gl.GlMediaItem;

import java.io.FileDescriptor;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MediaKit {
    private static final String TAG = "MediaKit";
    /**
     * Created lazily by instance(Context) and then returned to every caller.
     */
    private static MediaKit mediaKit;
    private Logger logger;
    private MediaComposer composer;
    /**
     * Application context of the first caller; passed to composer.setInputs on every job.
     */
    private Context context;
    /**
     * Concurrent queue so listeners can be added or removed while a callback loop is iterating; a
     * listener added twice is notified twice, and removeRenderListener drops only one occurrence.
     */
    private ConcurrentLinkedQueue<GlFilterListener> listeners = new ConcurrentLinkedQueue<>();

    private MediaKit(Context context) {
        this.context = context.getApplicationContext();
        logger = new DefaultLogger();
        composer = new MediaComposer();
        // AVC encode mode is chosen once here; nothing in this class changes it afterwards.
        composer.setEncodeMode(EncodeMode.AVC);

        // The composer gets a single listener that forwards each event to every queued
        // GlFilterListener in insertion order, with the same progress value or exception.
        composer.setListener(new MediaComposer.Listener() {
            @Override
            public void onProgress(double progress) {
                for (GlFilterListener listener : listeners) {
                    if (listener != null) {
                        listener.onProgress(progress);
                    }
                }
            }

            @Override
            public void onCompleted() {
                for (GlFilterListener listener : listeners) {
                    if (listener != null) {
                        listener.onCompleted();
                    }
                }
            }

            @Override
            public void onCanceled() {
                for (GlFilterListener listener : listeners) {
                    if (listener != null) {
                        listener.onCanceled();
                    }
                }
            }

            @Override
            public void onFailed(Exception e) {
                for (GlFilterListener listener : listeners) {
                    if (listener != null) {
                        listener.onFailed(e);
                    }
                }
            }
        });
        printVersion(context);
    }

    /**
     * Only the first caller's application Context is stored, so no activity is kept. Later calls
     * ignore their argument and get the same instance for as long as the class stays loaded.
     */
    public static MediaKit instance(Context context) {
        if (mediaKit == null) {
            mediaKit = new MediaKit(context);
        }
        return mediaKit;
    }

    private void printVersion(Context context) {
    }

    /**
     * ConcurrentLinkedQueue rejects null, so passing null throws NullPointerException rather than
     * being stored.
     */
    public void addRenderListener(GlFilterListener glFilterListener) {
        listeners.add(glFilterListener);
    }

    public void clearRenderListeners() {
        listeners.clear();
    }

    public void removeRenderListener(GlFilterListener glFilterListener) {
        listeners.remove(glFilterListener);
    }

    /**
     * Uri overloads build a GlMediaItem with only setMediaUri called and defer to the GlMediaItem
     * overload with the same output kind.
     */
    public void image2Video(Uri uri, FileDescriptor fileDescriptor, long totalUs) {
        image2Video(new GlMediaItem.Builder().setMediaUri(uri).build(), fileDescriptor, totalUs);
    }

    public void image2Video(Uri uri, String outputPath, long totalUs) {
        image2Video(new GlMediaItem.Builder().setMediaUri(uri).build(), outputPath, totalUs);
    }

    /**
     * After inputs and output are set, totalUs goes straight to composer.trimTo, this job's only
     * composer action; no check is made here for zero or negative values.
     */
    public void image2Video(GlMediaItem glMediaItem, FileDescriptor fileDescriptor, long totalUs) {
        composer.setInputs(context, Collections.singletonList(glMediaItem));
        composer.setOutputDescriptor(fileDescriptor);
        composer.trimTo(totalUs);
    }

    public void image2Video(GlMediaItem glMediaItem, String outputPath, long totalUs) {
        composer.setInputs(context, Collections.singletonList(glMediaItem));
        composer.setOutputPath(outputPath);
        composer.trimTo(totalUs);
    }

    public void reverseVideo(Uri uri, FileDescriptor fileDescriptor) {
        reverseVideo(new GlMediaItem.Builder().setMediaUri(uri).build(), fileDescriptor);

    }

    public void reverseVideo(Uri uri, String outputPath) {
        reverseVideo(new GlMediaItem.Builder().setMediaUri(uri).build(), outputPath);
    }

    /**
     * Same setup as image2Video, but the job ends with composer.composeVideo() and takes no
     * duration.
     */
    public void reverseVideo(GlMediaItem glMediaItem, FileDescriptor fileDescriptor) {
        composer.setInputs(context, Collections.singletonList(glMediaItem));
        composer.setOutputDescriptor(fileDescriptor);
        composer.composeVideo();
    }

    public void reverseVideo(GlMediaItem glMediaItem, String outputPath) {
        composer.setInputs(context, Collections.singletonList(glMediaItem));
        composer.setOutputPath(outputPath);
        composer.composeVideo();
    }

    public void setVideoCover(Uri uri, Uri coverUri, String outputPath) {
        setVideoCover(new GlMediaItem.Builder().setMediaUri(uri).build(), coverUri, outputPath);
    }

    /**
     * Only a path output exists for this job; coverUri is not added to the inputs but passed to
     * composeFromUri.
     */
    public void setVideoCover(GlMediaItem glMediaItem, Uri coverUri, String outputPath) {
        composer.setInputs(context, Collections.singletonList(glMediaItem));
        composer.setOutputPath(outputPath);
        composer.composeFromUri(coverUri);
    }

    public void snapAudio(Uri uri, FileDescriptor fileDescriptor) {
        snapAudio(new GlMediaItem.Builder().setMediaUri(uri).build(), fileDescriptor);
    }

    public void snapAudio(Uri uri, String outputPath) {
        snapAudio(new GlMediaItem.Builder().setMediaUri(uri).build(), outputPath);
    }

    /**
     * Same single-item setup, ending in composer.transform().
     */
    public void snapAudio(GlMediaItem glMediaItem, FileDescriptor fileDescriptor) {
        composer.setInputs(context, Collections.singletonList(glMediaItem));
        composer.setOutputDescriptor(fileDescriptor);
        composer.transform();
    }

    public void snapAudio(GlMediaItem glMediaItem, String outputPath) {
        composer.setInputs(context, Collections.singletonList(glMediaItem));
        composer.setOutputPath(outputPath);
        composer.transform();
    }


    /**
     * filter the media as glMediaItems
     *
     * @param glMediaItems             The glMediaItems to be filtered
     * @param outputFileDescriptor 输出描述
     */
    public void setFilter(List<GlMediaItem> glMediaItems, FileDescriptor outputFileDescriptor) {
        // Filters are logged before the inputs are set; an empty list logs nothing and still goes
        // to the composer, while a null list throws NullPointerException in dumpFilters.
        dumpFilters(glMediaItems);
        composer.setInputs(context, glMediaItems);
        composer.setOutputDescriptor(outputFileDescriptor);
        composer.composeImages();
    }

    /**
     * filter the media as {@link GlMediaItem}
     *
     * @param glMediaItems The mediaItems to be filtered
     * @param outputPath   输出路径
     */
    public void setFilter(List<GlMediaItem> glMediaItems, String outputPath) {
        dumpFilters(glMediaItems);
        composer.setInputs(context, glMediaItems);
        composer.setOutputPath(outputPath);
        composer.composeImages();
    }

    /**
     * 中断任务
     */
    public void cancel() {
        composer.cancel();
    }


    /**
     * Builds one multi-line entry and writes it at debug level under TAG; a config with two filter
     * types logs the header plus two "type: configs" lines from toString() of each map key and
     * value.
     */
    public void dumpFilter(String mediaItemId, GlFilterConfig glFilterConfig) {
        StringBuilder dump = new StringBuilder();
        dump.append("Set filter for media: ").append(mediaItemId).append("\n");
        // A null config or an empty config map is logged as NA.
        if (glFilterConfig == null || glFilterConfig.getConfigs().size() <= 0) {
            dump.append("NA").append("\n");
        } else {
            Map<GlFilterType, FilterConfigs> configs = glFilterConfig.getConfigs();
            for (Map.Entry<GlFilterType, FilterConfigs> entry : configs.entrySet()) {
                dump.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
            }
        }
        Log.d(TAG, dump.toString());
    }


    /**
     * Logs one entry per item in list order, keyed by getMediaId().
     */
    public void dumpFilters(List<GlMediaItem> glMediaItemList) {
        for (GlMediaItem glMediaItem : glMediaItemList) {
            dumpFilter(glMediaItem.getMediaId(), glMediaItem.getConfig());
        }
    }
}
