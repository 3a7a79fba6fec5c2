package com.fenvono.usb_printportlibs.core;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Turns a picture into printer dots: scaled, made grey, then one value a pixel, 1 for black and
 * 0 for white.
 */
public final class BitmapProcessor {

    public static Bitmap resizeImage(Bitmap bitmap, int w, int h) {
        // With filtering on, edges come out as greys, which the dithering in toMonochrome then
        // spreads.
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /**
     * A new mutable ARGB_8888 copy in which each pixel keeps its alpha and has its luminance as
     * red, green and blue.
     */
    public static Bitmap toGrayscale(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // The weights sum to 1000, so grey stays within 0..255; white (255,255,255) gives 255.
            int grey = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
            pixels[i] = Color.argb(Color.alpha(c), grey, grey, grey);
        }
        Bitmap grayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        grayBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return grayBitmap;
    }

    /**
     * Floyd-Steinberg error diffusion of the grey level (the blue byte of each pixel) against a
     * threshold of 128.
     */
    public static void toMonochrome(int[] pixels, int w, int h, byte[] data) {
        int[] level = new int[w * h];
        for (int i = 0; i < level.length; i++) {
            // The low byte is blue, which equals the grey after toGrayscale. Alpha is ignored, so
            // a transparent pixel counts by its colour bytes.
            level[i] = pixels[i] & 0xFF;
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int dot = level[i] < 128 ? 0 : 255;
                // data needs at least w*h entries. 1 marks a printed dot.
                data[i] = (byte) (dot == 0 ? 1 : 0);
                // The error is within ±255 and goes only to pixels not yet visited, weighted
                // 7+3+5+1 = 16. Integer division drops small shares, for example 10*1/16 = 0.
                int error = level[i] - dot;
                if (x + 1 < w) {
                    level[i + 1] += error * 7 / 16;
                }
                if (y + 1 < h) {
                    if (x > 0) {
                        level[i + w - 1] += error * 3 / 16;
                    }
                    level[i + w] += error * 5 / 16;
                    if (x + 1 < w) {
                        level[i + w + 1] += error / 16;
                    }
                }
            }
        }
    }
}
