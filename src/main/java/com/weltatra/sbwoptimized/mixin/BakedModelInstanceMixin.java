/*
 * At the start of every renderToBuffer call, vehicle model instances are first handed to
 * SbwVehicleVboRenderer.tryRender with the call's arguments unchanged. If that call reports the
 * model as handled, the original buffer rendering never runs. Any other model instance, or a
 * vehicle the VBO path declines, continues down the normal path.
 */
package com.weltatra.sbwoptimized.mixin;

import com.atsuishio.superbwarfare.client.model.entity.VehicleModelInstance;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BakedModelInstance;
import com.mojang.blaze3d.vertex.PoseStack;
import com.weltatra.sbwoptimized.sbw.SbwVehicleVboRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercepts {@code BakedModelInstance.renderToBuffer} to route vehicle
 * models through SBW Optimized's VBO backend. When the VBO renderer handles
 * the model, the original buffer-based rendering is cancelled.
 */
@Mixin(value = BakedModelInstance.class, remap = false)
public abstract class BakedModelInstanceMixin {
    /**
     * The descriptor must match the exact overload with both quad and triangle render types. HEAD
     * placement plus cancellable is what lets the original body be skipped entirely.
     */
    @Inject(method = "renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/client/renderer/RenderType;Lnet/minecraft/client/renderer/RenderType;II)V",
            at = @At("HEAD"),
            cancellable = true)
    private void sbwoptimized$renderWithVbo(PoseStack poseStack,
                                            MultiBufferSource bufferSource,
                                            RenderType quadRenderType,
                                            RenderType triangleRenderType,
                                            int packedLight,
                                            int packedOverlay,
                                            CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not statically related to
        // VehicleModelInstance.
        if (!((Object) this instanceof VehicleModelInstance)) {
            return;
        }
        // tryRender's boolean is the only signal of whether the VBO path drew the model.
        if (SbwVehicleVboRenderer.tryRender((BakedModelInstance) (Object) this,
                poseStack,
                bufferSource,
                quadRenderType,
                triangleRenderType,
                packedLight,
                packedOverlay)) {
            // Cancelling only on success keeps a fallback: declined models still render through
            // the buffer path.
            ci.cancel();
        }
    }
}
