package com.dalnolin.mediakit.export;

import java.util.Arrays;

/**
 * Changes the speed of interleaved 16-bit PCM without changing its pitch, by windowed
 * overlap-add of 20 ms segments: segments are read from the input every hop * speed frames and
 * laid down every hop frames. Written samples are processed by flush(); counts are in frames
 * (one sample per channel).
 */
public class TimeStretcher {
    private final int channels;
    private final int frameSize;
    private float speed = 1.0f;
    private short[] input = new short[0];
    private int inputFrames;
    private short[] output = new short[0];
    private int outputFrames;
    private int readFrames;

    public TimeStretcher(int sampleRate, int channels) {
        this.channels = channels;
        // A segment is 20 ms, e.g. 44100 Hz gives 882 frames and a hop of 441. The floor of 2
        // keeps the hop at least 1 so the loop below advances.
        this.frameSize = Math.max(2, sampleRate / 50);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void writeSamples(short[] samples, int numFrames) {
        int needed = (inputFrames + numFrames) * channels;
        if (input.length < needed) {
            input = Arrays.copyOf(input, needed);
        }
        System.arraycopy(samples, 0, input, inputFrames * channels, numFrames * channels);
        inputFrames += numFrames;
    }

    /**
     * Stretches everything written so far and appends it to the output.
     */
    public void flush() {
        // At speed 1 the count is kept exact instead of going through float division; e.g. 1000
        // frames at speed 2 give 500.
        int outFrames = speed == 1.0f ? inputFrames : (int) (inputFrames / speed);
        float[] sum = new float[outFrames * channels];
        float[] weight = new float[outFrames];
        int hop = frameSize / 2;
        // The long cast keeps k * hop from overflowing before the comparison.
        for (int k = 0; (long) k * hop < outFrames; k++) {
            // Reads advance by hop * speed; e.g. hop 441 at speed 2 puts segment 3 at input 2646
            // and output 1323.
            int in = Math.round(k * hop * speed);
            int out = k * hop;
            // A segment is cut short at the end of the input, so trailing output frames may get no
            // weight.
            for (int j = 0; j < frameSize && out + j < outFrames && in + j < inputFrames; j++) {
                // Hann window sampled between points, so no weight is zero.
                float w = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * (j + 0.5) / frameSize));
                for (int c = 0; c < channels; c++) {
                    sum[(out + j) * channels + c] += input[(in + j) * channels + c] * w;
                }
                weight[out + j] += w;
            }
        }
        int needed = (outputFrames + outFrames) * channels;
        if (output.length < needed) {
            output = Arrays.copyOf(output, needed);
        }
        for (int i = 0; i < outFrames; i++) {
            for (int c = 0; c < channels; c++) {
                // Dividing by the summed window weight keeps the level where windows overlap;
                // frames no segment reached become silence.
                float value = weight[i] > 0 ? sum[i * channels + c] / weight[i] : 0;
                output[(outputFrames + i) * channels + c] =
                        (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
            }
        }
        outputFrames += outFrames;
        // Input is dropped after each flush, so flushes are stretched independently and nothing
        // carries across their boundary.
        inputFrames = 0;
    }

    public int samplesAvailable() {
        return outputFrames - readFrames;
    }

    public int readSamples(short[] samples, int maxFrames) {
        int count = Math.min(maxFrames, samplesAvailable());
        System.arraycopy(output, readFrames * channels, samples, 0, count * channels);
        readFrames += count;
        // Once everything is read, the output buffer is reused from its start.
        if (readFrames == outputFrames) {
            readFrames = 0;
            outputFrames = 0;
        }
        return count;
    }
}
