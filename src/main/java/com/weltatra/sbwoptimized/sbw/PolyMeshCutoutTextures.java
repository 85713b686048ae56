package com.weltatra.sbwoptimized.sbw;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Side table mapping a {@code RenderType} (by identity) to the texture it was
 * recorded for, read back by the {@link SbwVehicleVboRenderer} interceptor.
 */
@OnlyIn(Dist.CLIENT)
public final class PolyMeshCutoutTextures {
    /**
     * Identity keys mean a lookup matches only the exact RenderType instance that was recorded.
     * The map is synchronized so it can be recorded and read from different threads.
     */
    private static final Map<RenderType, ResourceLocation> MAP =
            Collections.synchronizedMap(new IdentityHashMap<>());

    private PolyMeshCutoutTextures() {
    }

    public static void record(RenderType renderType, ResourceLocation texture) {
        // Null arguments are ignored, so textureOf returns null for them.
        if (renderType != null && texture != null) {
            MAP.put(renderType, texture);
        }
    }

    @Nullable
    public static ResourceLocation textureOf(RenderType renderType) {
        return MAP.get(renderType);
    }
}
