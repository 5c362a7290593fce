/*
 * Lays out a video timeline: a frame list padded by half the screen width, a zoom layout driven by
 * a shared TimeLineValue, a progress icon, and a body that holds range sliders. Every constructor
 * calls initViews, so the host context must be a FragmentActivity. setView reads a clip's
 * duration, rebuilds the progress controller, appends the clip to videoDataList, refreshes the
 * frames, and then recomputes the timeline range and zoom. The total duration used for the range
 * is always summed again from videoDataList, so each added clip lengthens the timeline.
 */
package com.bratalia.subtitlesadded.view.timeline

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import android.media.MediaMetadataRetriever
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.fragment.app.FragmentActivity
import com.dalnolin.mediakit.timeline.TimeLineValue
import com.dalnolin.mediakit.timeline.VideoData
import com.dalnolin.mediakit.timeline.VideoProgressController
import com.dalnolin.mediakit.util.DisplayUtil
import com.bratalia.subtitlesadded.R
import java.util.UUID

// Timeline view that can support multiple videos
// 适合适应多条视频的时间轴界面
class TimeLineView : RelativeLayout {
    lateinit var videoFrameRecyclerView: VideoFrameRecyclerView
        private set
    lateinit var zoomFrameLayout: ZoomFrameLayout
        private set
    private var progressIcon: ImageView? = null
    var videoProgressController: VideoProgressController? = null
    private lateinit var body: LinearLayout
    /**
     * Duration in ms of the clip most recently passed to setView, used to build the progress
     * controller.
     */
    var videoDuration: Long = 0 // 视频总时长
    private val videoDataList: MutableList<VideoData> = ArrayList()

    private var activity: FragmentActivity? = null

    private var timeLineValue: TimeLineValue = TimeLineValue()

    /**
     * Sum of every clip's durationMs(); e.g. clips of 3000 and 4500 give 7500, and an empty list
     * gives 0.
     */
    private val totalDurationMs: Long
        get() {
            var totalDurationMs : Long = 0
            for (videoData: VideoData in videoDataList) {
                totalDurationMs += videoData.durationMs()
            }
            return totalDurationMs
        }

    constructor(context: Context?) : super(context) {
        initViews()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initViews()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initViews()
    }

    //variable init
    fun initProgressController() {
        // activity is assigned in initViews, which every constructor runs, so it is set here;
        // getSize yields the display width in pixels.
        val defaultDisplay = activity!!.windowManager.defaultDisplay
        val outPoint = Point()
        defaultDisplay.getSize(outPoint)
        val width = outPoint.x
        //这里初始化播放时间
        videoProgressController = VideoProgressController(videoDuration)
        // A new controller replaces any earlier one on each call, so it always carries the latest
        // videoDuration.
        videoProgressController?.attach(this)
        videoProgressController?.setScreenWidth(width)
    }

    @SuppressLint("ClickableViewAccessibility")
    fun initViews() {
        // Throws ClassCastException unless the view's context is a FragmentActivity.
        activity = context as FragmentActivity
        inflate(getContext(), R.layout.view_timeline, this)

        progressIcon = findViewById(R.id.progressIcon)
        zoomFrameLayout = findViewById<ZoomFrameLayout>(R.id.zoomFrameLayout)
        videoFrameRecyclerView = findViewById<VideoFrameRecyclerView>(R.id.rvFrame)
        body = findViewById<LinearLayout>(R.id.item_body)

        // videoFrameRecyclerView 内间距是左右手柄中间位置
        val displayMetrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(
            displayMetrics
        )
        // On a 1080-pixel-wide display this pads 540 px on each side, so when the list spans the
        // screen its first frame starts at the middle.
        val padding = displayMetrics.widthPixels / 2
        videoFrameRecyclerView.setPadding(padding, 0, padding, 0)
        // Binds the still-empty clip list and the timeline value so the child views start in a
        // consistent state.
        refreshViews()
    }

    fun updateTimeLineRange(updateStartTimeMs: Boolean) {
        // A zero duration before the update marks a timeline that has never held clips, so it is
        // reset instead of refreshed.
        val newCreate = timeLineValue.duration() == 0L
        timeLineValue.updateDuration(totalDurationMs)
        // Clamps the playhead: if the total shrinks from 10000 to 6000 ms while currentTime is
        // 8000, it becomes 6000.
        if (timeLineValue.currentTime() > timeLineValue.duration()) {
            timeLineValue.updateCurrentTime(timeLineValue.duration())
        }
        //如果是新建
        if (newCreate) {
            timeLineValue.reset()
        } else {
            timeLineValue.refresh()
        }

        // Rescales and redispatches so the zoom layout reflects the new duration.
        zoomFrameLayout.refreshScale()
        zoomFrameLayout.dispatchUpdate()
    }

    fun setCurrentProgressIconResource(res: Int) {
        progressIcon!!.setImageResource(res)
    }

    /**
     * A fixed 48 dp per thumbnail converted to pixels, e.g. 144 px at density 3.
     */
    val singleThumbnailWidth: Float
        get() = DisplayUtil.dpToPx(context, 48f).toFloat()

    fun refreshViews() {
        zoomFrameLayout.setScaleEnable(false)
        videoFrameRecyclerView.setVideoData(videoDataList)
        zoomFrameLayout.setTimeLineValue(this.timeLineValue)
        zoomFrameLayout.refreshScale()
        zoomFrameLayout.dispatchUpdate()
    }

    fun setView(path: String?) {
        val retriever = MediaMetadataRetriever()
        // setDataSource throws for a path it cannot open, and a missing duration string (in ms)
        // makes the !! below throw.
        retriever.setDataSource(path)
        val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        retriever.release()
        this.videoDuration = duration!!.toLong()
        // Must follow the assignment above, because the controller is constructed from
        // videoDuration.
        initProgressController()
        // Each call appends one more clip with a fresh random id, so repeated calls grow the
        // timeline.
        videoDataList.add(
            VideoData(
                UUID.randomUUID().toString(),
                path!!,
                videoDuration,
                0,
                videoDuration
            )
        )
        videoFrameRecyclerView.refreshFrames()
        // Runs after the append so totalDurationMs includes the new clip.
        updateTimeLineRange(false)
        requestLayout()

        // Integer division: 61500 ms gives 61, so the view opens at 0.5 scale, while 60999 ms
        // gives 60 and stays at 1.
        if(videoDuration / 1000 > 60){
            zoomFrameLayout.scaleTo(0.5f)
        }else{
            zoomFrameLayout.scaleTo(1f)
        }
    }

    fun addRangeSliderView(rangeSlider: RangeSliderViewContainer) {
        body.addView(rangeSlider)
    }

    fun removeRangeSliderView(rangeSlider: RangeSliderViewContainer) {
        body.removeView(rangeSlider)
    }

    fun getThumbnailCount() : Int{
        // Throws if the frame list has no adapter yet; otherwise returns its item count.
        return videoFrameRecyclerView.adapter!!.itemCount
    }
}
