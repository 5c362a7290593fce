/*
 * OpenGL ES 2.0 helpers for building shader programs, uploading textures and vertex buffers, and
 * reading framebuffer pixels back into a Bitmap or JPEG, all on the thread holding the current GL
 * context. loadShader output feeds createProgram, and toFloatBuffer output feeds createVbo and
 * uploadVbo. deleteTextures resets ids to -1, the value loadTexture takes as a request for a new
 * texture.
 */
package com.dalnolin.mediakit.util2;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

public class GlUtil {

  public static int createProgram(int vertexShader, int fragShader) {
    int program = GLES20.glCreateProgram();
    if (program == 0) throw new RuntimeException("Could not create program");
    GLES20.glAttachShader(program, vertexShader);
    GLES20.glAttachShader(program, fragShader);
    GLES20.glLinkProgram(program);
    final int[] linkStatus = new int[1];
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
    // Deleting after the link only flags the shaders; GL frees them when the program is deleted.
    // The caller's shader ids are gone after both success and failure.
    GLES20.glDeleteShader(vertexShader);
    GLES20.glDeleteShader(fragShader);
    // A failed link cannot succeed again with the same shaders, so it throws with the log.
    if (linkStatus[0] != GLES20.GL_TRUE) {
      // The info log is read before the program is deleted, because it is lost with the program.
      String log = GLES20.glGetProgramInfoLog(program);
      GLES20.glDeleteProgram(program);
      throw new RuntimeException("Could not link program: " + log);
    }
    return program;
  }

  /**
   * existingTexture of -1 allocates a new texture; any other value overwrites that texture in place, so
   * the bitmap must fit inside its existing size.
   */
  public static int loadTexture(Bitmap bitmap, int existingTexture, boolean recycle) {
    int[] texture = new int[1];
    if (existingTexture == -1) {
      GLES20.glGenTextures(1, texture, 0);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
      GLES20.glTexParameterf(
          GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexParameterf(
          GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexParameterf(
          GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
      GLES20.glTexParameterf(
          GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
      // texImage2D sizes the texture from the bitmap, whereas texSubImage2D below writes at offset
      // 0,0 into the existing storage.
      GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    } else {
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, existingTexture);
      GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
      texture[0] = existingTexture;
    }
    // GL has already copied the pixels by this point, so the texture no longer needs the bitmap.
    if (recycle) bitmap.recycle();
    return texture[0];
  }

  public static int loadShader(String shader, int type) {
    final int[] compiled = new int[1];
    int shaderId = GLES20.glCreateShader(type);
    GLES20.glShaderSource(shaderId, shader);
    GLES20.glCompileShader(shaderId);
    GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, compiled, 0);
    // The same source fails the same way again, so a failed compile logs why and throws.
    if (compiled[0] == 0) {
      Log.d("Load Shader Failed", "Compilation\n" + GLES20.glGetShaderInfoLog(shaderId));
      GLES20.glDeleteShader(shaderId);
      throw new RuntimeException("Could not compile shader of type " + type);
    }
    return shaderId;
  }

  public static int createVbo(FloatBuffer buffer) {
    int[] ret = new int[1];
    GLES20.glGenBuffers(1, ret, 0);
    uploadVbo(ret[0], buffer);
    return ret[0];
  }

  public static int createVboFromArray(float[] data) {
    FloatBuffer buffer = toFloatBuffer(data);
    return createVbo(buffer);
  }

  public static Bitmap readBitmap(int left, int bottom, int width, int height) {
    // Needs 4 bytes per RGBA pixel, so a 100x50 region needs 20,000 bytes. left and bottom use
    // GL's bottom-left origin.
    ByteBuffer pixels =
        ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
    pixels.rewind();
    // glReadPixels writes the lowest row first and copyPixelsFromBuffer fills from the top, so the
    // bitmap's first row is the region's bottom row. The RGBA byte order matches the in-memory
    // layout of ARGB_8888, so no channel swap is needed.
    GLES20.glReadPixels(
        left, bottom, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
    pixels.rewind();
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.copyPixelsFromBuffer(pixels);
    return bitmap;
  }

  public static void setTextureParams(int target, int mag, int min) {
    GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, mag);
    GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, min);
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
  }

  public static void writeJpeg(int l, int b, int w, int h, OutputStream outputStream) {
    Bitmap bitmap = readBitmap(l, b, w, h);
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
    bitmap.recycle();
    // The stream is owned here: it is flushed and closed even though the caller created it, and IO
    // errors are only printed.
    try {
      outputStream.flush();
      outputStream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public static void saveJpeg(int l, int b, int w, int h, String path) {
    try {
      // If the file cannot be opened, the error is printed and nothing is written.
      writeJpeg(l, b, w, h, new BufferedOutputStream(new FileOutputStream(path)));
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
  }

  public static void uploadVbo(int id, FloatBuffer data) {
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, id);
    // The size is capacity * 4 bytes, so the buffer must hold all its floats from position 0, as
    // toFloatBuffer leaves it. Unbinding afterwards leaves GL_ARRAY_BUFFER at 0.
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.capacity() * 4, data, GLES20.GL_STATIC_DRAW);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
  }

  public static void deleteTextures(int[] textures) {
    GLES20.glDeleteTextures(textures.length, textures, 0);
    Arrays.fill(textures, -1);
  }

  public static FloatBuffer toFloatBuffer(float[] data) {
    FloatBuffer buffer =
        ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    // put moves the position to the end, so it is reset to 0 for GL to read from the start.
    buffer.put(data).position(0);
    return buffer;
  }
}
