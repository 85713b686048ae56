// Stand-in for SimpleBedrockModel's render types (not that library's code): the poly-mesh cutout
// type, made once per texture and drawn with its own shader.
package com.github.mcmodderanchor.simplebedrockmodel.v1.client.renderer;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public final class BedrockModelRenderTypes {
    private static final ShaderInstance POLY_MESH_SHADER = new ShaderInstance();
    private static final Function<ResourceLocation, RenderType> POLY_MESH_CUTOUT =
            Util.memoize(texture -> new RenderType("poly_mesh_cutout[" + texture + "]", POLY_MESH_SHADER));

    private BedrockModelRenderTypes() {
    }

    public static RenderType createPolyMeshCutout(ResourceLocation texture) {
        return POLY_MESH_CUTOUT.apply(texture);
    }
}
