// Stand-in for Minecraft's ShaderInstance (not the game's code): a model-view matrix and two light
// directions as uniforms; apply() makes it the applied program and uploads its uniforms, clear()
// unbinds it. No GLSL is compiled.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;

import javax.annotation.Nullable;

public class ShaderInstance {
    @Nullable
    private static ShaderInstance applied;

    @Nullable
    public final Uniform MODEL_VIEW_MATRIX = new Uniform(16);
    @Nullable
    public final Uniform LIGHT0_DIRECTION = new Uniform(3);
    @Nullable
    public final Uniform LIGHT1_DIRECTION = new Uniform(3);

    public void apply() {
        applied = this;
        MODEL_VIEW_MATRIX.upload();
        LIGHT0_DIRECTION.upload();
        LIGHT1_DIRECTION.upload();
    }

    public void clear() {
        applied = null;
    }

    /** The stand-in renderer's side: the program in use, or null. */
    @Nullable
    public static ShaderInstance applied() {
        return applied;
    }
}
