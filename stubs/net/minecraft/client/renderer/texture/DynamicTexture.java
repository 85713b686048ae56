// Stand-in for Minecraft's DynamicTexture (not the game's code): a texture whose pixels stay in
// memory.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import javax.annotation.Nullable;

public class DynamicTexture extends AbstractTexture {
    @Nullable
    private final NativeImage pixels;

    public DynamicTexture(@Nullable NativeImage pixels) {
        this.pixels = pixels;
    }

    @Nullable
    public NativeImage getPixels() {
        return pixels;
    }
}
