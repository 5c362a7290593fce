/*
 * Holds one immutable media entry for the GL render path: an id, a media URI, an icon as a bitmap
 * or URI, a filter configuration and a type of normal, header or tail. Instances come from the
 * nested Builder. Its setters store values as given, and build() passes them all to the
 * constructor in one step; after that the item only exposes them through getters.
 */
package com.dalnolin.mediakit.render.gl;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalnolin.mediakit.render.filter.GlFilterConfig;

/**
 * 素材信息
 */
public final class GlMediaItem {

    /**
     * 素材类型
     */
    public enum GlMediaType {

        //普通素材
        TYPE_NORMAL,

        //片头素材
        TYPE_HEADER,

        //片尾素材
        TYPE_TAILER

    }

    private final String mMediaId;
    private final Uri mMediaUri;
    private final Bitmap mIcon;
    private final Uri mIconUri;
    private final GlFilterConfig mConfig;
    private final GlMediaType mMediaType;

    /**
     * Stores each argument as it comes, with no null or consistency checks, so an item may carry
     * neither a media URI nor an icon.
     */
    public GlMediaItem(String mediaId, Uri mediaUri, Bitmap icon, Uri iconUri, GlFilterConfig config, GlMediaType mediaType) {
        mMediaId = mediaId;
        mMediaUri = mediaUri;
        mIcon = icon;
        mIconUri = iconUri;
        mConfig = config;
        mMediaType = mediaType;
    }

    @Nullable
    public GlFilterConfig getConfig() {
        return mConfig;
    }

    @Nullable
    public Bitmap getIconBitmap() {
        return mIcon;
    }

    @Nullable
    public Uri getIconUri() {
        return mIconUri;
    }

    @Nullable
    public String getMediaId() {
        return mMediaId;
    }

    public GlMediaType getMediaType() {
        return mMediaType;
    }

    @Nullable
    public Uri getMediaUri() {
        return mMediaUri;
    }

    @Override
    public String toString() {
        // Prints only the id, media URI, icon URI and type; the bitmap and filter config are left
        // out, and null fields print as "null".
        return mMediaId + ", " + mMediaUri + ", " + mIconUri + ", " + mMediaType;
    }

    public static final class Builder {

        private Bitmap mIcon;
        private Uri mIconUri;
        private String mMediaId;
        private Uri mMediaUri;

        /**
         * Each builder starts with its own default filter config, so an item built without
         * setConfig still has a non-null config.
         */
        private GlFilterConfig mConfig = new GlFilterConfig.Builder().build();

        //素材类型
        private GlMediaType mMediaType = GlMediaType.TYPE_NORMAL;

        public GlMediaItem build() {
            return new GlMediaItem(mMediaId, mMediaUri, mIcon, mIconUri, mConfig, mMediaType);
        }

        /**
         * Passing null replaces that default, and the built item then returns null from getConfig.
         */
        public Builder setConfig(@Nullable GlFilterConfig config) {
            mConfig = config;
            return this;
        }

        public Builder setIconBitmap(@Nullable Bitmap icon) {
            mIcon = icon;
            return this;
        }

        public Builder setIconUri(@Nullable Uri iconUri) {
            mIconUri = iconUri;
            return this;
        }

        public Builder setMediaId(@Nullable String mediaId) {
            mMediaId = mediaId;
            return this;
        }

        public Builder setMediaType(@NonNull GlMediaType mediaType) {
            mMediaType = mediaType;
            return this;
        }

        public Builder setMediaUri(@Nullable Uri mediaUri) {
            mMediaUri = mediaUri;
            return this;
        }

    }
}
