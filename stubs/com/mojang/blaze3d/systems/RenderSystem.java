// Stand-in for Minecraft's RenderSystem (not the game's code). The first thread that asserts it is
// on the render thread becomes the render thread and gets a real GL context: a hidden GLFW window
// made current, as the game's window does. It also holds the frame's matrices, shader and shader
// lights.
package com.mojang.blaze3d.systems;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

public final class RenderSystem {
    @Nullable
    private static Thread renderThread;
    private static final Matrix4f MODEL_VIEW_MATRIX = new Matrix4f();
    private static final Matrix4f PROJECTION_MATRIX = new Matrix4f();
    @Nullable
    private static ShaderInstance shader;
    /** The game's default diffuse light directions. */
    private static final Vector3f[] SHADER_LIGHT_DIRECTIONS = {
            new Vector3f(0.2F, 1.0F, -0.7F).normalize(), new Vector3f(-0.2F, 1.0F, 0.7F).normalize()};

    private RenderSystem() {
    }

    public static void assertOnRenderThread() {
        if (renderThread == null) {
            renderThread = Thread.currentThread();
            if (!GLFW.glfwInit()) {
                throw new IllegalStateException("GLFW could not be initialized (is a display set?)");
            }
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
            long window = GLFW.glfwCreateWindow(16, 16, "SBW Optimized", 0L, 0L);
            if (window == 0L) {
                throw new IllegalStateException("No GL window could be created");
            }
            GLFW.glfwMakeContextCurrent(window);
            GL.createCapabilities();
        } else if (renderThread != Thread.currentThread()) {
            throw new IllegalStateException("Rendersystem called from wrong thread");
        }
    }

    /** The live frame matrix; the host changes it in place, as the game's camera setup does. */
    public static Matrix4f getModelViewMatrix() {
        return MODEL_VIEW_MATRIX;
    }

    public static Matrix4f getProjectionMatrix() {
        return PROJECTION_MATRIX;
    }

    @Nullable
    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShader(@Nullable ShaderInstance instance) {
        shader = instance;
    }

    public static void setShaderLights(Vector3f light0, Vector3f light1) {
        SHADER_LIGHT_DIRECTIONS[0] = light0;
        SHADER_LIGHT_DIRECTIONS[1] = light1;
    }

    /** Writes the shader light directions into the shader's light uniforms. */
    public static void setupShaderLights(ShaderInstance instance) {
        if (instance.LIGHT0_DIRECTION != null) {
            Vector3f l = SHADER_LIGHT_DIRECTIONS[0];
            instance.LIGHT0_DIRECTION.set(l.x, l.y, l.z);
        }
        if (instance.LIGHT1_DIRECTION != null) {
            Vector3f l = SHADER_LIGHT_DIRECTIONS[1];
            instance.LIGHT1_DIRECTION.set(l.x, l.y, l.z);
        }
    }
}
