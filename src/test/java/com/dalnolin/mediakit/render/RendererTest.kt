/*
 * Tests how the two renderers keep their buffers and filter in step with size changes.
 * SurfaceRenderer is drawn at one output size, then drawn again after a larger output size is set.
 * OffscreenRenderer is rendered before and after its input size changes, using a filter that
 * records its init and each input size it is given.
 */
package com.dalnolin.mediakit.render

import android.app.Application
import android.util.Size
import com.dalnolin.mediakit.filter.BaseFilter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RendererTest {

    @Test
    fun surfaceRendererBuffersFollowANewOutputSize() {
        val renderer = SurfaceRenderer(RuntimeEnvironment.getApplication().resources)
        renderer.createTexture()
        renderer.setInputSize(Size(64, 32))
        renderer.setOutputSize(Size(64, 32))
        renderer.drawOutput()
        // The new output size is set between draws, and after the next draw all three buffers have
        // it.
        renderer.setOutputSize(Size(128, 64))
        renderer.drawOutput()
        for (buffer in listOf(renderer.outputDrawer, renderer.filterOutput, renderer.overlayOutput)) {
            assertEquals(Size(128, 64), Size(buffer.width, buffer.height))
        }
        renderer.release()
    }

    @Test
    fun offscreenRendererSetsUpItsFilterAndFollowsTheInputSize() {
        val seen = ArrayList<String>()
        val filter = object : BaseFilter() {
            override fun onInit() {
                super.onInit()
                seen.add("init")
            }

            // Records the input size in its string form, such as 32x16.
            override fun onSizeChanged(inputSize: Size?, outputSize: Size?) {
                super.onSizeChanged(inputSize, outputSize)
                seen.add("$inputSize")
            }
        }
        val renderer = OffscreenRenderer(filter)
        renderer.setInputSize(Size(64, 32))
        renderer.setOutputSize(Size(128, 64))
        renderer.render(1)
        // The input size changes between renders; the drawer follows it, not the 128x64 output.
        renderer.setInputSize(Size(32, 16))
        renderer.render(1)
        assertEquals("init", seen.first())
        assertEquals("32x16", seen.last())
        assertEquals(Size(32, 16), Size(renderer.drawer.width, renderer.drawer.height))
    }
}
