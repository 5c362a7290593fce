/*
 * Hosts a subtitle editing panel in which the user types subtitle text and picks its colors,
 * transparencies, stroke width, font and entry animation. The caller hands in a SubConfigure
 * through setTCSubtitleConfigure, and the panel then edits that same object in place. Every change
 * from a color, font or animation click, or from releasing the seek bar, is written into that
 * object and then passed to the OnPanelClickListener. The two tab rows decide which controls are
 * visible, and currentStyle records which style category the color list and seek bar are editing.
 * The option lists are filled half a second after construction, so the adapters are empty until
 * then.
 */
package com.bratalia.subtitlesadded.view.sub

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalnolin.mediakit.render.text.GlTextAnimationType
import com.google.android.material.tabs.TabLayout
import com.bratalia.subtitlesadded.R
import com.bratalia.subtitlesadded.adapter.PanelAnimationAdapter
import com.bratalia.subtitlesadded.adapter.PanelColorAdapter
import com.bratalia.subtitlesadded.adapter.PanelFontAdapter
import com.bratalia.subtitlesadded.bean.sub.PanelAnimationBean
import com.bratalia.subtitlesadded.bean.sub.PanelColorBean
import com.bratalia.subtitlesadded.bean.sub.PanelFontBean
import com.bratalia.subtitlesadded.bean.sub.SubConfigure

/**
 * Implements the click callbacks of all three adapters itself, so one object receives every
 * selection and routes it into the shared configure.
 */
class SubEditPanelView : RelativeLayout, PanelColorAdapter.OnColorClickListener,
    PanelFontAdapter.OnFontClickListener,
    PanelAnimationAdapter.OnAnimationClickListener {

    private lateinit var tabOne: TabLayout
    private lateinit var tabTwo: TabLayout
    private lateinit var okButton: ImageView
    private lateinit var animationRecyclerView: RecyclerView
    private lateinit var colorRecyclerView: RecyclerView
    private lateinit var fontRecyclerView: RecyclerView
    private lateinit var animationAdapter: PanelAnimationAdapter
    private lateinit var fontAdapter: PanelFontAdapter
    private lateinit var colorAdapter: PanelColorAdapter
    private lateinit var styleLayout: RelativeLayout
    private lateinit var transparentText: TextView
    private lateinit var editText: EditText
    private lateinit var seekBar: SeekBar
    /**
     * Position of the selected tab in tabTwo, from 0 to 4. It starts at 0 to match the first tab,
     * and it is read by onColorClick and the seek bar listener to choose which configure field a
     * value goes to.
     */
    private var currentStyle = 0
    /**
     * Not set until setTCSubtitleConfigure runs. Any tab change, color, font, animation, seek or
     * OK action before that throws UninitializedPropertyAccessException.
     */
    private lateinit var configure: SubConfigure
    /**
     * Optional receiver for changes. When it is null, each edit still updates configure, but
     * nobody is notified.
     */
    private var panelClickListener: OnPanelClickListener? = null
    private val tabOneTitles = arrayListOf("样式", "动画")
    /**
     * The order of these titles must match the position cases in setStyle and in the currentStyle
     * branches, because tab positions are used directly as style indices.
     */
    private val tabTwoTitles = arrayListOf("文本", "描边", "阴影", "背景", "字体")

    /**
     * All three constructors inflate the layout and wire the listeners through initViews, so the
     * view behaves the same whether it is created in code or inflated from XML.
     */
    constructor(context: Context?) : super(context) {
        initViews()
    }

    constructor(
        context: Context?,
        attrs: AttributeSet?
    ) : super(context, attrs) {
        initViews()
    }

    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        initViews()
    }

    /**
     * Switches the shared color list and seek bar to the style category at position and loads that
     * category's current values from configure. Because of the early return, calling it with
     * position 0 while currentStyle is still 0 does nothing. The first text view therefore relies
     * on the layout defaults and on setTCSubtitleConfigure.
     */
    private fun setStyle(position: Int) {
        if (currentStyle == position) {
            return
        }
        currentStyle = position
        when (position) {
            0 -> {
                //文本
                fontRecyclerView.visibility = GONE
                colorRecyclerView.visibility = VISIBLE
                transparentText.visibility = VISIBLE
                transparentText.text = context.getString(R.string.text_transparency)
                seekBar.visibility = VISIBLE
                // Transparency values run from 0 to 250; the stroke case below uses a range of 0
                // to 8. For example, releasing the bar at 125 on the shadow tab stores
                // textShadowTransparent = 125.
                seekBar.max = 250
                seekBar.progress = configure.textTransparent
                // Only the text color case passes true as the second argument to selectColor; the
                // other three categories pass false.
                colorAdapter.selectColor(configure.textColor, true)
            }
            1 -> {
                //描边
                fontRecyclerView.visibility = GONE
                colorRecyclerView.visibility = VISIBLE
                transparentText.visibility = VISIBLE
                transparentText.text = context.getString(R.string.stroke_width)
                seekBar.visibility = VISIBLE
                seekBar.max = 8
                seekBar.progress = configure.textStrokeWidth
                colorAdapter.selectColor(configure.textStrokeColor, false)
            }
            2 -> {
                //阴影
                fontRecyclerView.visibility = GONE
                colorRecyclerView.visibility = VISIBLE
                transparentText.visibility = VISIBLE
                transparentText.text = context.getString(R.string.transparency)
                seekBar.visibility = VISIBLE
                seekBar.max = 250
                seekBar.progress = configure.textShadowTransparent
                colorAdapter.selectColor(configure.textShadowColor, false)
            }
            3 -> {
                //背景
                fontRecyclerView.visibility = GONE
                colorRecyclerView.visibility = VISIBLE
                transparentText.visibility = VISIBLE
                transparentText.text = context.getString(R.string.transparency)
                seekBar.visibility = VISIBLE
                seekBar.max = 250
                seekBar.progress = configure.textBgTransparent
                colorAdapter.selectColor(configure.textBg, false)
            }
            else -> {
                //字体
                colorRecyclerView.visibility = INVISIBLE
                transparentText.visibility = INVISIBLE
                seekBar.visibility = INVISIBLE
                fontRecyclerView.visibility = VISIBLE
                fontAdapter.selectFont(configure.paneFontBean)
            }
        }
    }

    /**
     * Writes the clicked color into the field for the current category. The empty entry placed
     * first by loadColors is turned into null. When currentStyle is 4, no branch matches and only
     * the listener is notified.
     */
    override fun onColorClick(color: String, view: View) {
        val colorConvert = if (color == "") {
            null
        } else {
            color
        }
        when (currentStyle) {
            0 -> configure.textColor = colorConvert
            1 -> configure.textStrokeColor = colorConvert
            2 -> configure.textShadowColor = colorConvert
            3 -> configure.textBg = colorConvert
        }
        if (panelClickListener != null) {
            panelClickListener!!.onConfigureChanged(configure)
        }
    }

    /**
     * Picking the entry named "none" clears the font to null, and any other entry stores the
     * clicked bean itself.
     */
    override fun onFontClick(panelFontBean: PanelFontBean, view: View) {
        if (panelFontBean.name == "none") {
            configure.paneFontBean = null
        } else {
            configure.paneFontBean = panelFontBean
        }
        if (panelClickListener != null) {
            panelClickListener!!.onConfigureChanged(configure)
        }
    }

    /**
     * The NONE animation type stores null instead of a bean, so "no animation" is always
     * represented as null in configure.
     */
    override fun onAnimationClick(panelAnimation: PanelAnimationBean, view: View) {
        if (panelAnimation.type == GlTextAnimationType.NONE) {
            configure.panelAnimationBean = null
        } else {
            configure.panelAnimationBean = panelAnimation
        }
        if (panelClickListener != null) {
            panelClickListener!!.onConfigureChanged(configure)
        }
    }

    /**
     * Inflates the layout into this view, finds the child views and attaches adapters and
     * listeners. The tabs are added before their listeners, so the automatic selection of each
     * first tab does not reach onTabSelected or setStyle.
     */
    private fun initViews() {

        inflate(context, R.layout.layout_sub_edit_panel, this)
        editText = findViewById(R.id.panel_edit)
        tabOne = findViewById(R.id.panel_one_tab)
        tabTwo = findViewById(R.id.panel_two_tab)
        okButton = findViewById(R.id.panel_ok)
        styleLayout = findViewById(R.id.style_layout)
        transparentText = findViewById(R.id.transparent_text)
        animationRecyclerView = findViewById(R.id.panel_animation_recyclerView)
        fontRecyclerView = findViewById(R.id.panel_font_recyclerView)
        seekBar = findViewById(R.id.transparent_seekbar)
        // Fonts and animations are shown in two-column grids, and colors in a horizontal row.
        fontRecyclerView.layoutManager = GridLayoutManager(context, 2)
        fontAdapter = PanelFontAdapter()
        fontRecyclerView.setHasFixedSize(true)
        fontRecyclerView.adapter = fontAdapter
        fontAdapter.setPanelFontOnClickListener(this)
        animationRecyclerView.layoutManager = GridLayoutManager(context, 2)
        animationRecyclerView.setHasFixedSize(true)
        animationAdapter = PanelAnimationAdapter()
        animationRecyclerView.adapter = animationAdapter
        animationAdapter.setPanelAnimationOnClickListener(this)
        colorRecyclerView = findViewById(R.id.panel_color_recyclerView)
        colorRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        colorAdapter = PanelColorAdapter()
        colorRecyclerView.adapter = colorAdapter
        colorAdapter.setPanelColorOnClickListener(this)
        for (title in tabOneTitles) {
            val tab: TabLayout.Tab = tabOne.newTab()
            tab.text = title
            tabOne.addTab(tab)
        }
        for (title in tabTwoTitles) {
            val tab: TabLayout.Tab = tabTwo.newTab()
            tab.text = title
            tabTwo.addTab(tab)
        }
        // Position 0 shows the style controls. Any other position shows the animation grid and
        // highlights the animation currently stored in configure.
        tabOne.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tab.position == 0) {
                    animationRecyclerView.visibility = GONE
                    tabTwo.visibility = VISIBLE
                    styleLayout.visibility = VISIBLE
                } else {
                    animationRecyclerView.visibility = VISIBLE
                    tabTwo.visibility = GONE
                    styleLayout.visibility = GONE
                    animationAdapter.selectAnimation(configure.panelAnimationBean)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        tabTwo.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Hands the tab position straight to setStyle, which ignores a repeat of the
                // current position.
                setStyle(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            // The value is committed only when the finger lifts, so one drag produces a single
            // configure update and a single listener call rather than one for each progress step.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                when (currentStyle) {
                    0 -> configure.textTransparent = seekBar.progress
                    1 -> configure.textStrokeWidth = seekBar.progress
                    2 -> configure.textShadowTransparent = seekBar.progress
                    3 -> configure.textBgTransparent = seekBar.progress
                }
                if (panelClickListener != null) {
                    panelClickListener!!.onConfigureChanged(configure)
                }
            }
        })
        // Hides the soft keyboard for this view's window before checking the typed text.
        okButton.setOnClickListener {
            val inputMethodManager =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
            val text = editText.text.toString()
            // The edited text must be non-blank when trimmed; only then is the new text stored.
            if (text.trim().isNotEmpty()) {
                // The untrimmed text is stored, so leading and trailing spaces are kept. The
                // listener gets onConfigureChanged before onPanelDone.
                configure.text = text
                if (panelClickListener != null) {
                    panelClickListener!!.onConfigureChanged(configure)
                }
                if (panelClickListener != null) {
                    panelClickListener!!.onPanelDone()
                }
            } else {
                // Blank input leaves configure.text unchanged, shows a short toast and keeps the
                // panel open.
                Toast.makeText(context, "请输入文字", Toast.LENGTH_SHORT).show()
            }
        }
        // The three lists are filled 500 ms after initialization and not right away. This includes
        // loading the font typefaces from assets, and until then the recycler views have no items.
        postDelayed(Runnable {
            loadColors()
            loadAnimations()
            loadFonts()
        }, 500)
    }

    /**
     * Builds the fixed animation choices, with the "none" entry first, and replaces the adapter's
     * data with them.
     */
    private fun loadAnimations() {

        val animations = ArrayList<PanelAnimationBean>().apply {
            add(PanelAnimationBean("none", GlTextAnimationType.NONE))
            add(PanelAnimationBean("fade_in_i", GlTextAnimationType.FADE_IN_I))
            add(PanelAnimationBean("fade_in_ii", GlTextAnimationType.FADE_IN_II))
            add(PanelAnimationBean("wipe_left_in", GlTextAnimationType.WIPE_LEFT_IN))
            add(PanelAnimationBean("wipe_right_in", GlTextAnimationType.WIPE_RIGHT_IN))
            add(PanelAnimationBean("wipe_up_in", GlTextAnimationType.WIPE_UP_IN))
            add(PanelAnimationBean("wipe_down_in", GlTextAnimationType.WIPE_DOWN_IN))
            add(PanelAnimationBean("typer_i", GlTextAnimationType.TYPER_I))
            add(PanelAnimationBean("typer_ii", GlTextAnimationType.TYPER_II))
            add(PanelAnimationBean("slide_left_in", GlTextAnimationType.SLIDE_LEFT_IN))
            add(PanelAnimationBean("slide_right_in", GlTextAnimationType.SLIDE_RIGHT_IN))
            add(PanelAnimationBean("slide_up_in", GlTextAnimationType.SLIDE_UP_IN))
            add(PanelAnimationBean("slide_down_in", GlTextAnimationType.SLIDE_DOWN_IN))
            add(PanelAnimationBean("spiral_in", GlTextAnimationType.SPIRAL_IN))
            add(PanelAnimationBean("enlarge_in", GlTextAnimationType.ENLARGE_IN))
            add(PanelAnimationBean("shrink_in", GlTextAnimationType.SHRINK_IN))
            add(PanelAnimationBean("open_in", GlTextAnimationType.OPEN_IN))
            add(PanelAnimationBean("character_spiral_in", GlTextAnimationType.CHARACTER_SPIRAL_IN))
            add(PanelAnimationBean("rotate", GlTextAnimationType.ROTATE))
            add(PanelAnimationBean("twinkle", GlTextAnimationType.TWINKLE))
            add(PanelAnimationBean("character_shaking", GlTextAnimationType.CHARACTER_SHAKING))
            add(PanelAnimationBean("circle_scan_in", GlTextAnimationType.CIRCLE_SCAN_IN))
            add(PanelAnimationBean("fault_twinkle", GlTextAnimationType.FAULT_TWINKLE))
            add(PanelAnimationBean("spin_fly_in", GlTextAnimationType.SPIN_FLY_IN))
        }

        animationAdapter.replaceData(animations)
    }

    /**
     * The first entry, with an empty string, is the "no color" choice that onColorClick turns into
     * null. The rest are hex color strings.
     */
    private fun loadColors() {
        val colors = ArrayList<PanelColorBean>().apply {
            add(PanelColorBean(""))
            add(PanelColorBean("#FFFFFF"))
            add(PanelColorBean("#D6D6D6"))
            add(PanelColorBean("#ADADAD"))
            add(PanelColorBean("#666666"))
            add(PanelColorBean("#000000"))
            add(PanelColorBean("#FFCFCF"))
            add(PanelColorBean("#FE9695"))
            add(PanelColorBean("#FE5858"))
            add(PanelColorBean("#F40000"))
            add(PanelColorBean("#A10000"))
            add(PanelColorBean("#FED5B7"))
            add(PanelColorBean("#FFAB74"))
            add(PanelColorBean("#FF8C56"))
            add(PanelColorBean("#FB6B24"))
            add(PanelColorBean("#D93E00"))
            add(PanelColorBean("#FFFCDD"))
            add(PanelColorBean("#FFDC35"))
            add(PanelColorBean("#006000"))
            add(PanelColorBean("#28FF28"))
            add(PanelColorBean("#6F00D2"))
            add(PanelColorBean("#9F35FF"))
            add(PanelColorBean("#0000C6"))
            add(PanelColorBean("#2828FF"))
            add(PanelColorBean("#0072E3"))
            add(PanelColorBean("#AE00AE"))
            add(PanelColorBean("#D200D2"))
            add(PanelColorBean("#FF00FF"))
            add(PanelColorBean("#BF0060"))
            add(PanelColorBean("#FF0080"))
            add(PanelColorBean("#6F00D2"))
            add(PanelColorBean("#B15BFF"))
        }

        colorAdapter.replaceData(colors)
    }

    /**
     * Each font entry holds an asset URL and a Typeface loaded from the same asset path.
     * Typeface.createFromAsset throws if an asset file cannot be loaded, which would abort this
     * delayed load. The first entry, named "none", has no path and no typeface.
     */
    private fun loadFonts() {

        val fonts = ArrayList<PanelFontBean>().apply {
            add(PanelFontBean("none", null, null))
            add(PanelFontBean("Kuhei", "file:///android_asset/fonts/Kuhei.ttf"
                ,
                Typeface.createFromAsset(context.assets, "fonts/Kuhei.ttf")))
            add(PanelFontBean("YouSheBiaoTiHei", "file:///android_asset/fonts/YouSheBiaoTiHei.ttf",
                Typeface.createFromAsset(context.assets, "fonts/YouSheBiaoTiHei.ttf")))
            add(PanelFontBean("ZCOOL_Kuaile", "file:///android_asset/fonts/ZCOOL_Kuaile.ttf",
                Typeface.createFromAsset(context.assets, "fonts/ZCOOL_Kuaile.ttf")))
            add(PanelFontBean(
                "ZiTiQuanXinYiGuanHeiTi",
                "file:///android_asset/fonts/ZiTiQuanXinYiGuanHeiTi.ttf",
                Typeface.createFromAsset(context.assets, "fonts/ZiTiQuanXinYiGuanHeiTi.ttf")))
            add(PanelFontBean("Zhi_Mang_Xing", "file:///android_asset/fonts/Zhi_Mang_Xing.ttf",
                Typeface.createFromAsset(context.assets, "fonts/Zhi_Mang_Xing.ttf")))
        }

        fontAdapter.replaceData(fonts)

    }

    fun setOnPanelClickListener(panelClickListener: OnPanelClickListener) {
        this.panelClickListener = panelClickListener
    }

    /**
     * Shows the configure's text in the edit field and keeps a reference to the object itself, not
     * a copy, so later edits change the caller's instance directly. Only the text color selection
     * is refreshed here; the other categories refresh when their tab is selected.
     */
    fun setTCSubtitleConfigure(configure: SubConfigure) {
        editText.setText(configure.text)
        this.configure = configure
        colorAdapter.selectColor(configure.textColor, true)
    }

    /**
     * Every callback receives the same SubConfigure instance that was passed to
     * setTCSubtitleConfigure.
     */
    interface OnPanelClickListener {
        /**
         * 更新字幕的配置
         */
        fun onConfigureChanged(configure: SubConfigure)

        /**
         * 面板完成
         *
         */
        fun onPanelDone()
    }
}
