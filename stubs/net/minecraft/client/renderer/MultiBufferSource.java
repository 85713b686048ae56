// Stand-in for Minecraft's MultiBufferSource (not the game's code): the host hands out one vertex
// consumer per render type.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);
}
