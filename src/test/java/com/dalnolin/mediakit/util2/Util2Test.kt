/*
 * Tests the util2 helpers: ResourceUtil reading raw resource text, GlUtil throwing when a shader
 * fails to compile or a program fails to link, and the AspectRatio fit and fill scales.
 * FailingGLES20 is a Robolectric shadow of GLES20 that writes 0 for every shader and program
 * status query. Only the test that names it in @Config uses it.
 */
package com.dalnolin.mediakit.util2

import android.content.res.Resources
import android.opengl.GLES20
import android.util.Size
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** A driver that rejects every shader and program, as it does a broken one. */
@Implements(GLES20::class)
class FailingGLES20 {
    companion object {
        @JvmStatic
        @Implementation
        fun glCreateProgram() = 1

        @JvmStatic
        @Implementation
        fun glGetShaderiv(shader: Int, pname: Int, params: IntArray, offset: Int) {
            // A status of 0 is GL_FALSE, which marks the compile as failed.
            params[offset] = 0
        }

        @JvmStatic
        @Implementation
        fun glGetProgramiv(program: Int, pname: Int, params: IntArray, offset: Int) {
            params[offset] = 0
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class Util2Test {

    @Test
    fun rawResourceIsReadLineByLine() {
        val app = RuntimeEnvironment.getApplication().resources
        @Suppress("DEPRECATION")
        val res = object : Resources(app.assets, app.displayMetrics, app.configuration) {
            override fun openRawResource(id: Int) = "void main() {\n}".byteInputStream()
        }
        // Each line is expected to come back followed by "\n", including the last line, which had
        // none in the source.
        assertEquals("void main() {\n}\n", ResourceUtil.readRawResource(res, 1))
    }

    @Test
    @Config(shadows = [FailingGLES20::class])
    fun shaderThatFailsToCompileOrLinkThrows() {
        assertThrows(RuntimeException::class.java) { GlUtil.loadShader("void main() {", GLES20.GL_VERTEX_SHADER) }
        assertThrows(RuntimeException::class.java) { GlUtil.createProgram(1, 2) }
    }

    @Test
    fun scalesFollowTheSourceAspectAndRotation() {
        val wide = Size(1920, 1080)
        // Source 1920×1080 in a 500×500 target at 0°: fit gives x = 1920/1080 ≈ 1.778 and y = 1,
        // while fill gives x = 1 and y = 1080/1920 = 0.5625.
        assertArrayEquals(floatArrayOf(1920f / 1080f, 1f), AspectRatio.getFitScale(0, wide, Size(500, 500)), 1e-4f)
        assertArrayEquals(floatArrayOf(1f, 1080f / 1920f), AspectRatio.getFillScale(0, wide, Size(500, 500)), 1e-4f)
        // Rotated 90° or 270°, the source reads as 1080×1920, the same as the target, so both
        // scales are 1.
        assertArrayEquals(floatArrayOf(1f, 1f), AspectRatio.getFitScale(90, wide, Size(1080, 1920)), 1e-4f)
        assertArrayEquals(floatArrayOf(1f, 1f), AspectRatio.getFillScale(270, wide, Size(1080, 1920)), 1e-4f)
    }
}
