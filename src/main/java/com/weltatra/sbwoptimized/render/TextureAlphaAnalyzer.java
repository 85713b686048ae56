package com.weltatra.sbwoptimized.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.weltatra.sbwoptimized.SbwOptimized;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Classifies a texture's alpha channel by reading its pixels once.
 *
 * <p>A pixel is <b>binary</b> when it is fully transparent or fully opaque
 * (alpha &le; 25 or &ge; 255) and <b>semi</b> when its alpha is in 26..254.
 *
 * <p>Results are cached per {@link ResourceLocation}; the first query for a
 * texture pays one pixel read, every later one is a map lookup. Pixels come
 * from a loaded {@link DynamicTexture} when available, otherwise the image is
 * read from its resource.
 *
 * <h3>Integral-image optimization</h3>
 * Instead of re-scanning texels per query, a summed-area table is precomputed
 * once: {@code integral[y][x]} = #semi pixels in {@code [0..x) x [0..y)}, which
 * gives an O(1) "any semi in rect" query via inclusion-exclusion. For textures
 * without semi pixels the table is skipped entirely.
 */
@OnlyIn(Dist.CLIENT)
public final class TextureAlphaAnalyzer {
    /** Inclusive alpha range counted as semi-transparent. */
    private static final int SEMI_MIN = 26;
    private static final int SEMI_MAX = 254;

    /**
     * Per-texture alpha mask, or {@link Optional#empty()} when the pixels
     * could not be analyzed.
     */
    private static final Map<ResourceLocation, Optional<AlphaMask>> CACHE = new HashMap<>();

    private TextureAlphaAnalyzer() {}

    /**
     * Returns the (cached) alpha mask of a texture, or {@code null} if the
     * texture could not be analyzed.
     */
    @Nullable
    public static AlphaMask get(ResourceLocation texture) {
        // A null lookup means the texture was never analyzed; a stored empty Optional marks a
        // failed analysis, so that failure is not retried until clear().
        Optional<AlphaMask> cached = CACHE.get(texture);
        if (cached == null) {
            cached = Optional.ofNullable(load(texture));
            CACHE.put(texture, cached);
        }
        return cached.orElse(null);
    }

    /**
     * Call after a resource reload, because cached masks can go stale once textures change.
     */
    public static void clear() {
        CACHE.clear();
    }

    @Nullable
    private static AlphaMask load(ResourceLocation texture) {
        Minecraft mc = Minecraft.getInstance();
        try {
            // Fast path: a DynamicTexture keeps its pixels in memory.
            AbstractTexture tex = mc.getTextureManager().getTexture(texture, null);
            if (tex instanceof DynamicTexture dynamic) {
                NativeImage pixels = dynamic.getPixels();
                if (pixels != null) {
                    return fromImage(pixels);
                }
            }
            // Otherwise read the image from its resource.
            Optional<Resource> resource = mc.getResourceManager().getResource(texture);
            // A texture with no resource and no in-memory pixels cannot be analyzed, so the result
            // is cached as empty.
            if (resource.isEmpty()) return null;
            // Both the stream and the decoded image are closed by try-with-resources, so only
            // pixel counts outlive this block.
            try (InputStream in = resource.get().open();
                 NativeImage image = NativeImage.read(in)) {
                return fromImage(image);
            }
        } catch (Exception e) {
            // Any failure is logged once and cached as empty, so the same texture is not read
            // again on every query.
            SbwOptimized.LOGGER.warn("[SBW Optimized] Could not analyze texture {}: {}", texture, e.toString());
            return null;
        }
    }

    @Nullable
    private static AlphaMask fromImage(NativeImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        // An image with no pixels produces no mask at all, unlike a fully opaque image.
        if (w <= 0 || h <= 0) return null;

        NativeImage.Format format = image.format();
        if (!format.hasAlpha()) {
            // No alpha channel -> every pixel is fully opaque.
            return new AlphaMask(w, h, null);
        }

        // Only RGBA is read below, because getPixelRGBA's alpha byte position is assumed; any
        // other format with alpha gets no mask.
        if (format != NativeImage.Format.RGBA) return null; // unsupported layout -> no mask

        // Build a (w+1) x (h+1) summed-area table of semi-transparent pixel counts.
        int stride = w + 1;
        // Row 0 and column 0 stay zero so every query can subtract without bounds checks; for
        // example a 2x2 image uses 9 entries.
        int[] integral = new int[stride * (h + 1)];
        boolean any = false;

        for (int y = 0; y < h; y++) {
            // Row-cumulative semi count, added to the table entry of the row above.
            int rowSum = 0;
            for (int x = 0; x < w; x++) {
                // Alpha is in the high byte.
                int a = (image.getPixelRGBA(x, y) >>> 24) & 0xFF;
                if (a >= SEMI_MIN && a <= SEMI_MAX) {
                    rowSum++;
                    any = true;
                }
                // S(x+1,y+1) = S(x+1,y) + semi count of row y up to x. For example, with semi
                // pixels only at (0,0) and (1,1), S(2,2) = 1 + 1 = 2.
                integral[(y + 1) * stride + (x + 1)] = integral[y * stride + (x + 1)] + rowSum;
            }
        }
        // When no pixel is semi the table is dropped, so every query later returns false at once.
        return new AlphaMask(w, h, any ? integral : null);
    }

    /** Per-texture alpha summed-area table with UV-rectangle queries. */
    public static final class AlphaMask {
        private final int width;
        private final int height;
        /** S[y][x] = #semi pixels in [0..x) x [0..y), stride (width+1); null if none. */
        @Nullable
        private final int[] integral;

        AlphaMask(int width, int height, @Nullable int[] integral) {
            this.width = width;
            this.height = height;
            this.integral = integral;
        }

        /** True if any pixel in the texture is semi-transparent. */
        public boolean hasAnySemiTransparency() {
            return this.integral != null;
        }

        /**
         * True if any texel the given UV rectangle covers is semi-transparent.
         * Texel coordinates are clamped to the texture bounds. A tiny epsilon
         * keeps a rectangle edge lying exactly on a texel border from counting
         * the neighboring texel.
         */
        public boolean hasSemiTransparency(float u0, float v0, float u1, float v1) {
            if (this.integral == null) return false;

            final float eps = 0.001f;
            // With width 16, u 0.25..0.5 covers texels 4..7: floor(4+eps)=4, ceil(8-eps)-1=7. The
            // eps keeps texel 8 out of the range.
            int x0 = clamp((int) Math.floor(Math.min(u0, u1) * this.width + eps), 0, this.width - 1);
            // Clamping to at least x0 keeps the rectangle non-empty even for a degenerate or
            // reversed UV range.
            int x1 = clamp((int) Math.ceil(Math.max(u0, u1) * this.width - eps) - 1, x0, this.width - 1);
            int y0 = clamp((int) Math.floor(Math.min(v0, v1) * this.height + eps), 0, this.height - 1);
            int y1 = clamp((int) Math.ceil(Math.max(v0, v1) * this.height - eps) - 1, y0, this.height - 1);

            int stride = this.width + 1;
            // Inclusion-exclusion over the inclusive texel range x0..x1, y0..y1 gives its semi
            // count in O(1).
            int sum = this.integral[(y1 + 1) * stride + (x1 + 1)]
                    - this.integral[y0 * stride + (x1 + 1)]
                    - this.integral[(y1 + 1) * stride + x0]
                    + this.integral[y0 * stride + x0];
            return sum > 0;
        }

        private static int clamp(int v, int lo, int hi) {
            return v < lo ? lo : (v > hi ? hi : v);
        }
    }
}
