/*
 * Static helpers for 16-bit little-endian PCM in ByteBuffers. They sum samples so the result bends
 * toward the limits instead of wrapping, convert to and from unsigned 8-bit samples, and scale
 * volume. They also pick every second sample, resample by linear interpolation and mix two buffers
 * in place. Reads go through views or absolute indices, so input positions stay put, but the
 * inputs' byte order is set to little-endian.
 */
package com.dalnolin.mediakit.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class AudioBufferUtils {
    /**
     * Same-sign values are combined as a + b minus their product over the limit, so the sum
     * approaches the limit but never passes it. The intermediate (short) cast may wrap, but the
     * final cast recovers the true value. Example: 16384 + 16384 gives 32768 - 8192 = 24576.
     * Opposite signs or a zero cannot overflow, so those values are just added.
     */
    public static short addSamples(short a, short b) {
        if (a < 0 && b < 0) {
            short result = (short) (a + b);
            int product = a * b;
            return (short) (result - product / Short.MIN_VALUE);
        } else if (a > 0 && b > 0) {
            short result = (short) (a + b);
            int product = a * b;
            return (short) (result - product / Short.MAX_VALUE);
        } else {
            return (short) (a + b);
        }
    }

    public static short fromPcm8(byte pcm8bit) {
        // 8-bit PCM is unsigned and centred at 128.
        int c = (pcm8bit & 0xFF) - 0x7F - 1;
        // The factor is 1/127, so 127 maps to Short.MAX_VALUE; -128 would scale past
        // Short.MIN_VALUE and is clamped to it.
        c = round(c * 0.007874015748031496 * Short.MAX_VALUE);
        return (short) Math.max(c, Short.MIN_VALUE);
    }

    public static byte toPcm8(short pcm16bit) {
        // The arithmetic shift keeps the top byte (-128..127), and adding 128 makes it unsigned;
        // the low byte is dropped. Example: 32767 gives 127 + 128 = 255, stored as 0xFF.
        return (byte) ((pcm16bit >> 8) + 0x7F + 1);
    }

    /**
     * Rounds half away from zero.
     */
    public static int round(double value) {
        // The cast truncates toward zero, so the 0.5 offset has to follow the sign: -2.5 becomes
        // -3.0 and then -3.
        if (value >= 0) {
            return (int) (value + 0.5);
        } else {
            return (int) (value - 0.5);
        }
    }

    /**
     * Keeps the second of each pair of 16-bit samples, so 8 bytes L0 R0 L1 R1 give 4 bytes R0 R1.
     * Writes go through a view, so the result's position stays at 0. Null comes back as null.
     */
    public static ByteBuffer takeRightChannel(ByteBuffer buffer) {
        if (buffer != null) {
            ByteBuffer newBuffer = ByteBuffer.allocateDirect(buffer.remaining() / 2);
            ShortBuffer newShorts = newBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            ShortBuffer shorts = buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            for (int i = 0; i < newShorts.capacity(); i++) {
                newShorts.put(shorts.get(i * 2 + 1));
            }
            return newBuffer;
        } else {
            return buffer;
        }
    }

    /**
     * A sampleSize of 2 is scaled directly; any other value treats each byte as unsigned 8-bit via
     * fromPcm8 and toPcm8. The int-by-float product truncates toward zero, so 1001 at volume 0.5
     * becomes 500, and results are clamped to the short range.
     */
    public static ByteBuffer scaleVolume(ByteBuffer buffer, int sampleSize, float volume) {
        ByteBuffer newBuffer = ByteBuffer.allocateDirect(buffer.remaining());
        if (sampleSize == 2) {
            ShortBuffer shorts = buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            ShortBuffer newShorts = newBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            for (int i = 0; i < buffer.remaining() / 2; i++) {
                int newSample = shorts.get(i);
                newSample *= volume;
                newShorts.put((short) Math.max(Math.min(newSample, Short.MAX_VALUE), Short.MIN_VALUE));
            }
        } else {
            for (int i = 0; i < buffer.remaining(); i++) {
                int newSample = fromPcm8(buffer.get(buffer.position() + i));
                newSample *= volume;
                newSample = Math.max(Math.min(newSample, Short.MAX_VALUE), Short.MIN_VALUE);
                newBuffer.put(i, toPcm8((short) newSample));
            }
        }
        return newBuffer;
    }

    /**
     * The output size is the byte count times toRate/fromRate, made even. Each output sample
     * interpolates the input samples at i*fromRate/toRate, with the upper index clamped to the
     * last. Example: 4 samples going from 22050 to 44100 give 8; sample 7 sits at 3.5 and uses
     * input 3 twice.
     */
    public static ByteBuffer resample(ByteBuffer buffer, int fromRate, int toRate) {
        if (buffer != null && fromRate != toRate) {
            ShortBuffer shorts = buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            int capacity = buffer.remaining() * toRate / fromRate;
            if (capacity % 2 != 0) {
                capacity = capacity - 1;
            }
            ByteBuffer newBuffer = ByteBuffer.allocateDirect(capacity);
            ShortBuffer newShorts = newBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            int oldMaxIndex = shorts.remaining() - 1;
            for (int i = 0; i < newShorts.remaining(); i++) {
                float time = i * fromRate * 1.0F / toRate;
                int index0 = (int) time;
                int index1 = index0 + 1;
                float mu = time - index0;
                if (index1 >= oldMaxIndex) {
                    index1 = oldMaxIndex;
                }
                short mixed = (short) (shorts.get(index0) * (1.0F - mu) + shorts.get(index1) * mu);
                newShorts.put(i, mixed);
            }
            return newBuffer;
        }
        return buffer;
    }

    public static ByteBuffer mix(ByteBuffer buffer0, ByteBuffer buffer1) {
        if (buffer0 != null && buffer1 != null) {
            int minRemaining = Math.min(buffer0.remaining(), buffer1.remaining());
            // The longer input (buffer1 on a tie) is overwritten in place: its first
            // minRemaining/2 samples become the mix and the rest keep its own samples.
            ByteBuffer newBuffer = buffer0.remaining() > buffer1.remaining() ? buffer0 : buffer1;
            ShortBuffer shorts0 = buffer0.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            ShortBuffer shorts1 = buffer1.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            ShortBuffer newShorts = newBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            // minRemaining counts bytes, so halving it gives the number of samples.
            for (int i = 0; i < minRemaining / 2; i++) {
                newShorts.put(addSamples(shorts0.get(), shorts1.get()));
            }
            return newBuffer;
        }
        return null;
    }
}
