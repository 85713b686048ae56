package com.weltatra.sbwoptimized.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.weltatra.sbwoptimized.config.SbwOptimizedConfig;

import java.nio.FloatBuffer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Shared render state for a run of VBO draws that all use the SAME
 * {@link RenderType}. The render type is set up and cleared once for the
 * whole run, while every draw uses its own model matrix.
 *
 * <p>Callers bracket the draws with {@link #begin}/{@link #end}. The first
 * draw applies the shader through {@link VertexBuffer#drawWithShader} and
 * keeps the program bound; later draws only update the model-view matrix
 * (and, when enabled, the light directions) before drawing.
 *
 * <h3>Lighting fix</h3>
 * With a vanilla shader that has both light-direction uniforms and
 * {@code fixVanillaLighting} enabled, the frame's two light directions are
 * transformed into each model's space per draw and restored at {@link #end}.
 */
@OnlyIn(Dist.CLIENT)
public final class VboDrawSession {
    /**
     * All state is static and may only be touched on the render thread, which begin asserts.
     */
    private static RenderType activeType;
    private static ShaderInstance shader;
    private static int depth;
    private static boolean programLive;
    /** True when {@link #shader} is exactly vanilla's {@link ShaderInstance} with a model-view uniform. */
    private static boolean vanillaShader;
    /** True when the light directions are transformed into model space per draw. */
    private static boolean fixLighting;
    private static final Matrix4f rsModelView = new Matrix4f();
    private static boolean rsModelViewIdentity;
    private static final Vector3f baseLight0 = new Vector3f();
    private static final Vector3f baseLight1 = new Vector3f();
    private static final Matrix4f effective = new Matrix4f();
    private static final Matrix3f inverse3 = new Matrix3f();
    private static final Vector3f light0 = new Vector3f();
    private static final Vector3f light1 = new Vector3f();

    private VboDrawSession() {
    }

    /**
     * Begins a draw session for {@code type}: sets up its render state and
     * captures its shader. A nested call with the same type only increases the
     * nesting depth; a different type while a session is active throws.
     * Returns {@code false} and leaves no session active when no shader is set.
     * Pair with {@link #end()}.
     */
    public static boolean begin(RenderType type) {
        RenderSystem.assertOnRenderThread();
        if (activeType != null) {
            if (activeType == type) {
                depth++;
                return true;
            }
            throw new IllegalStateException("[SBW Optimized] VboDrawSession: another RenderType is already active");
        }
        // Render state must be set up before reading the shader, because setupRenderState is what
        // selects it.
        type.setupRenderState();

        // setupRenderState selects the render type's shader.
        ShaderInstance s = RenderSystem.getShader();
        if (s == null) {
            // State is rolled back so that a failed begin leaves nothing to end.
            type.clearRenderState();
            return false;
        }
        activeType = type;
        shader = s;
        depth = 1;
        programLive = false;
        // Only a plain vanilla shader gets its uniforms uploaded directly per draw;
        // any other shader is re-applied instead.
        vanillaShader = s.getClass() == ShaderInstance.class && s.MODEL_VIEW_MATRIX != null;

        // Capture the current MODELVIEW once; each draw combines it with the
        // per-model matrix.
        Matrix4f mv = RenderSystem.getModelViewMatrix();
        rsModelView.set(mv);
        // With an identity base matrix the per-model matrix is used directly, avoiding one
        // multiply per draw.
        rsModelViewIdentity = isIdentity(mv);

        // Lighting fix: read the frame's two light directions once; each draw
        // transforms them into model space.
        fixLighting = vanillaShader && s.LIGHT0_DIRECTION != null && s.LIGHT1_DIRECTION != null
                && SbwOptimizedConfig.fixVanillaLighting();
        if (fixLighting) {
            // Lights are set up first so the uniform buffers hold this frame's directions before
            // they are read.
            RenderSystem.setupShaderLights(s);
            readVec3(s.LIGHT0_DIRECTION.getFloatBuffer(), baseLight0);
            readVec3(s.LIGHT1_DIRECTION.getFloatBuffer(), baseLight1);
        }
        return true;
    }

    /** True when a session is currently open. */
    public static boolean isActive() {
        return activeType != null;
    }

    /**
     * Draws {@code vbo} with {@code packedLight} in the active session. Does
     * nothing when no session is active or {@code vbo} is {@code null}.
     *
     * @param modelView this draw's model-view matrix, combined with the
     *                  captured render-system model-view matrix.
     */
    public static void draw(LightIndependentVbo vbo, Matrix4f modelView, int packedLight) {
        if (activeType == null || vbo == null) {
            return;
        }
        // effective is a shared scratch matrix, so mv is only valid until the next draw.
        Matrix4f mv = rsModelViewIdentity ? modelView : effective.set(rsModelView).mul(modelView);

        // The light directions depend on this draw's pose, so compute them here.
        if (fixLighting) {
            computeModelSpaceLights(modelView);
        }
        // Bind the VBO and set this draw's light as the constant UV2 value.
        vbo.bindWithLight(packedLight);
        VertexBuffer raw = vbo.raw();

        if (!programLive) {
            // First draw of the session: let the vertex buffer set up and apply
            // the shader, then apply it again so it stays bound for later draws.
            if (fixLighting) {
                // Copies are passed so that the shared light vectors are not kept by the render
                // system.
                RenderSystem.setShaderLights(new Vector3f(light0), new Vector3f(light1));
            }
            raw.drawWithShader(mv, RenderSystem.getProjectionMatrix(), shader);
            // drawWithShader clears the program when it finishes; applying it again keeps it bound
            // so later draws only upload uniforms.
            shader.apply();
            programLive = true;
        } else if (vanillaShader) {
            // Upload only what changes per draw, then draw.
            shader.MODEL_VIEW_MATRIX.set(mv);
            shader.MODEL_VIEW_MATRIX.upload();
            if (fixLighting) {
                shader.LIGHT0_DIRECTION.set(light0.x, light0.y, light0.z);
                shader.LIGHT0_DIRECTION.upload();
                shader.LIGHT1_DIRECTION.set(light1.x, light1.y, light1.z);
                shader.LIGHT1_DIRECTION.upload();
            }
            raw.draw();
        } else {
            // Other shaders: set the model-view matrix and re-apply the shader.
            if (shader.MODEL_VIEW_MATRIX != null) {
                shader.MODEL_VIEW_MATRIX.set(mv);
            }
            shader.apply();
            raw.draw();
        }

    }

    /**
     * Ends the active session: cleans up first-draw shader bindings, restores the
     * frame's shader lights when the fix changed them, then clears the
     * render-type state.
     */
    public static void end() {
        if (activeType == null) {
            return;
        }
        // Nested begins with the same type only unwind the depth; state is torn down by the
        // outermost end alone.
        if (--depth > 0) {
            return;
        }
        if (programLive) {
            // The program was bound only if a draw happened; with no draws there is nothing to
            // clear.
            shader.clear();
        }
        if (fixLighting) {
            // Restore the light directions read in begin.
            RenderSystem.setShaderLights(new Vector3f(baseLight0), new Vector3f(baseLight1));
        }
        VertexBuffer.unbind();
        activeType.clearRenderState();
        activeType = null;
        shader = null;
        programLive = false;
        fixLighting = false;
    }

    // ------------------------------------------------------------------
    // Lighting fix helpers
    // ------------------------------------------------------------------

    /**
     * Transforms the frame's light directions by the inverse of the pose's
     * 3x3 part, expressing them in the model's space, and normalizes them.
     */
    private static void computeModelSpaceLights(Matrix4f pose) {
        // Only the 3x3 part is used, so translation does not affect the directions; scale is
        // removed by the normalization that follows.
        inverse3.set(pose).invert();
        inverse3.transform(baseLight0, light0);
        inverse3.transform(baseLight1, light1);
        normalizeSafe(light0);
        normalizeSafe(light1);
    }

    private static void normalizeSafe(Vector3f v) {
        float l2 = v.lengthSquared();
        // Near-zero vectors are left as they are instead of dividing by roughly zero, for example
        // under a degenerate pose.
        if (l2 > 1.0e-12f) {
            v.mul((float) (1.0 / Math.sqrt(l2)));
        }
    }

    private static void readVec3(FloatBuffer buf, Vector3f out) {
        // Absolute gets leave the uniform buffer's position unchanged.
        out.set(buf.get(0), buf.get(1), buf.get(2));
    }

    private static boolean isIdentity(Matrix4f m) {
        return m.m00() == 1.0f && m.m01() == 0.0f && m.m02() == 0.0f && m.m03() == 0.0f
                && m.m10() == 0.0f && m.m11() == 1.0f && m.m12() == 0.0f && m.m13() == 0.0f
                && m.m20() == 0.0f && m.m21() == 0.0f && m.m22() == 1.0f && m.m23() == 0.0f
                && m.m30() == 0.0f && m.m31() == 0.0f && m.m32() == 0.0f && m.m33() == 1.0f;
    }
}
