/*
 * Computes x and y scale factors for drawing a source frame into a target view, fitted or filled;
 * a 90 or 270 degree rotation swaps the frame's ratio. Both methods return {xScale, yScale},
 * starting at 1 and changing one axis.
 */
package com.dalnolin.mediakit.util2;

import android.util.Size;

public class AspectRatio {

    /**
     * 计算画面适应显示控件的大小(留出黑边)
     */
    public static float[] getFitScale(int rotateDegree, Size sourceSize, Size targetSize) {
        float[] scale = new float[]{1F, 1F};
        float sourceAspectRatio = (float) sourceSize.getWidth() / (float) sourceSize.getHeight();
        // Only exactly 90 or 270 swaps the ratio; values such as -90 or 450 do not.
        if (rotateDegree == 90 || rotateDegree == 270) {
            sourceAspectRatio = 1 / sourceAspectRatio;
        }
        // Example: 1920x1080 (ratio 1.78) into 1080x1080 gives x = 1.78 * 1080 / 1080 = 1.78;
        // otherwise y becomes the target ratio over the source ratio.
        if (sourceAspectRatio > ((float) targetSize.getWidth() / (float) targetSize.getHeight())) {
            scale[0] = sourceAspectRatio * targetSize.getHeight() / targetSize.getWidth();
        } else {
            scale[1] = targetSize.getWidth() / sourceAspectRatio / targetSize.getHeight();
        }
        return scale;
    }

    /**
     * 计算画面适应显示控件的大小(充满，不留黑边)
     */
    public static float[] getFillScale(int rotateDegree, Size sourceSize, Size targetSize) {
        float[] scale = new float[]{1F, 1F};
        float sourceAspectRatio = (float) sourceSize.getWidth() / (float) sourceSize.getHeight();
        if (rotateDegree == 90 || rotateDegree == 270) {
            sourceAspectRatio = 1 / sourceAspectRatio;
        }
        float scaledHeight = targetSize.getWidth() / sourceAspectRatio;
        if (scaledHeight < targetSize.getHeight()) {
            scale[1] = scaledHeight / targetSize.getHeight();
        } else {
            scale[0] = sourceAspectRatio * targetSize.getHeight() / targetSize.getWidth();
        }
        return scale;
    }
}
