/*
 * Manages subtitle editing over a video. Each subtitle exists three times, matched by index: as a
 * BubbleView in a shared SubViewGroup, as a BubbleViewParams entry in bubbleViewParamsList, and as
 * a RangeSliderViewContainer on the timeline. Callers must call setSubViewGroup and setVideoSource
 * before subtitles are added, because adding needs both the group and the controller the timeline
 * hands out. Group item clicks and timeline container clicks go through switchSelectedItem, so the
 * bubble selection and the slider handles change together; deletion calls it only when the
 * selected subtitle is removed. Style panel edits and slider drags are written into the selected
 * bubble. getListSubViewParams and getListTextItem read the bubbles back into saved parameters or
 * render items.
 */
package com.bratalia.subtitlesadded.view.sub

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.dalnolin.mediakit.bubble.BubbleViewParams
import com.dalnolin.mediakit.bubble.IOperationViewClickListener
import com.dalnolin.mediakit.timeline.VideoProgressController
import com.dalnolin.mediakit.render.models.TextItem
import com.dalnolin.mediakit.render.text.GlTextAnimationType
import com.dotools.umlibrary.UMPostUtils
import com.dtbus.ggs.R
import com.bratalia.subtitlesadded.bean.sub.PanelFontBean
import com.bratalia.subtitlesadded.bean.sub.SubConfigure
import com.bratalia.subtitlesadded.view.timeline.RangeSliderViewContainer
import com.bratalia.subtitlesadded.view.timeline.TimeLineView
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Implements OnClickListener itself, so the add, style and change buttons share one onClick that
 * dispatches by view id.
 */
class SubPanelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * Set by setSubViewGroup. Most paths dereference it with !!, so it must be set before any
     * subtitle is added or selected.
     */
    private var subViewGroup: SubViewGroup? = null
    private lateinit var add: TextView
    private lateinit var style: TextView
    private lateinit var edit: TextView
    private lateinit var timeLineView: TimeLineView
    /**
     * Obtained from the timeline in setVideoSource and null until then; while it is null the add
     * button does nothing.
     */
    private var videoController: VideoProgressController? = null
    /**
     * startTime and endTime are working values for the subtitle being added. computeTimeRange
     * fills them from the cursor, createBubbleView may replace them with saved times, and
     * addSubtitle then builds the range slider from them.
     */
    private var startTime: Long = 0
    private var endTime: Long = 0
    private var videoDuration: Long = 0
    /**
     * Index of the selected subtitle in the parallel lists. It starts at 0 even when no subtitle
     * exists.
     */
    private var currentSelectedPos: Int = 0
    private lateinit var subEditPanelView: SubEditPanelView
    /**
     * Kept so that a listener set before setVideoSource still reaches the controller created
     * there.
     */
    private var videoProgressSeekListener: VideoProgressController.VideoProgressSeekListener? = null
    private lateinit var funLayout: HorizontalScrollView
    private var path: String? = null

    // 字幕参数
    private val bubbleViewParamsList = ArrayList<BubbleViewParams>()

    private val itemClickListener = object : SubViewGroup.OnItemClickListener {
        // The previous position is taken from currentSelectedPos rather than oldPos. The edit
        // panel is loaded with the selected bubble's configuration before the slider handles are
        // switched.
        override fun onItemSelected(view: SubView, oldPos: Int, newPos: Int) {
            val bubbleView = subViewGroup!!.selectedLayerOperationView as BubbleView
            subEditPanelView.setTCSubtitleConfigure(bubbleView.getBubbleParams()!!.configure)

            // 处理字幕时间范围 UI 选中
            switchSelectedItem(currentSelectedPos, newPos)
        }
    }

    private val operationListener = object : IOperationViewClickListener {
        override fun onDeleteClick() {
            UMPostUtils.onEvent(
                context.applicationContext,
                "edit_delete_sub_click"
            )
            // A negative index means nothing is selected, so there is nothing to delete.
            val curPos = subViewGroup!!.getSelectedViewIndex()
            if (curPos < 0) {
                return
            }
            // The bubble, its range slider and its parameters are all removed at curPos, so the
            // three stay aligned by index; leaving one out would misalign every later subtitle.
            val bubbleView = subViewGroup!!.getSelectedLayerOperationView() as BubbleView
            subViewGroup!!.removeOperationView(bubbleView)
            videoController!!.removeRangeSliderView(curPos)
            bubbleViewParamsList.removeAt(curPos)

            //处理删除字幕后的选中逻辑
            var newCurPos = -1
            // Only when the selected subtitle is deleted is a new one chosen, and then the last
            // remaining one, also when it is the only one left.
            if (curPos == currentSelectedPos && bubbleViewParamsList.size > 0) {
                newCurPos = bubbleViewParamsList.size - 1
            }
            if (newCurPos >= 0) {
                switchSelectedItem(currentSelectedPos, newCurPos)
                subViewGroup?.selectOperationView(newCurPos)
                currentSelectedPos = newCurPos
            }
        }

        override fun onEditClick() {
            UMPostUtils.onEvent(
                context.applicationContext,
                "edit_edit_sub_click"
            )
            // The style panel takes the place of the function row, and onPanelDone swaps them
            // back.
            funLayout.visibility = View.INVISIBLE
            subEditPanelView.visibility = View.VISIBLE
        }

        override fun onRotateClick() {
        }
    }

    /**
     * A slider drag gives the new start and end times, which are applied to whichever bubble is
     * selected at that moment.
     */
    private val durationChangeListener =
        RangeSliderViewContainer.DurationChangeListener { left, right ->
            val bubbleView = subViewGroup!!.selectedLayerOperationView as BubbleView
            bubbleView.setStartToEndTime(left, right)
        }

    private val panelClickListener = object : SubEditPanelView.OnPanelClickListener {

        override fun onConfigureChanged(data: SubConfigure) {
            val bubbleView = subViewGroup!!.selectedLayerOperationView as BubbleView
            // The group's selected index also serves as the index into the parameter list and the
            // timeline sliders.
            val index = subViewGroup!!.selectedViewIndex
            val bubbleParams: BubbleViewParams = bubbleView.bubbleParams!!
            bubbleParams.configure = data

            bubbleView.setBubbleParams(bubbleParams)

            //更新时间轴小标题
            if (index < bubbleViewParamsList.size) {
                // The size check skips this update when the selected index has no matching entry.
                // Otherwise the list entry takes the new configuration and the slider's middle
                // text follows the edited subtitle text.
                val params: BubbleViewParams = bubbleViewParamsList[index]
                params.configure = data
                val container: RangeSliderViewContainer? = videoController?.getRangeSliderView(index)
                container?.setMiddleText(data.text)
            }
        }

        override fun onPanelDone() {
            subEditPanelView.visibility = INVISIBLE
            funLayout.visibility = VISIBLE
        }
    }

    private val containerClickListener = OnClickListener { containerView ->
        val container = containerView as RangeSliderViewContainer
        // curPos is null when no controller exists, and then the click is ignored; -1 means the
        // container is not in the controller's list.
        val curPos = videoController?.indexOfRangeSliderView(container)
        if (curPos != null) {
            if (curPos == -1) {
                // Invalid container
                return@OnClickListener
            }

            // The handles move from the old selection to the clicked one before the panel is
            // loaded with that subtitle's configuration.
            switchSelectedItem(currentSelectedPos, curPos)
            val bubbleView = subViewGroup!!.getOperationView(curPos) as BubbleView
            subEditPanelView.setTCSubtitleConfigure(bubbleView.getBubbleParams()!!.configure)
        }
    }

    init {
        initViews()
    }

    fun setSubViewGroup(subViewGroup: SubViewGroup) {
        this.subViewGroup = subViewGroup
        this.subViewGroup!!.setOnItemClickListener(
            itemClickListener
        )
        // Only one bubble can be selected at a time, and dragging inside the group is turned off.
        this.subViewGroup!!.setSingleSelectEnabled(true)
        this.subViewGroup!!.setDragEnabled(false)
    }

    fun getListSubViewParams(): ArrayList<BubbleViewParams> {
        // Copies each bubble's on-screen centre, rotation, scale and time range back into its
        // parameters, so the returned list reflects the current layout. The i-th operation view is
        // taken to belong to the i-th entry.
        val size = bubbleViewParamsList.size
        if (size > 0) {
            for (i in 0 until size) {
                val bubbleView = subViewGroup?.getOperationView(i) as BubbleView
                val params: BubbleViewParams =
                    bubbleViewParamsList[i]
                // Rotation is reduced modulo 360 with Kotlin's sign-keeping %, so 370 becomes 10
                // and -370 becomes -10.
                val angle = bubbleView.imageRotate % 360
                params.configure.centerX = bubbleView.centerX
                params.configure.centerY = bubbleView.centerY
                params.configure.rotate = angle
                params.configure.scale = bubbleView.imageScale
                params.configure.startTime = bubbleView.startTime
                params.configure.endTime = bubbleView.endTime
            }
        }
        // The panel's own list is returned, not a copy, so callers see later changes and can alter
        // its entries.
        return bubbleViewParamsList
    }

    fun getListTextItem(): ArrayList<TextItem> {
        // Fills the list inside an anonymous ArrayList initializer, one TextItem per subtitle in
        // list order. Geometry and times come from the bubble views and style comes from the
        // parameters.
        val textItems: ArrayList<TextItem> = object : ArrayList<TextItem>() {
            init {
                val size = bubbleViewParamsList.size
                if (size > 0) {
                    for (i in 0 until size) {
                        val builder = TextItem.Builder()
                        val bubbleView = subViewGroup?.getOperationView(i) as BubbleView
                        val params: BubbleViewParams =
                            bubbleViewParamsList[i]

                        //大小
                        val width = bubbleView.imageWidth.toFloat()
                        // The width relative to the group is used as both the x and y scale; a 540
                        // px bubble in a 1080 px group gives 0.5.
                        val widthScale = width / subViewGroup!!.width

                        //位置
                        val centerX = bubbleView.centerX.toDouble()
                        val xScale = centerX / subViewGroup!!.width
                        // Maps the centre from 0..1 of the width to -1..1 as 2*xScale-1, rounded
                        // to two places. A centre at 270 of 1080 gives 0.25 and then -0.5.
                        val x = BigDecimal(xScale + (xScale - 1)).setScale(2, RoundingMode.HALF_UP)
                        val centerY = bubbleView.centerY.toDouble()
                        val yScale =
                            centerY / subViewGroup!!.height
                        // Same mapping for the height, and its sign is flipped in setTransform. A
                        // centre at 270 of 1920 gives -0.72 here and 0.72 in the transform.
                        val y = BigDecimal(yScale + (yScale - 1)).setScale(2, RoundingMode.HALF_UP)

                        //角度
                        var angle = bubbleView.imageRotate % 360
                        // Reverses the sign of the rotation: 30 becomes -30 and -30 becomes 30.
                        if (angle > 0) {
                            angle *= -1
                        } else {
                            angle = Math.abs(angle)
                        }
                        //过滤小角度旋转
                        if (angle > 0 && angle < 1) {
                            // After the sign flip, only values strictly between 0 and 1 are
                            // cleared; these come from rotations between -1 and 0.
                            angle = 0f
                        }

                        // Color.parseColor throws IllegalArgumentException for a string it cannot
                        // parse, so textColor must hold a valid color string.
                        val textItemBuilder: TextItem.Builder = builder.setText(params.configure.text)
                            .setColor(Color.parseColor(params.configure.textColor))

                        //设置背景色
                        if (params.configure.textBg != null && !params.configure.textBg.equals("") && params.configure.textBgTransparent > 0
                        ) {
                            // A background is added only when its color is non-empty and its
                            // transparency is above zero.
                            textItemBuilder.setHasBgColor(true)
                                .setBgColor(Color.parseColor(params.configure.textBg))
                        }

                        //设置字体样式
                        if (params.configure.paneFontBean != null) {
                            textItemBuilder.setTypeface(params.configure.paneFontBean.typeface)
                                .setTypefaceName(params.configure.paneFontBean.name)
                        }

                        //设置描边
                        if (params.configure.textStrokeWidth > 0 && params.configure.textStrokeColor != null
                        ) {
                            // A stroke needs both a positive width and a color, and the width is
                            // passed as a float.
                            textItemBuilder.setHasStroke(true)
                                .setStrokeColor(Color.parseColor(params.configure.textStrokeColor))
                                .setStrokeWidth(params.configure.textStrokeWidth.toFloat())
                        }

                        //设置阴影
                        if (params.configure.textShadowTransparent > 0 && params.configure.textShadowColor != null
                        ) {
                            // The shadow radius is fixed at 10. Only the color and a positive
                            // transparency come from the configuration.
                            textItemBuilder.setHasShadow(true)
                                .setShadowColor(Color.parseColor(params.configure.textShadowColor))
                                .setShadowRadius(10f)
                        }

                        //设置动画
                        if (params.configure.panelAnimationBean != null) {
                            //如果字幕存在展示时间小于动画时间，则取最小值
                            val animationDurationMs: Long =
                                if (params.configure.panelAnimationBean.type == GlTextAnimationType.NONE) {
                                    // NONE gets a zero duration. Otherwise the animation lasts
                                    // 2500 ms, or the subtitle's whole span if that is shorter; a
                                    // 1800 ms subtitle animates for 1800 ms.
                                    0L
                                } else if (bubbleView.endTime - bubbleView.startTime < 2500) {
                                    bubbleView.endTime - bubbleView.startTime
                                } else {
                                    2500L
                                }
                            textItemBuilder.setAnimation(params.configure.panelAnimationBean.type)
                                .setAnimationDurationMs(animationDurationMs)
                        }

                        // Start and end come from the bubble view, not the parameters, so ranges
                        // set through setStartToEndTime by slider drags are included.
                        textItemBuilder.setStartPositionMs(bubbleView.startTime)
                            .setEndPositionMs(bubbleView.endTime)
                            .setTransform(
                                x.toFloat(),
                                y.toFloat() * -1,
                                angle.toFloat(),
                                widthScale.toFloat(),
                                widthScale.toFloat()
                            )
                        add(builder.build())
                    }
                }
            }
        }
        return textItems
    }

    fun getPath(): String? {
        return path
    }

    fun setVideoSource(path: String, transcodeWidth: Int, transcodeHeight: Int, duration: Long) {
        this.path = path
        this.timeLineView.setView(path)
        // videoDuration bounds the default range that computeTimeRange gives new subtitles.
        videoDuration = duration
        // The controller comes from the timeline after setView, so range sliders can only be added
        // once a video source is set. A seek listener set before is handed to it here.
        videoController = this.timeLineView.videoProgressController
        videoController?.setVideoProgressSeekListener(videoProgressSeekListener)
    }

    fun setVideoCurrentTime(currentTime: Long) {
        // Moves the timeline cursor, then shows only the bubbles whose range covers the new time.
        videoController?.setCurrentTimeMs(currentTime)
        updateBubbleVisibility(currentTime)
    }

    // 立即应用配置到UI
    fun setConfig(list: ArrayList<BubbleViewParams>) {
        // Each entry is added back to the cleared list through addSubtitle, which appends it.
        bubbleViewParamsList.clear()
        val size = list.size
        if (size > 0) {
            for (i in 0 until size) {
                val bubbleParams: BubbleViewParams = list[i]
                // A font from a saved draft comes without its typeface: it is loaded again from its asset.
                bubbleParams.configure.paneFontBean?.takeIf { it.typeface == null }?.let {
                    // The asset name is the part of the stored path after android_asset/; a path
                    // ending in android_asset/fonts/a.ttf loads fonts/a.ttf.
                    bubbleParams.configure.paneFontBean = PanelFontBean(it.name, it.path,
                        Typeface.createFromAsset(context.assets, it.path!!.substringAfter("android_asset/")))
                }

                // Only the last subtitle keeps its slider handles. Since addSubtitle selects each
                // new index in turn, the last one ends up selected.
                addSubtitle(bubbleParams, i == list.size - 1)
            }
        }
        // Applies the visibility rule for time 10 ms, so only subtitles whose range covers it are
        // shown.
        updateBubbleVisibility(10)
    }

    fun setVideoProgressSeekListener(listener: VideoProgressController.VideoProgressSeekListener?) {
        videoProgressSeekListener = listener
        // The listener is kept in a field as well as passed to the controller; if no video is set
        // yet, setVideoSource passes it on.
        videoController?.setVideoProgressSeekListener(listener)
    }

    private fun addSubtitle(params: BubbleViewParams, isLast: Boolean) {
        // Must run before createBubbleView. It sets default times from the cursor, a subtitle with
        // saved times then overrides them, and the slider below is built from the result.
        computeTimeRange()

        val bubbleView: BubbleView = createBubbleView(params)
        subViewGroup!!.addOperationView(bubbleView)
        // Appended after the view, so both sit at the same new last index, which the slider added
        // below also takes.
        bubbleViewParamsList.add(params)

        subEditPanelView.setTCSubtitleConfigure(params.configure)

        // set default container options
        val rangeSliderViewContainer = RangeSliderViewContainer(context)
        // The range is given as start and length; start 9000 and end 10000 give a length of 1000
        // ms.
        rangeSliderViewContainer.setRange(
            videoController!!,
            startTime,
            endTime - startTime,
            videoDuration,
            params.configure.text
        )

        if (!isLast) {
            rangeSliderViewContainer.hideHandles()
        }

        rangeSliderViewContainer.setDurationChangeListener(
            durationChangeListener
        )
        rangeSliderViewContainer.setOnClickListener(containerClickListener)
        videoController!!.addRangeSliderView(rangeSliderViewContainer)
        // The new subtitle becomes the selection by index, but the previous selection's handles
        // are left for the caller to hide.
        setCurrentSelectedPos(bubbleViewParamsList.size - 1)
    }

    private fun createBubbleView(params: BubbleViewParams): BubbleView {
        // Each subtitle gets its own freshly inflated BubbleView, with no parent attached here.
        val bubbleView: BubbleView =
            RelativeLayout.inflate(context, R.layout.layout_destroy_view, null) as BubbleView
        bubbleView.setBubbleParams(params)
        bubbleView.setEditable(true)
        if (params.configure != null) {
            // Saved times take precedence and are also written into the working startTime and
            // endTime, so the slider built by addSubtitle matches them. Without saved times, the
            // cursor-based defaults are used.
            if (params.configure!!.startTime != null) {
                this.startTime = params.configure!!.startTime!!.toLong()
                this.endTime = params.configure!!.endTime!!.toLong()
                bubbleView.setStartToEndTime(
                    params.configure!!.startTime!!.toLong(),
                    params.configure!!.endTime!!.toLong()
                )
            } else {
                bubbleView.setStartToEndTime(this.startTime, this.endTime)
            }
            bubbleView.setImageRotate(params.configure!!.rotate)
            // A centre of exactly 0,0 counts as unset and keeps the bubble's default position;
            // likewise a zero scale keeps the default scale.
            if (params.configure!!.centerX != 0f || params.configure!!.centerY != 0f) {
                bubbleView.setCenterX(params.configure!!.centerX)
                bubbleView.setCenterY(params.configure!!.centerY)
            }
            if (params.configure!!.scale != 0f) {
                bubbleView.imageScale = params.configure!!.scale
            }
        }
        bubbleView.setIOperationViewClickListener(operationListener)
        return bubbleView
    }

    private fun initViews() {
        // Inflates the panel layout into this view, so the lookups below find its children.
        View.inflate(context, R.layout.destroy_view_layout, this)

        add = findViewById(R.id.add_subtitle)
        style = findViewById(R.id.add_style)
        edit = findViewById(R.id.add_change)
        funLayout = findViewById(R.id.fun_layout)
        timeLineView = findViewById(R.id.timeline_view)

        subEditPanelView = findViewById(R.id.subEditPanelView)

        add.setOnClickListener(this)
        style.setOnClickListener(this)
        edit.setOnClickListener(this)
        subEditPanelView.setOnPanelClickListener(panelClickListener)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.add_subtitle -> {
                // Adding is ignored until both the group and a video source are set, since
                // addSubtitle needs both.
                if (subViewGroup == null || videoController == null) return
                UMPostUtils.onEvent(
                    context.applicationContext,
                    "edit_add_sub_click"
                )
                // New subtitles start with the app name as their text.
                val defaultText = resources.getString(R.string.app_name)
                val params = BubbleViewParams.createDefaultParams(defaultText)
                // Captured before addSubtitle, which moves currentSelectedPos to the new last
                // index.
                val previousPos = currentSelectedPos
                addSubtitle(params, true)
                // Hides the handles of the previously selected range, so only the added subtitle
                // shows handles; with a single subtitle there is nothing to hide.
                deselectPreviousContainer(previousPos)
            }

            // The style panel opens only when at least one subtitle exists; otherwise a short
            // toast is shown.
            R.id.add_style -> if (bubbleViewParamsList.isNotEmpty()) {
                UMPostUtils.onEvent(
                    context.applicationContext,
                    "edit_styke_click"
                )
                funLayout.visibility = INVISIBLE
                subEditPanelView.visibility = VISIBLE
            } else {
                Toast.makeText(context, "还没有添加字幕哦", Toast.LENGTH_SHORT).show()
            }

            R.id.add_change -> {
                if (bubbleViewParamsList.isEmpty()) Toast.makeText(
                    context,
                    "还没有添加字幕哦",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    //处理字幕时间范围 UI 选中
    private fun switchSelectedItem(oldPos: Int, newPos: Int) {
        // The group selection moves first. Either slider container may be missing for its index,
        // and then that step is skipped; currentSelectedPos is updated last.
        subViewGroup!!.selectOperationView(newPos)
        val oldContainer: RangeSliderViewContainer? = videoController!!.getRangeSliderView(oldPos)
        oldContainer?.hideHandles()
        val newContainer: RangeSliderViewContainer? = videoController!!.getRangeSliderView(newPos)
        newContainer?.showHandles()
        setCurrentSelectedPos(newPos)
    }

    private fun deselectPreviousContainer(previousPos: Int) {
        if (bubbleViewParamsList.size > 1) {
            val container: RangeSliderViewContainer? =
                videoController!!.getRangeSliderView(previousPos)
            container?.hideHandles()
        }
    }

    private fun setCurrentSelectedPos(currentSelectedPos: Int) {
        this.currentSelectedPos = currentSelectedPos
    }

    private fun computeTimeRange() {
        // New subtitles default to two seconds from the cursor, or from 0 without a controller,
        // clipped to the video. With a 10000 ms video, cursor 9000 gives 9000..10000 and cursor
        // 10500 gives 8000..10000.
        val cursorTime: Long = videoController?.getCurrentTimeMs() ?: 0
        startTime = cursorTime
        endTime = cursorTime + 2000
        if (startTime > videoDuration) {
            startTime = videoDuration - 2000
            endTime = videoDuration
        } else if (endTime > videoDuration) {
            endTime = videoDuration
        }
    }

    fun updateBubbleVisibility(time: Long) {
        // Treats every child of the group as an operation view. The range test includes both ends,
        // so a subtitle from 1000 to 3000 is still shown at exactly 3000.
        val count = subViewGroup?.childCount?:0
        if (count > 0) {
            for (i in 0 until count) {
                val subView = subViewGroup!!.getOperationView(i)
                if (time in subView.startTime..subView.endTime) {
                    subView.visibility = VISIBLE
                } else {
                    subView.visibility = INVISIBLE
                }
            }
        }
    }
}
