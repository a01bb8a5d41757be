/*
 * Picks paired light background and grey text colors from two four-entry arrays, where a shared
 * index keeps a background and its text color in matching hue.
 */
package com.eltavo.freeme.common;

import android.graphics.Color;

import java.util.Random;

public final class ColorUtil {
    private ColorUtil() {
    }

    private final static int[] bgColors = {Color.rgb(236, 247, 248), Color.rgb(255, 238, 211), Color.rgb(255, 226, 226), Color.rgb(226, 236, 255)};
    private final static int[] textColors = {Color.rgb(144, 152, 151), Color.rgb(152, 148, 144), Color.rgb(152, 144, 144), Color.rgb(145, 144, 152)};
    private static Random random = new Random();

    /**
     * Returns 0 to 3, always a valid index into both arrays.
     */
    public static int randomIndex() {
        return random.nextInt(4);
    }

    public static int getBgColor(int index) {
        int color=0;
        // An index outside 0 to 3 throws inside the try and falls back to entry 0.
        try { color=bgColors[index]; } catch (Exception e) {
            color=bgColors[0];
        } 
        return color;
    }

    public static int getTextColor(int index) {
        int tc = 0;
        try {
            tc = textColors[index];
        } catch (Exception e) {
            tc = textColors[0];
        }
        return tc;
    }

}
