/*
 * Connects a MergeManager to a GlMergeVideoView renderer by acting as the manager's
 * DecodeCallback: announced, mixed and removed textures are passed on to the renderer. Playback
 * control goes through an int state: -1 released or not set up, 0 tracks set, 1 played but not
 * resumed or paused, 2 running, 3 render loop ended. Callbacks arrive on the render thread and all
 * return STATE_STOP so the manager stops retrying.
 */
package com.dalnolin.mediakit.decode;

import android.content.Context;
import android.util.Size;

import com.dalnolin.mediakit.export.TextureDrawer;
import com.dalnolin.mediakit.render.gl.GlMergeVideoView;

import java.util.List;

import javax.microedition.khronos.egl.EGLContext;

public class VideoTrackPlayer implements MergeManager.DecodeCallback{
    public MergeManager merger;
    public int state = -1;
    public GlMergeVideoView.VideoDecoderRenderer videoRenderer;
    public Size size;
    /**
     * The last mixed texture, set on the render thread and consumed by drawPendingTexture.
     */
    public int pendingTexture = -1;
    public VideoTrackPlayer(GlMergeVideoView.VideoDecoderRenderer renderer, Size outSize){
        videoRenderer = renderer;
        size = outSize;
        merger = new MergeManager(outSize);
        merger.setCallback(this);
    }
    @Override
    public int onStart() {
        // The render loop has ended, so the next resume() calls play() again.
        if(state!=3) state = 3;
        return MergeManager.DecodeCallback.STATE_STOP;
    }
    @Override
    public int onTextureAdded(int texture, int position) {
        videoRenderer.addOesTex(texture,position);
        return MergeManager.DecodeCallback.STATE_STOP;
    }

    @Override
    public int onFrameMixed(int texture, long presentationTimeUs) {
        pendingTexture = texture;
        videoRenderer.mixOesTex(texture);
        return MergeManager.DecodeCallback.STATE_STOP;
    }

    @Override
    public int onTextureRemoved(int texture) {
        videoRenderer.removeOesTex(texture);
        return MergeManager.DecodeCallback.STATE_STOP;
    }

    /**
     * Draws each mixed texture at most once, then clears it; only texture ids above 0 are drawn.
     */
    public int drawPendingTexture(TextureDrawer drawer){
        if(pendingTexture>0) {
            drawer.drawTexture(pendingTexture);
            pendingTexture = -1;
        }
        return MergeManager.DecodeCallback.STATE_STOP;
    }

    public void seekTo(long timeMs){
        if(state==-1) return;
        // Milliseconds are converted to the manager's microseconds.
        merger.seekTo(timeMs*1000L);
    }

    public void addTracks(Context context,List<? extends ClipSource> list){
        merger.addSources(context,list);
    }

    public EGLContext getSharedContext() {
        return merger.getSharedContext();
    }

    public void setTracks(Context context, List<? extends ClipSource> list){
        merger.setSources(context,list);
        state = 0;
    }

    public long getCurrentTimeUs(){
        if(state==-1) return 0L;
        return merger.getCurrentTimeUs();
    }

    public Size getSize() {
        return size;
    }

    public void pause(){
        if(state==2) {
            merger.pause();
            state = 1;
        }
    }

    public void resume(){
        // From state 0 or 3 a single call both plays and resumes: 0 goes to 1 via play(), then 1
        // goes to 2 via resume(). From 1 it only resumes.
        if(state==0||state==3){
            merger.play();
            state = 1;
        }
        if(state==1) {
            merger.resume();
            state = 2;
        }
    }
    public void release(){
        // The manager is released only if tracks were set.
        if(state!=-1) merger.release();
        state = -1;
    }
}
