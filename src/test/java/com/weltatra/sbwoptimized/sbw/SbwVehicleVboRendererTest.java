/*
 * Exercises SbwVehicleVboRenderer.tryRender on a five-bone baked vehicle model. Chunks whose
 * vertex count exceeds the smallChunkVertexThreshold setting are drawn from cached VBOs through
 * draw calls TestHost records, while smaller chunks and camera-facing translucent quads go to the
 * regular buffer source, and translucent quads facing away are not drawn. The opaque or
 * translucent split comes from each quad's UVs tested against the texture's alpha mask, so
 * textures that classify alike share one quad set in ModelGpuData. Each listed fallback makes
 * tryRender return false before drawing anything, and a resource reload or logging out drops the
 * cached VBOs and masks.
 */
package com.weltatra.sbwoptimized.sbw;

import static com.weltatra.sbwoptimized.TestHost.BUFFERS;
import static com.weltatra.sbwoptimized.TestHost.BUFFER_SOURCE;
import static com.weltatra.sbwoptimized.TestHost.buffer;
import static com.weltatra.sbwoptimized.TestHost.draws;
import static com.weltatra.sbwoptimized.TestHost.drawnVertexCounts;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.client.model.entity.VehicleModelInstance;
import com.github.mcmodderanchor.simplebedrockmodel.v1.client.renderer.BedrockModelRenderTypes;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedBedrockModel;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedBoneDefinition;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedGeometryChunk;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedQuadData;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedVertexData;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.weltatra.sbwoptimized.SbwOptimized;
import com.weltatra.sbwoptimized.TestHost;
import com.weltatra.sbwoptimized.render.LightIndependentVbo;

import java.nio.ByteBuffer;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;

class SbwVehicleVboRendererTest {
    /**
     * Empty arrays give zero quads and zero vertices, so a chunk built from them contributes
     * nothing of that kind.
     */
    private static final BakedQuadData NO_QUADS = new BakedQuadData(new float[0], new float[0], new float[0]);
    private static final BakedVertexData NO_VERTICES = new BakedVertexData(new float[0], new float[0], new float[0]);
    /**
     * Hull (bone 0): 36 opaque quads, 2 translucent ones facing the camera and 2 facing away; the
     * turret (1) 50 triangles; the wheel (2) 4 quads; under the hidden bone 3, bone 4 has 40 quads;
     * the root 2 triangles.
     */
    private static final BakedBedrockModel MODEL = new BakedBedrockModel(
            new BakedBoneDefinition[]{
                    new BakedBoneDefinition(0, -1, new int[]{1, 2, 3}, true, true),
                    new BakedBoneDefinition(1, 0, new int[0], false, true),
                    new BakedBoneDefinition(2, 0, new int[0], true, false),
                    new BakedBoneDefinition(3, 0, new int[]{4}, true, false),
                    new BakedBoneDefinition(4, 3, new int[0], true, false)},
            new BakedGeometryChunk[]{
                    new BakedGeometryChunk(0, quads(36, 2, 2), NO_VERTICES),
                    new BakedGeometryChunk(1, NO_QUADS, triangles(50)),
                    new BakedGeometryChunk(2, quads(4, 0, 0), NO_VERTICES),
                    new BakedGeometryChunk(4, quads(40, 0, 0), NO_VERTICES),
                    new BakedGeometryChunk(-1, NO_QUADS, triangles(2))});

    /**
     * The predicate marks texels with x >= 12 and y < 4, the region the translucent quads' UVs (u
     * 0.75 to 1, v 0 to 0.25) cover, while opaque quads and triangles sample elsewhere.
     */
    private ResourceLocation texture;
    private RenderType triangleType;

    @BeforeEach
    void frame() {
        TestHost.reset();
        texture = TestHost.texture("vehicle", (x, y) -> x >= 12 && y < 4);
        // Without the record below, tryRender would not know this triangle type's texture and
        // would fall back, as the unrecorded case in eachFallback shows.
        triangleType = BedrockModelRenderTypes.createPolyMeshCutout(texture);
        // What the createPolyMeshCutout hook does.
        PolyMeshCutoutTextures.record(triangleType, texture);
    }

    private boolean render(RenderType quadType, RenderType triangles, int overlay) {
        // Bone 1 is raised 8 pixels and lit at full brightness; hiding bone 3 also hides bone 4's
        // 40 quads beneath it.
        VehicleModelInstance vehicle = new VehicleModelInstance(MODEL);
        vehicle.getBone(1).y = 8.0F;
        vehicle.getBone(1).illuminated = true;
        vehicle.getBone(3).visible = false;
        PoseStack poseStack = new PoseStack();
        // The model sits one block below and five in front of the eye, so the up-facing quads face
        // the camera.
        poseStack.translate(0.0F, -1.0F, -5.0F);
        return SbwVehicleVboRenderer.tryRender(vehicle, poseStack, BUFFER_SOURCE, quadType, triangles,
                TestHost.LIGHT, overlay);
    }

    private boolean render() {
        return render(RenderType.entityTranslucent(texture), triangleType, OverlayTexture.NO_OVERLAY);
    }

    @Test
    void largeChunksComeFromVbosAndTheRestFromTheRegularBuffers() {
        assertTrue(render());

        List<VertexBuffer.Draw> draws = draws();
        // Only two VBO draws: the hull's opaque quads and the turret's triangles; the wheel and
        // root chunks are small enough to stay regular.
        assertEquals(2, draws.size());
        VertexBuffer.Draw opaque = draws.get(0);
        assertEquals(36 * 4, opaque.vertexCount());
        // The opaque quads are drawn as entityCutout of the same texture even though
        // entityTranslucent was passed in.
        assertSame(RenderType.entityCutout(texture), opaque.renderType());
        assertTrue(opaque.modelView().equals(new Matrix4f().translation(0.0F, -1.0F, -5.0F), 1.0e-5F));
        assertEquals(TestHost.LIGHT, opaque.packedLight());
        VertexBuffer.Draw turret = draws.get(1);
        assertEquals(150, turret.vertexCount());
        assertSame(triangleType, turret.renderType());
        // The turret's 8-pixel lift adds 8/16 = 0.5 to the pose's y, giving -1 + 0.5 = -0.5.
        assertTrue(turret.modelView().equals(new Matrix4f().translation(0.0F, -0.5F, -5.0F), 1.0e-5F));
        // The illuminated turret gets FULL_LIGHT in place of the passed light.
        assertEquals(TestHost.FULL_LIGHT, turret.packedLight());

        // The 2 translucent quads that face the camera and the wheel's 4 quads; the root's triangles.
        assertEquals(2 * 4 + 4 * 4, buffer(RenderType.entityTranslucent(texture)).size());
        // Quads in the regular buffer carry the light passed to tryRender.
        assertTrue(buffer(RenderType.entityTranslucent(texture)).stream().allMatch(v -> v.light() == TestHost.LIGHT));
        // The root's 2 triangles, 6 vertices, go to the triangle type's regular buffer.
        assertEquals(6, buffer(triangleType).size());
        // No other buffer is touched; the hidden bone 4 writes nothing.
        assertEquals(2, BUFFERS.size());
    }

    @Test
    void eachFallbackLeavesTheDrawToTheOriginalPath() {
        RenderType translucent = RenderType.entityTranslucent(texture);
        // Fallbacks in order: VBO rendering turned off, overlay 0 instead of NO_OVERLAY, a
        // triangle type PolyMeshCutoutTextures never recorded, a cutout quad type, a translated
        // frame model-view, the vehicle-assembling screen open, and a texture that cannot be read.
        assertFallsBack(() -> TestHost.config("rendering.vehicleVbo", false), translucent, triangleType, OverlayTexture.NO_OVERLAY);
        assertFallsBack(() -> { }, translucent, triangleType, 0);
        assertFallsBack(() -> { }, translucent, new RenderType("unrecorded", null), OverlayTexture.NO_OVERLAY);
        assertFallsBack(() -> { }, RenderType.entityCutout(texture), triangleType, OverlayTexture.NO_OVERLAY);
        assertFallsBack(() -> RenderSystem.getModelViewMatrix().translation(0.0F, 0.0F, -0.5F),
                translucent, triangleType, OverlayTexture.NO_OVERLAY);
        assertFallsBack(() -> Minecraft.getInstance().screen = new TestHost.VehicleAssemblingScreen(),
                translucent, triangleType, OverlayTexture.NO_OVERLAY);
        ResourceLocation missing = new ResourceLocation("sbwtest", "textures/missing.png");
        RenderType missingTriangles = BedrockModelRenderTypes.createPolyMeshCutout(missing);
        PolyMeshCutoutTextures.record(missingTriangles, missing);
        assertFallsBack(() -> { }, RenderType.entityTranslucent(missing), missingTriangles, OverlayTexture.NO_OVERLAY);
    }

    private void assertFallsBack(Runnable setUp, RenderType quadType, RenderType triangles, int overlay) {
        // Each case starts from a reset host, so one case's config or screen does not carry into
        // the next.
        TestHost.reset();
        setUp.run();
        // A false return must come with no VBO draw and no buffer write, leaving the whole model
        // to the caller's path.
        assertFalse(render(quadType, triangles, overlay));
        assertTrue(draws().isEmpty());
        assertTrue(BUFFERS.isEmpty());
    }

    @Test
    void aChunkAtTheThresholdStaysRegularAndZeroSendsEveryChunkToVbos() {
        TestHost.config("rendering.smallChunkVertexThreshold", 150);
        assertTrue(render());
        // At a threshold of 150 the turret's 150 vertices no longer exceed it and join the root's
        // 6 in the triangle buffer; only the 144 opaque hull vertices stay in a VBO.
        assertEquals(List.of(144), drawnVertexCounts());
        assertEquals(150 + 6, buffer(triangleType).size());

        draws().clear();
        BUFFERS.clear();
        TestHost.config("rendering.smallChunkVertexThreshold", 0);
        assertTrue(render());
        // At 0 every visible chunk goes to a VBO: hull opaque 144, wheel 16, root triangles 6,
        // turret 150. Only the camera-facing translucent quads remain regular.
        assertEquals(List.of(144, 16, 6, 150), drawnVertexCounts());
        assertEquals(2 * 4, buffer(RenderType.entityTranslucent(texture)).size());
        assertTrue(buffer(triangleType).isEmpty());
    }

    @Test
    void aReloadAndLoggingOutDropTheVboAndAlphaCaches() {
        IEventBus modBus = BusBuilder.builder().build();
        // Building the mod on a fresh bus registers its listeners; posting the registration event
        // yields the reload listener, taken as the first one.
        new SbwOptimized(modBus, new ModContainer());
        ResourceManagerReloadListener reload = (ResourceManagerReloadListener)
                modBus.post(new RegisterClientReloadListenersEvent()).getListeners().get(0);

        assertOpaqueVertices(144);
        TestHost.texture("vehicle", (x, y) -> false);
        // The texture is now fully opaque, but the cached mask and VBO still give 144 until
        // something clears them.
        assertOpaqueVertices(144);
        reload.onResourceManagerReload(Minecraft.getInstance().getResourceManager());
        // After the reload the hull's 40 quads, facing-away ones included, are all opaque: 40 × 4
        // = 160.
        assertOpaqueVertices(160);

        TestHost.texture("vehicle", (x, y) -> x >= 12 && y < 4);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        // Logging out clears the caches as well, so the restored texture gives 144 again.
        assertOpaqueVertices(144);
    }

    private void assertOpaqueVertices(int expected) {
        draws().clear();
        assertTrue(render());
        assertEquals(expected, draws().get(0).vertexCount());
    }

    @Test
    void aQuadWoundAgainstItsNormalIsBakedWithTheReversedWinding() {
        // Quad 0 winds downwards under an upward normal; quad 1 winds with it.
        float[] p = {0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 1, 0, 1, 1, 0, 0};
        ModelGpuData gpu = new ModelGpuData(new BakedBedrockModel(new BakedBoneDefinition[0],
                new BakedGeometryChunk[]{new BakedGeometryChunk(-1,
                        new BakedQuadData(p, new float[]{0, 1, 0, 0, 1, 0}, new float[16]), NO_VERTICES)}));
        // The root chunk's two up-normal quads are both opaque on this texture, so they form the
        // opaque VBO read back below.
        LightIndependentVbo vbo = gpu.opaqueQuadVbo(gpu.quadSetFor(texture), 0);

        // Binding the VBO's vertex array exposes, through attribute 0, the array buffer its
        // positions are stored in, which is then bound for reading.
        vbo.raw().bind();
        GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER,
                GL20C.glGetVertexAttribi(0, GL20C.GL_VERTEX_ATTRIB_ARRAY_BUFFER_BINDING));
        // 8 vertices at a 36-byte stride, with positions in the first 12 bytes of each vertex.
        ByteBuffer bytes = BufferUtils.createByteBuffer(8 * 36);
        GL15C.glGetBufferSubData(GL15C.GL_ARRAY_BUFFER, 0, bytes);
        VertexBuffer.unbind();
        float[] baked = new float[24];
        for (int i = 0; i < 24; i++) {
            // i / 3 is the vertex and i % 3 the axis; for example i = 4 reads vertex 1's y at byte
            // 36 + 4 = 40.
            baked[i] = bytes.getFloat(i / 3 * 36 + i % 3 * 4);
        }
        // Quad 0's corners (0,0,0), (1,0,0), (1,0,1), (0,0,1) come back as (0,0,0), (0,0,1),
        // (1,0,1), (1,0,0): the first corner is kept and the rest reversed. Quad 1 is unchanged.
        assertArrayEquals(new float[]{0, 0, 0, 0, 0, 1, 1, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 1, 1, 0, 0}, baked);
        gpu.close();
    }

    @Test
    void texturesWhoseMasksClassifyAlikeShareOneQuadSet() {
        ModelGpuData gpu = new ModelGpuData(MODEL);
        ResourceLocation alike = TestHost.texture("vehicle_alike", (x, y) -> x == 13 && y == 1);
        ResourceLocation opaque = TestHost.texture("vehicle_opaque", (x, y) -> false);
        // Texel (13,1) lies only inside the translucent quads' UV region, so every quad classifies
        // as with the main texture and the same set object is returned.
        assertSame(gpu.quadSetFor(texture), gpu.quadSetFor(alike));
        // A fully opaque texture makes the translucent quads opaque, a different split, so it gets
        // its own set.
        assertNotSame(gpu.quadSetFor(texture), gpu.quadSetFor(opaque));
    }

    @Test
    void theCreatePolyMeshCutoutHookRecordsEachTypeWithItsTexture() {
        ResourceLocation other = new ResourceLocation("sbwtest", "textures/other.png");
        RenderType type = BedrockModelRenderTypes.createPolyMeshCutout(other);
        PolyMeshCutoutTextures.record(type, other);
        // createPolyMeshCutout memoizes per texture, so this is the recorded instance.
        assertEquals(other, PolyMeshCutoutTextures.textureOf(BedrockModelRenderTypes.createPolyMeshCutout(other)));
        // A fresh RenderType with the same name gives null, so matching the name alone is not
        // enough.
        assertEquals(null, PolyMeshCutoutTextures.textureOf(new RenderType(type.toString(), null)));
    }

    /** A row of quads facing up (opaque UVs, then translucent ones), then translucent ones facing down. */
    private static BakedQuadData quads(int opaque, int semiUp, int semiDown) {
        // Each quad is a 0.1-block square on y = 0, shifted 0.1 along x per index, with its
        // corners wound as quad 1 in the winding test.
        int n = opaque + semiUp + semiDown;
        float[] p = new float[n * 12];
        float[] normals = new float[n * 3];
        float[] uv = new float[n * 8];
        float[] corners = {0, 0, 0, 0, 0, 1, 1, 0, 1, 1, 0, 0};
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < 12; k++) {
                // k % 3 == 0 selects the x coordinates, which receive the per-quad shift.
                p[i * 12 + k] = corners[k] * 0.1F + (k % 3 == 0 ? i * 0.1F : 0.0F);
            }
            // Quads before opaque + semiUp get an up normal; the remaining semiDown quads face
            // down.
            normals[i * 3 + 1] = i < opaque + semiUp ? 1.0F : -1.0F;
            // Opaque quads sample u 0 to 0.25, v 0.5 to 0.75; translucent ones sample u 0.75 to 1,
            // v 0 to 0.25, the marked corner of the texture.
            float u = i < opaque ? 0.0F : 0.75F;
            float v = i < opaque ? 0.5F : 0.0F;
            System.arraycopy(new float[]{u, v, u, v + 0.25F, u + 0.25F, v + 0.25F, u + 0.25F, v}, 0, uv, i * 8, 8);
        }
        return new BakedQuadData(p, normals, uv);
    }

    /** Upward triangles on the opaque part of the texture. */
    private static BakedVertexData triangles(int count) {
        float[] p = new float[count * 9];
        float[] n = new float[count * 9];
        float[] uv = new float[count * 6];
        for (int i = 0; i < count * 3; i++) {
            // i % 3 is the corner within a triangle, giving x 0, 0.1 and 0.2; i / 3 is the
            // triangle index, which steps z by 0.1, and the third corner adds another 0.1.
            p[i * 3] = i % 3 * 0.1F;
            p[i * 3 + 2] = i / 3 * 0.1F + (i % 3 == 2 ? 0.1F : 0.0F);
            n[i * 3 + 1] = 1.0F;
            // Every vertex samples (0.1, 0.6), outside the marked region, so the triangles never
            // count as translucent.
            uv[i * 2] = 0.1F;
            uv[i * 2 + 1] = 0.6F;
        }
        return new BakedVertexData(p, n, uv);
    }
}
