/*
 * Draws subtitles with SubtitleBitmapRenderer under Robolectric's native graphics mode, so real
 * pixels can be read back. One test binds red text on a blue background and checks the pixel
 * colours, an alpha near 200 in the background and a null second render. The other supplies a
 * 300×200 bitmap and checks that fitTextSize shrinks the text below maxTextSize and that
 * layoutLines wraps it into lines that fit.
 */
package com.dalnolin.mediakit.subtitle

import android.graphics.Bitmap
import android.graphics.Color
import com.dalnolin.mediakit.subtitle.render.SubtitleBitmapRenderer
import com.dalnolin.mediakit.subtitle.render.SubtitleItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SubtitleBitmapRendererTest {

    @Test
    fun textIsDrawnInItsColourOverItsBackground() {
        val item = SubtitleItem.fromText("Hello")
        item.config.textColor = "#FF0000"
        item.config.textBg = "#0000FF"
        val renderer = SubtitleBitmapRenderer()
        renderer.bind(item)
        val bitmap = renderer.render()!!
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // At least one pixel must be fully opaque red, the text colour.
        assertTrue(pixels.any { it == Color.RED })
        val corner = bitmap.getPixel(bitmap.width - 1, 0)
        // The top-right corner is background, and its alpha is expected within 1 of 200.
        assertEquals(200f, Color.alpha(corner).toFloat(), 1f)
        // OR-ing full alpha into both sides compares only the RGB part, so the blue is checked
        // apart from the alpha checked above.
        assertEquals(Color.BLUE or (0xFF shl 24), corner or (0xFF shl 24))
        // the source bitmap is recycled by the first render
        assertNull(renderer.render())
    }

    @Test
    fun longTextShrinksAndWrapsInsideAGivenBitmap() {
        val item = SubtitleItem.fromText("a subtitle line long enough to wrap")
        item.bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        val renderer = SubtitleBitmapRenderer()
        renderer.bind(item)
        renderer.paint.textSize = renderer.fitTextSize(renderer.text)
        // The lines are sorted by y, so the join below reads them top to bottom.
        val lines = renderer.layoutLines().sortedBy { it.y }
        assertTrue(renderer.paint.textSize < renderer.maxTextSize)
        assertTrue(lines.size > 1)
        // Joining the lines must give back the whole text, so wrapping neither drops nor adds
        // characters.
        assertEquals(renderer.text, lines.joinToString("") { it.text })
        lines.forEach {
            assertTrue(renderer.paint.measureText(it.text) <= 300)
            // Each line must fit the 300 px width, and its baseline must lie within the 200 px
            // height.
            assertTrue(it.y in 0f..200f)
        }
    }
}
