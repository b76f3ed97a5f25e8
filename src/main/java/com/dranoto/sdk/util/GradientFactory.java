package com.dranoto.sdk.util;

import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

public class GradientFactory {
    /**
     * Vertical gradient over the glyph band, with y measured from metrics.top. For example,
     * top=-50, ascent=-40 and descent=10 give a gradient from y=10 to y=60, solid white above it
     * and for its first 30%, grey after 80% and below it.
     */
    public static LinearGradient createLightGradient(Paint.FontMetrics metrics) {
        return new LinearGradient(
                0, metrics.ascent - metrics.top,
                0, metrics.descent - metrics.top,
                new int[]{0xffffffff, 0xff8a8a8a},
                new float[]{0.3f, 0.8f},
                Shader.TileMode.CLAMP);
    }

    /**
     * Same shape and colours as the light gradient, at about half alpha (0x7f).
     */
    public static LinearGradient createTranslucentGradient(Paint.FontMetrics metrics) {
        return new LinearGradient(
                0, metrics.ascent - metrics.top,
                0, metrics.descent - metrics.top,
                new int[]{0x7fffffff, 0x7f8a8a8a},
                new float[]{0.3f, 0.8f},
                Shader.TileMode.CLAMP);
    }
}
