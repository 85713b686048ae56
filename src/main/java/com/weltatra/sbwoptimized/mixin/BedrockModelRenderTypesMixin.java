/*
 * Whenever a cutout PolyMesh render type is created, the new RenderType and the texture it was
 * built from are passed to PolyMeshCutoutTextures.record as a pair.
 */
package com.weltatra.sbwoptimized.mixin;

import com.github.mcmodderanchor.simplebedrockmodel.v1.client.renderer.BedrockModelRenderTypes;
import com.weltatra.sbwoptimized.sbw.PolyMeshCutoutTextures;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Learns the textures used by cutout PolyMesh render types by recording each
 * created render type together with its texture.
 */
@Mixin(value = BedrockModelRenderTypes.class, remap = false)
public abstract class BedrockModelRenderTypesMixin {

    /**
     * RETURN placement makes the created render type readable from the callback. With require = 0,
     * a missing target method does not fail mixin application.
     */
    @Inject(method = "createPolyMeshCutout",
            at = @At("RETURN"),
            require = 0)
    private static void sbwoptimized$recordTexture(ResourceLocation texture,
                                                   CallbackInfoReturnable<RenderType> cir) {
        // The texture argument is paired with the returned render type.
        PolyMeshCutoutTextures.record(cir.getReturnValue(), texture);
    }
}
