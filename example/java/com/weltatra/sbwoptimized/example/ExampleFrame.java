/*
 * Runs one client frame by hand. It constructs the mod on a fresh mod bus and keeps the reload
 * listeners that the registration event collects. It registers an in-memory texture and records
 * the triangle render type made for it. It then builds a three-bone vehicle and hands it to the
 * VBO renderer, and queues a poly-mesh turret that is only drawn once the after-entities stage
 * event is posted. Printing the recorded VBO draws and each regular buffer's vertex count comes
 * after that event, so both draw paths are included. The session ends by running the kept
 * listeners and posting the logout event.
 */
package com.weltatra.sbwoptimized.example;

import com.atsuishio.superbwarfare.client.model.entity.VehicleModelInstance;
import com.github.mcmodderanchor.simplebedrockmodel.v1.client.renderer.BedrockModelRenderTypes;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedBedrockModel;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedBoneDefinition;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedGeometryChunk;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedQuadData;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedVertexData;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.weltatra.sbwoptimized.SbwOptimized;
import com.weltatra.sbwoptimized.meshloader.PolyMeshLoader;
import com.weltatra.sbwoptimized.meshloader.PolyMeshModel;
import com.weltatra.sbwoptimized.sbw.PolyMeshCutoutTextures;
import com.weltatra.sbwoptimized.sbw.SbwVehicleVboRenderer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The host's part of one game frame, nothing more: starts the mod as the loader does, makes the
 * calls the woven hooks make and posts the game's events, then prints what was drawn.
 */
public final class ExampleFrame {
    /**
     * Registered in main as a dynamic texture, and sampled by both the translucent vehicle type
     * and the recorded triangle type.
     */
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("sbwoptimized_example", "textures/vehicle.png");
    /**
     * Geometry loaded by PolyMeshLoader.loadModel further down; the returned model is queued
     * directly.
     */
    private static final ResourceLocation TURRET =
            new ResourceLocation("sbwoptimized_example", "geo/turret.geo.json");
    /**
     * Empty quad data for the chunk that carries only triangles.
     */
    private static final BakedQuadData NO_QUADS = new BakedQuadData(new float[0], new float[0], new float[0]);
    /**
     * Empty triangle data for the two chunks that carry only quads.
     */
    private static final BakedVertexData NO_VERTICES = new BakedVertexData(new float[0], new float[0], new float[0]);

    private ExampleFrame() {
    }

    public static void main(String[] args) {
        // The loader constructs the mod, then posts the reload-listener registration on the mod bus.
        IEventBus modBus = BusBuilder.builder().build();
        new SbwOptimized(modBus, new ModContainer());
        // post hands back the event, so its listener list can still be read at the end of main,
        // after the frame.
        RegisterClientReloadListenersEvent reload = modBus.post(new RegisterClientReloadListenersEvent());

        // A grey texture whose top-right corner is half transparent, kept in memory.
        NativeImage image = new NativeImage(16, 16, false);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                // Pixels with x 12 to 15 and y 0 to 3 get alpha 0x80 and the rest are opaque grey,
                // so UVs from 0.75 to 1 in u and 0 to 0.25 in v land in that 4x4 corner.
                image.setPixelRGBA(x, y, x >= 12 && y < 4 ? 0x80FFFFFF : 0xFF808080);
            }
        }
        // Registered under TEXTURE, so lookups by that location find this image rather than a
        // file.
        Minecraft.getInstance().getTextureManager().register(TEXTURE, new DynamicTexture(image));

        // What the createPolyMeshCutout hook does when the vehicle's triangle type is made.
        RenderType triangleType = BedrockModelRenderTypes.createPolyMeshCutout(TEXTURE);
        // Ties the triangle type back to TEXTURE, the same pairing the hook records when the type
        // is created.
        PolyMeshCutoutTextures.record(triangleType, TEXTURE);

        // A hull of 40 quads (4 on the translucent corner) with a turret of 50 triangles and a
        // wheel of 4 quads; the turret glows.
        VehicleModelInstance vehicle = new VehicleModelInstance(new BakedBedrockModel(
                new BakedBoneDefinition[]{
                        new BakedBoneDefinition(0, -1, new int[]{1, 2}, true, true),
                        new BakedBoneDefinition(1, 0, new int[0], false, true),
                        new BakedBoneDefinition(2, 0, new int[0], true, false)},
                new BakedGeometryChunk[]{
                        new BakedGeometryChunk(0, quads(36, 4), NO_VERTICES),
                        new BakedGeometryChunk(1, NO_QUADS, triangles(50)),
                        new BakedGeometryChunk(2, quads(4, 0), NO_VERTICES)}));
        // Bone 1 is the chunk with the 50 triangles.
        vehicle.getBone(1).y = 8.0F;
        vehicle.getBone(1).illuminated = true;

        // Insertion order makes the printout follow the order in which render types were first
        // requested.
        Map<RenderType, BufferBuilder> buffers = new LinkedHashMap<>();
        // Each render type gets its own builder on first request, starting at 4096 bytes, in quad
        // mode with the entity vertex format. Later requests for the same type return that same
        // builder.
        MultiBufferSource bufferSource = type -> buffers.computeIfAbsent(type, t -> new BufferBuilder(
                new ByteBufferBuilder(4096), VertexFormat.Mode.QUADS, DefaultVertexFormat.NEW_ENTITY));
        PoseStack poseStack = new PoseStack();
        // Places the vehicle 5 units in front of the camera origin and 1 below it.
        poseStack.translate(0.0F, -1.0F, -5.0F);
        // pack puts block light 10 in the low bits and sky light 12 from bit 20 up, giving
        // 0xC000A0 as printed with each VBO draw.
        int light = LightTexture.pack(10, 12);

        // What the renderToBuffer hook does for a vehicle model.
        boolean drawn = SbwVehicleVboRenderer.tryRender(vehicle, poseStack, bufferSource,
                RenderType.entityTranslucent(TEXTURE), triangleType, light, OverlayTexture.NO_OVERLAY);
        // The result is only printed; nothing else draws the vehicle here when it is false.
        System.out.println("vehicle drawn by SBW Optimized: " + drawn);

        PolyMeshModel turret = PolyMeshLoader.loadModel(TURRET);
        // Adds to the earlier translation, so the turret sits at (2, -1, -5).
        poseStack.translate(2.0F, 0.0F, 0.0F);
        // The translucent part is written to bufferSource now. The cutout part waits for the
        // after-entities stage event posted next.
        turret.queueInstance(poseStack, bufferSource, TEXTURE, light);
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES));

        // recordedDraws holds every VBO draw recorded so far, the vehicle's and the turret's
        // alike.
        for (VertexBuffer.Draw draw : VertexBuffer.recordedDraws()) {
            System.out.printf("VBO draw: %d vertices with %s at light 0x%X%n",
                    draw.vertexCount(), draw.renderType(), draw.packedLight());
        }
        buffers.forEach((type, builder) -> {
            // build gives null for a builder that received no vertices, which is printed as 0.
            MeshData mesh = builder.build();
            System.out.printf("buffer %s: %d vertices%n", type, mesh == null ? 0 : mesh.vertexCount());
        });

        // The end of the session: a resource reload, then leaving the world.
        for (PreparableReloadListener listener : reload.getListeners()) {
            ((ResourceManagerReloadListener) listener).onResourceManagerReload(Minecraft.getInstance().getResourceManager());
            // Names each listener by the first interface its class implements.
            System.out.println("ran reload listener " + listener.getClass().getInterfaces()[0].getSimpleName());
        }
        // Goes to the game's event bus, unlike the registration event at the start, which was
        // posted on the mod bus.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        System.out.println("posted LoggingOut");
    }

    /** A row of upward quads; the last {@code translucent} sample the texture's translucent corner. */
    private static BakedQuadData quads(int opaque, int translucent) {
        // Quads are laid out along x, each 0.1 wide, with no gap between them.
        int n = opaque + translucent;
        float[] p = new float[n * 12];
        float[] nor = new float[n * 3];
        float[] uv = new float[n * 8];
        // Four corners as x, y, z triples, all at y 0: (0,0,0), (0,0,1), (1,0,1), (1,0,0).
        float[] corners = {0, 0, 0, 0, 0, 1, 1, 0, 1, 1, 0, 0};
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < 12; k++) {
                // Scales each corner by 0.1 and shifts only x (k % 3 == 0) by i * 0.1. For
                // example, quad 3 spans x 0.3 to 0.4 and z 0 to 0.1.
                p[i * 12 + k] = corners[k] * 0.1F + (k % 3 == 0 ? i * 0.1F : 0.0F);
            }
            // Only y is set; x and z stay 0 from array creation.
            nor[i * 3 + 1] = 1.0F;
            // Opaque quads sample u 0 to 0.25 and the rest u 0.75 to 1. Both use v 0 to 0.25, so
            // only the last quads fall in the half-transparent corner.
            float u0 = i < opaque ? 0.0F : 0.75F;
            float[] uvs = {u0, 0, u0, 0.25F, u0 + 0.25F, 0.25F, u0 + 0.25F, 0};
            System.arraycopy(uvs, 0, uv, i * 8, 8);
        }
        return new BakedQuadData(p, nor, uv);
    }

    /** A fan of upward triangles on the texture's opaque part. */
    private static BakedVertexData triangles(int count) {
        float[] p = new float[count * 9];
        float[] n = new float[count * 9];
        float[] uv = new float[count * 6];
        // Loops over vertices, not triangles: three per triangle.
        for (int i = 0; i < count * 3; i++) {
            // Vertex i lies at angle i radians on a circle of radius 0.5. The first vertex of each
            // triangle (i % 3 == 0) has its z set to 0.
            p[i * 3] = (float) Math.cos(i) * 0.5F;
            p[i * 3 + 2] = i % 3 == 0 ? 0.0F : (float) Math.sin(i) * 0.5F;
            n[i * 3 + 1] = 1.0F;
            // Since x stays within -0.5 to 0.5, u runs from 0.15 to 0.35 with v at 0.5, well
            // inside the opaque grey area.
            uv[i * 2] = p[i * 3] * 0.2F + 0.25F;
            uv[i * 2 + 1] = 0.5F;
        }
        return new BakedVertexData(p, n, uv);
    }
}
