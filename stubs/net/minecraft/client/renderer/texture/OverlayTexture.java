// Stand-in for Minecraft's OverlayTexture (not the game's code): only the "no overlay" value.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** u = 0, v = 10: no hurt tint and no white flash. */
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
