// Stand-in for Minecraft's RenderType (not the game's code): the entity types are made once per
// texture, so equal calls return the same instance; setting up a type selects its shader and
// marks it as the type the next draws are made with.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final ShaderInstance ENTITY_SHADER = new ShaderInstance();
    private static final Function<ResourceLocation, RenderType> ENTITY_CUTOUT = entityType("entity_cutout");
    private static final Function<ResourceLocation, RenderType> ENTITY_CUTOUT_NO_CULL =
            entityType("entity_cutout_no_cull");
    private static final Function<ResourceLocation, RenderType> ENTITY_TRANSLUCENT = entityType("entity_translucent");
    private static final Function<ResourceLocation, RenderType> ENTITY_TRANSLUCENT_CULL =
            entityType("entity_translucent_cull");

    @Nullable
    private static RenderType active;
    private final String name;
    @Nullable
    private final ShaderInstance shader;

    /** Host side: a render type drawn with {@code shader} (null for one without a shader). */
    public RenderType(String name, @Nullable ShaderInstance shader) {
        this.name = name;
        this.shader = shader;
    }

    private static Function<ResourceLocation, RenderType> entityType(String kind) {
        return Util.memoize(texture -> new RenderType(kind + "[" + texture + "]", ENTITY_SHADER));
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return ENTITY_CUTOUT.apply(texture);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return ENTITY_CUTOUT_NO_CULL.apply(texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return ENTITY_TRANSLUCENT.apply(texture);
    }

    public static RenderType entityTranslucentCull(ResourceLocation texture) {
        return ENTITY_TRANSLUCENT_CULL.apply(texture);
    }

    public void setupRenderState() {
        RenderSystem.setShader(shader);
        active = this;
    }

    public void clearRenderState() {
        active = null;
    }

    /** The stand-in renderer's side: the type whose state is set up, or null. */
    @Nullable
    public static RenderType active() {
        return active;
    }

    @Override
    public String toString() {
        return name;
    }
}
