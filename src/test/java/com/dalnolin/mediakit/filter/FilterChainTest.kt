/*
 * Tests how FilterChain turns a GlFilterConfig into drawing stages. Stages are built in config key
 * order, and only some config types produce one. Setup then reorders the stages into a pipeline
 * with transitions first. The tests check type lookups in both directions and the hand-off of the
 * transition filter to a TransitionListener while drawing. They also check a pass-through chain
 * when no type yields a stage, and how the crop stage maps its rectangle once frame sizes are set.
 */
package com.dalnolin.mediakit.filter

import android.app.Application
import android.graphics.Rect
import android.util.Size
import com.dalnolin.mediakit.crop.CropFilter
import com.dalnolin.mediakit.magic.SakuraFilter
import com.dalnolin.mediakit.render.filter.GlFilterConfig
import com.dalnolin.mediakit.render.filter.GlFilterType
import com.dalnolin.mediakit.render.models.TextItem
import com.dalnolin.mediakit.transition.BounceTransition
import com.dalnolin.mediakit.util.VideoEditHelper
import com.bratalia.subtitlesadded.bean.EditVideoInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FilterChainTest {

    private val res = RuntimeEnvironment.getApplication().resources

    @Test
    fun editorConfigBuildsAChainWithTransitionsFirst() {
        // Editor settings covering a clip, a crop, a magic filter, a transition, a square canvas
        // and one text.
        val info = EditVideoInfo.EditVideoInfoConfig().apply {
            cut_right_duration = 3000.0
            tailorRect = Rect(0, 0, 10, 10)
            filterMode = GlFilterType.MAGIC_SAKURA
            transitionMode = GlFilterType.TRANSITION_BOUNCE
            canvasMode = 1f
            textItemList = arrayListOf(TextItem.Builder().setText("hi").build())
        }
        val config = VideoEditHelper.buildFilterConfig(info)
        // buildFilterConfig produces a fixed key order, with the clip entry first.
        assertEquals(listOf(GlFilterType.EDITOR_CLIP, GlFilterType.EDITOR_CROP, GlFilterType.MAGIC_SAKURA,
            GlFilterType.TRANSITION_BOUNCE, GlFilterType.EDITOR_CANVAS, GlFilterType.EDITOR_TEXT),
            config.configs.keys.toList())
        val chain = FilterChain(res, config)
        // Built in key order; editor settings other than crop get no stage
        assertEquals(listOf(CropFilter::class.java, SakuraFilter::class.java, BounceTransition::class.java),
            chain.filters.map { it.javaClass })
        chain.setup()
        // setup moves the transition ahead of crop and Sakura, and keeps those two in their order.
        assertEquals(listOf(BounceTransition::class.java, CropFilter::class.java, SakuraFilter::class.java),
            chain.pipeline.map { it.first.javaClass })
        // Each pipeline entry pairs a filter with a second value, and that value is null only on
        // the final stage.
        assertEquals(listOf(true, true, false), chain.pipeline.map { it.second != null })
        // findType undoes findFilter for every configured type, while a type that is not
        // configured gives null.
        for (type in listOf(GlFilterType.MAGIC_SAKURA, GlFilterType.TRANSITION_BOUNCE, GlFilterType.EDITOR_CROP)) {
            assertEquals(type, chain.findType(chain.findFilter(type)))
        }
        assertNull(chain.findFilter(GlFilterType.MAGIC_AIR))
        assertTrue(chain.hasTransition())

        // The first draw runs with no transition listener set.
        chain.setFrameSize(Size(64, 32), Size(64, 32))
        chain.draw(1, null)
        val seen = ArrayList<BaseFilter>()
        // The listener always reports a transition in progress, so the next draw hands it the
        // bounce filter, once.
        chain.setTransition(object : FilterChain.TransitionListener {
            override fun isTransiting() = true
            override fun doTransiting(next: BaseFilter) {
                seen.add(next)
            }
        })
        chain.draw(1, null)
        assertEquals(listOf(chain.findFilter(GlFilterType.TRANSITION_BOUNCE)), seen)
        chain.release()
        assertTrue(chain.pipeline.isEmpty())
    }

    @Test
    fun chainWithoutDrawnStagesPassesThrough() {
        // Clip and canvas give no stage of their own, so the chain holds one plain BaseFilter
        // whose type is UNKNOWN.
        val chain = FilterChain(res, GlFilterConfig.Builder().setClipRange(0, 1000).setCanvas(1f).build())
        assertEquals(1, chain.filters.size)
        val only = chain.filters.first()
        assertSame(BaseFilter::class.java, only.javaClass)
        assertEquals(GlFilterType.UNKNOWN, chain.findType(only))
        assertFalse(chain.hasTransition())
        chain.setup()
        // That single stage is also the last, so its second value is null.
        assertNull(chain.pipeline.single().second)
        chain.draw(1, null)
    }

    @Test
    fun chainOfTransitionsAloneStillDrawsTheFrameOutsideATransition() {
        // Counts calls to the chain's own onDraw.
        var drawn = 0
        // Two transitions and nothing else.
        val config = GlFilterConfig.Builder().setTransition(GlFilterType.TRANSITION_BOUNCE)
            .setTransition(GlFilterType.TRANSITION_CUBE).build()
        val chain = object : FilterChain(res, config) {
            override fun onDraw() {
                drawn++
            }
        }
        chain.setup()
        chain.setFrameSize(Size(64, 32), Size(64, 32))
        chain.draw(1, null)
        // The last transition is the output stage: it passes the frame through once
        assertEquals(1, drawn)
    }

    @Test
    fun cropStageReadsItsRectangleFromTheConfig() {
        // The rectangle sits at 20,10 and is 100x50 on a 200x100 input; width 100 / 200 and height
        // 50 / 100 give the two 0.5 values.
        val chain = FilterChain(res, GlFilterConfig.Builder().setCropRect(20, 10, 100, 50).build())
        val crop = chain.findFilter(GlFilterType.EDITOR_CROP) as CropFilter
        chain.setup()
        chain.setFrameSize(Size(200, 100), Size(100, 50))
        // x and width over 200; rows run bottom up, so the bottom edge (60 of 100) sits at 0.4
        assertArrayEquals(floatArrayOf(0.1f, 0.4f, 0.5f, 0.5f), crop.cropRegion, 1e-6f)

        // A crop key carrying a ClipRange makes the constructor throw ClassCastException when it
        // reads the crop config.
        val wrong = GlFilterConfig.Builder(mapOf(GlFilterType.EDITOR_CROP to FilterConfigs.ClipRange(0, 1))).build()
        val error = runCatching { FilterChain(res, wrong) }.exceptionOrNull()
        assertNotNull(error)
        assertTrue(error is ClassCastException)
    }
}
