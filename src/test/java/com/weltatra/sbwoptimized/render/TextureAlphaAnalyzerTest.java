/*
 * Checks that TextureAlphaAnalyzer reads a texture into a per-texel mask of semi-transparent
 * alpha, answers queries over UV rectangles, and caches each lookup, misses included, until
 * clear(). TestHost supplies textures as images or from a predicate over texel coordinates.
 */
package com.weltatra.sbwoptimized.render;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltatra.sbwoptimized.TestHost;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TextureAlphaAnalyzerTest {
    @BeforeEach
    void clear() {
        // The analyzer's cache is static, so it is emptied before each test; otherwise a mask or a
        // cached miss from one test would answer the next.
        TextureAlphaAnalyzer.clear();
    }

    @Test
    void aPngResourceIsClassifiedTexelByTexel() {
        // 7x2: the top row has alpha 25, 255, 255, 26, 254, 255, 255; the bottom row is transparent.
        TextureAlphaAnalyzer.AlphaMask mask =
                TextureAlphaAnalyzer.get(new ResourceLocation("sbwtest", "textures/alpha.png"));
        assertTrue(mask.hasAnySemiTransparency());
        // Texel 0 (alpha 25) is not counted while texel 3 (26) and texel 4 (254) are, so the
        // counted range starts between 25 and 26 and stops below 255.
        assertFalse(texel(mask, 0));
        // Its right edge lies on the border of texel 3 (3/7 is not exact in float) and does not count it.
        assertFalse(texel(mask, 2));
        assertTrue(texel(mask, 3));
        assertTrue(texel(mask, 4));
        // The bottom half of the UV space is the fully transparent row, so alpha 0 does not count
        // as semi-transparent.
        assertFalse(mask.hasSemiTransparency(0.0F, 0.5F, 1.0F, 1.0F));
    }

    private static boolean texel(TextureAlphaAnalyzer.AlphaMask mask, int x) {
        // Column x of the 7-wide top row spans u from x/7 to (x+1)/7; v 0 to 0.5 covers just that
        // row of the 2-row image.
        float step = 1.0F / 7;
        return mask.hasSemiTransparency(x * step, 0.0F, (x + 1) * step, 0.5F);
    }

    @Test
    void anRgbImageHasNoSemiTransparency() {
        assertFalse(TextureAlphaAnalyzer.get(new ResourceLocation("sbwtest", "textures/opaque_rgb.png"))
                .hasAnySemiTransparency());
    }

    @Test
    void aMissingTextureGivesNullAndIsNotReadAgainUntilCleared() {
        ResourceLocation late = new ResourceLocation("sbwtest", "textures/late.png");
        // The miss is cached as null, so registering the texture afterwards still yields null
        // until clear().
        assertNull(TextureAlphaAnalyzer.get(late));
        TestHost.texture("late", (x, y) -> x == 3 && y == 5);
        assertNull(TextureAlphaAnalyzer.get(late));

        TextureAlphaAnalyzer.clear();
        TextureAlphaAnalyzer.AlphaMask inMemory = TextureAlphaAnalyzer.get(late);
        // The predicate marks texel (3,5); its cell spans 3/16 to 4/16 in u and 5/16 to 6/16 in v.
        assertTrue(inMemory.hasSemiTransparency(3 / 16.0F, 5 / 16.0F, 4 / 16.0F, 6 / 16.0F));
        // Starting at column 4 leaves texel (3,5) out, so nothing in this rectangle is marked.
        assertFalse(inMemory.hasSemiTransparency(4 / 16.0F, 5 / 16.0F, 1.0F, 1.0F));
    }
}
