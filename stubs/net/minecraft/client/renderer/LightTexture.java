// Stand-in for Minecraft's LightTexture (not the game's code): only the light packing is used.
package net.minecraft.client.renderer;

public final class LightTexture {
    private LightTexture() {
    }

    /** Block light in bits 4..7, sky light in bits 20..23. */
    public static int pack(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }
}
