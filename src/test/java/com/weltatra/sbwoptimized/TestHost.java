package com.weltatra.sbwoptimized;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.weltatra.sbwoptimized.config.SbwOptimizedConfig;
import com.weltatra.sbwoptimized.render.TextureAlphaAnalyzer;
import com.weltatra.sbwoptimized.sbw.SbwVehicleVboRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/** The game's side in the tests: textures, config, regular buffers and what was drawn. */
public final class TestHost {
    /**
     * 0xC000A0. FULL_LIGHT, pack(15, 15), is 0xF000F0.
     */
    public static final int LIGHT = LightTexture.pack(10, 12);
    public static final int FULL_LIGHT = LightTexture.pack(15, 15);

    /** What the regular buffers received, per render type. */
    public static final Map<RenderType, List<Vertex>> BUFFERS = new HashMap<>();
    /**
     * Records position, UV and light for each type. Colour, overlay and normal are discarded.
     */
    public static final MultiBufferSource BUFFER_SOURCE = type -> (x, y, z, color, u, v, overlay, light, nx, ny, nz) ->
            BUFFERS.computeIfAbsent(type, t -> new ArrayList<>()).add(new Vertex(x, y, z, u, v, light));

    private TestHost() {
    }

    /** A new frame: nothing drawn, default config, no screen, identity camera, no caches. */
    public static void reset() {
        // The checks below must run on the render thread.
        RenderSystem.assertOnRenderThread();
        VertexBuffer.recordedDraws().clear();
        BUFFERS.clear();
        // The defaults every test starts from; tests override them with config().
        config("rendering.vehicleVbo", true);
        config("rendering.smallChunkVertexThreshold", 128);
        config("rendering.fixVanillaLighting", true);
        // With no screen set, the assembling-screen path stays off.
        Minecraft.getInstance().screen = null;
        RenderSystem.getModelViewMatrix().identity();
        // Cleared so that a VBO or alpha result from an earlier test is never reused.
        SbwVehicleVboRenderer.clearCaches();
        TextureAlphaAnalyzer.clear();
    }

    public static void config(String path, Object value) {
        SbwOptimizedConfig.SPEC.set(path, value);
    }

    public static List<VertexBuffer.Draw> draws() {
        return VertexBuffer.recordedDraws();
    }

    /** The vertex count of each recorded draw, in order. */
    public static List<Integer> drawnVertexCounts() {
        return draws().stream().map(VertexBuffer.Draw::vertexCount).toList();
    }

    public static List<Vertex> buffer(RenderType type) {
        // An unused type gives an immutable empty list, not null.
        return BUFFERS.getOrDefault(type, List.of());
    }

    /** A 16x16 opaque texture, half transparent where {@code semi} says, kept in memory. */
    public static ResourceLocation texture(String name, BiPredicate<Integer, Integer> semi) {
        NativeImage image = new NativeImage(16, 16, false);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                // Pixels picked by semi get alpha 0x80.
                image.setPixelRGBA(x, y, semi.test(x, y) ? 0x80FFFFFF : 0xFF808080);
            }
        }
        ResourceLocation location = new ResourceLocation("sbwtest", "textures/" + name + ".png");
        Minecraft.getInstance().getTextureManager().register(location, new DynamicTexture(image));
        return location;
    }

    public record Vertex(float x, float y, float z, float u, float v, int light) {
    }

    /** A screen of the kind that assembles vehicles. */
    public static class VehicleAssemblingScreen extends Screen {
    }
}
