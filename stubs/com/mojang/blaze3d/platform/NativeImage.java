// Stand-in for Minecraft's NativeImage (not the game's code): pixels as ints with alpha in the
// high byte, then blue, green, red; PNG files are read with ImageIO.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final Format format;
    private final int width;
    private final int height;
    private final int[] pixels;

    /**
     * The useCalloc flag is ignored, so pixels always start zeroed; the game's NativeImage leaves
     * its memory uninitialized when the flag is false.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        this(Format.RGBA, width, height);
    }

    private NativeImage(Format format, int width, int height) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) {
            throw new IOException("Not a readable image");
        }
        NativeImage out = new NativeImage(image.getColorModel().hasAlpha() ? Format.RGBA : Format.RGB,
                image.getWidth(), image.getHeight());
        for (int y = 0; y < out.height; y++) {
            for (int x = 0; x < out.width; x++) {
                int argb = image.getRGB(x, y);
                out.setPixelRGBA(x, y, (argb & 0xFF00FF00) | (argb >> 16 & 0xFF) | (argb & 0xFF) << 16);
            }
        }
        return out;
    }

    public Format format() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixelRGBA(int x, int y) {
        return pixels[y * width + x];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        pixels[y * width + x] = abgr;
    }

    /**
     * Frees nothing, unlike the game's NativeImage, which releases its native memory here; in this
     * stub pixels stay readable after close.
     */
    @Override
    public void close() {
    }

    public enum Format {
        RGBA(true),
        RGB(false);

        private final boolean hasAlpha;

        Format(boolean hasAlpha) {
            this.hasAlpha = hasAlpha;
        }

        public boolean hasAlpha() {
            return hasAlpha;
        }
    }
}
