/*
 * Wraps MediaCodec buffer calls so that an IllegalStateException is caught instead of thrown. Each
 * public call delegates to a WithRetry twin with 20 attempts. The twin calls itself again with one
 * fewer attempt after a sleep, but only on API level 21 (Lollipop) or older. Otherwise it logs and
 * returns -1, returns null or returns nothing. A null codec short-circuits to the same failure
 * value without logging.
 */
package com.dalnolin.mediakit.util2;

import android.media.MediaCodec;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;

public class CodecUtil {
  public static final String TAG = "d";

  /**
   * 获取输入缓冲区
   *
   * @param codec 媒体编解码器
   * @param timeoutUs 超时时间
   * @return >=0 正确返回结果     -1 错误结果
   */
  public static int dequeueInputBuffer(MediaCodec codec, long timeoutUs) {
    // Returns the buffer index, or -1 for a null codec or a failure. -1 is also
    // MediaCodec.INFO_TRY_AGAIN_LATER, which the codec returns when the timeout passes, so callers
    // cannot tell these cases apart.
    return dequeueInputBufferWithRetry(codec, timeoutUs, 20);
  }

  public static int dequeueInputBufferWithRetry(
      MediaCodec codec, long timeoutUs, int retryTimes) {
    if (codec == null) {
      return -1;
    }
    try {
      return codec.dequeueInputBuffer(timeoutUs);
    } catch (IllegalStateException e) {
      // MediaCodec.CodecException extends IllegalStateException, so it is caught here too. Each
      // retry sleeps 10,000 ms, so 20 retries can block the calling thread for about 200 seconds
      // before giving up.
      if (retryTimes > 0 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
        sleepQuietly(10_000);
        // Recursion depth is bounded by retryTimes, which drops by one per call until it reaches 0
        // and the error is logged.
        return dequeueInputBufferWithRetry(codec, timeoutUs, retryTimes - 1);
      }
      Log.w(TAG, "dequeueInputBuffer error: " + e.getMessage());
    }
    return -1;
  }

  /**
   * 获取输出 {@link MediaCodec.BufferInfo}
   *
   * @param codec 媒体编解码器
   * @param bufferInfo 针对输出媒体 {@link MediaCodec#dequeueOutputBuffer(MediaCodec.BufferInfo, long)}
   * @param timeoutUs 超时时间
   * @return {@link MediaCodec#dequeueOutputBuffer(MediaCodec.BufferInfo, long)} 的结果，出错返回 -1
   */
  public static int dequeueOutputBuffer(
      MediaCodec codec, MediaCodec.BufferInfo bufferInfo, long timeoutUs) {
    return dequeueOutputBufferWithRetry(codec, bufferInfo, timeoutUs, 20);
  }

  public static int dequeueOutputBufferWithRetry(
      MediaCodec codec, MediaCodec.BufferInfo bufferInfo, long timeoutUs, int retryTimes) {
    if (codec == null) {
      return -1;
    }
    try {
      // Besides buffer indexes, the codec returns negative INFO_ codes here, such as output format
      // or buffers changed, and they pass straight through to the caller.
      return codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
    } catch (IllegalStateException e) {
      if (retryTimes > 0 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
        sleepQuietly(10_000);
        return dequeueOutputBufferWithRetry(codec, bufferInfo, timeoutUs, retryTimes - 1);
      }
      Log.w(TAG, "dequeueOutputBuffer error: " + e.getMessage());
    }
    return -1;
  }

  /**
   * 获取输入缓冲区 ByteBuffer
   *
   * @param codec 媒体编解码器
   * @param index 输入缓冲区索引 {@link #dequeueInputBuffer(MediaCodec, long)}
   * @return ByteBuffer 输入字节流
   */
  public static ByteBuffer getInputBuffer(MediaCodec codec, int index) {
    return getInputBufferWithRetry(codec, index, 20);
  }

  public static ByteBuffer getInputBufferWithRetry(
      MediaCodec codec, int index, int retryTimes) {
    if (codec == null) {
      return null;
    }
    try {
      // index must come from a successful dequeueInputBuffer. A null return means a null codec or
      // a logged failure, so callers must check it before writing.
      return codec.getInputBuffer(index);
    } catch (IllegalStateException e) {
      if (retryTimes > 0 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
        sleepQuietly(10_000);
        return getInputBufferWithRetry(codec, index, retryTimes - 1);
      }
      Log.w(TAG, "getInputBuffer error: " + e.getMessage());
    }
    return null;
  }

  /**
   * Thread.sleep takes milliseconds. An interrupt just ends the sleep early, and the thread's
   * interrupted status is left cleared.
   */
  public static void sleepQuietly(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException ignored) {
    }
  }

  /**
   * 发送输入缓冲区size大小，用作送解码器解码
   *
   * @param codec MediaCodec
   * @param index 对应 dequeueInputBuffer 返回的 index,即 {@link
   *     CodecUtil#dequeueInputBuffer(MediaCodec, long)}
   * @param offset 偏移量
   * @param size size
   * @param presentationTimeUs pts
   * @param flag flags
   */
  public static void queueInputBuffer(
      final MediaCodec codec,
      int index,
      int offset,
      int size,
      long presentationTimeUs,
      int flag) {
    queueInputBufferWithRetry(codec, index, offset, size, presentationTimeUs, flag, 20);
  }

  public static void queueInputBufferWithRetry(
      final MediaCodec codec,
      int index,
      int offset,
      int size,
      long presentationTimeUs,
      int flag,
      int retryTimes) {
    if (codec == null) {
      return;
    }
    try {
      codec.queueInputBuffer(index, offset, size, presentationTimeUs, flag);
    } catch (IllegalStateException e) {
      // The void variants carry on silently after retries: only the final failure is logged, and
      // the caller gets no signal either way.
      if (retryTimes > 0 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
        sleepQuietly(10_000);
        queueInputBufferWithRetry(
            codec, index, offset, size, presentationTimeUs, flag, retryTimes - 1);
      } else {
        Log.w(TAG, "queueInputBuffer error: " + e.getMessage());
      }
    }
  }

  /**
   * 释放输出缓冲区资源
   *
   * @param codec MediaCodec
   * @param index index
   * @param render render
   */
  public static void releaseOutputBuffer(final MediaCodec codec, int index, boolean render) {
    releaseOutputBufferWithRetry(codec, index, render, 20);
  }

  public static void releaseOutputBufferWithRetry(
      final MediaCodec codec, int index, boolean render, int retryTimes) {
    if (codec == null) {
      return;
    }
    try {
      // render true sends the buffer to the codec's output surface; false just returns it to the
      // codec.
      codec.releaseOutputBuffer(index, render);
    } catch (IllegalStateException e) {
      if (retryTimes > 0 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
        sleepQuietly(10_000);
        releaseOutputBufferWithRetry(codec, index, render, retryTimes - 1);
      } else {
        Log.w(TAG, "releaseOutputBuffer error: " + e.getMessage());
      }
    }
  }

  /**
   * 获取输出缓冲区 ByteBuffer
   *
   * @param codec 媒体编解码器
   * @param index 输出缓冲区索引 {@link #dequeueOutputBuffer(MediaCodec, MediaCodec.BufferInfo, long)}
   * @return ByteBuffer 输出字节流
   */
  public static ByteBuffer getOutputBuffer(MediaCodec codec, int index) {
    return getOutputBufferWithRetry(codec, index, 20);
  }

  public static ByteBuffer getOutputBufferWithRetry(
      MediaCodec codec, int index, int retryTimes) {
    if (codec == null) {
      return null;
    }
    try {
      // The returned buffer belongs to the codec and is valid only until releaseOutputBuffer is
      // called with the same index.
      return codec.getOutputBuffer(index);
    } catch (IllegalStateException e) {
      if (retryTimes > 0 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
        sleepQuietly(10_000);
        return getOutputBufferWithRetry(codec, index, retryTimes - 1);
      }
      Log.w(TAG, "getOutputBuffer error: " + e.getMessage());
    }
    return null;
  }
}
