/*
 * Tests PolyMeshModel on the tank geometry. It covers loading poly-mesh bones as bone-local quads
 * and drawing cutout geometry as merged VBOs grouped by anchor bone and light, while translucent
 * polys go to the buffer source. It also covers rebuilding those groups when bones move or hide,
 * sending everything to the buffer source while a vehicle-assembling screen is open, drawing
 * queued instances at the after-entities stage, and measuring wheels and bounds. Each test starts
 * from TestHost.reset and a fresh load. frame() clears earlier output and renders once at z -3, so
 * assertions see a single frame.
 */
package com.weltatra.sbwoptimized.meshloader;

import static com.weltatra.sbwoptimized.TestHost.BUFFERS;
import static com.weltatra.sbwoptimized.TestHost.BUFFER_SOURCE;
import static com.weltatra.sbwoptimized.TestHost.buffer;
import static com.weltatra.sbwoptimized.TestHost.draws;
import static com.weltatra.sbwoptimized.TestHost.drawnVertexCounts;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mcmodderanchor.simplebedrockmodel.v1.common.model.BedrockBone;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.weltatra.sbwoptimized.SbwOptimized;
import com.weltatra.sbwoptimized.TestHost;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PolyMeshModelTest {
    /**
     * Package-visible so PhasedTrackBeltTest loads the same geometry.
     */
    static final ResourceLocation TANK = new ResourceLocation("sbwtest", "geo/tank.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("sbwtest", "textures/tank.png");
    /**
     * The types the model is expected to choose for this texture: cutout for opaque polys,
     * translucent-cull for the glass.
     */
    private static final RenderType CUTOUT = RenderType.entityCutoutNoCull(TEXTURE);
    private static final RenderType TRANSLUCENT = RenderType.entityTranslucentCull(TEXTURE);

    private PolyMeshModel tank;
    private BedrockBone turret;
    private BedrockBone wheel;

    @BeforeEach
    void load() {
        TestHost.reset();
        tank = PolyMeshLoader.loadModel(TANK);
        turret = tank.getBoneMap().get("turret");
        wheel = tank.getBoneMap().get("wheel");
    }

    /** Each appended vertex as {x, y, z, u, v}. */
    private static List<float[]> append(PolyMeshModel model, Matrix4f instance) {
        List<float[]> out = new ArrayList<>();
        // Uses an identity normal matrix; the light is passed in but not kept.
        model.appendCutoutGeometry((x, y, z, c, u, v, o, l, nx, ny, nz) -> out.add(new float[]{x, y, z, u, v}),
                instance, new Matrix3f(), TestHost.LIGHT);
        return out;
    }

    @Test
    void aGeometryWithPolyMeshBonesLoadsIntoBoneLocalQuads() {
        // Hull: a quad and a triangle (its last corner repeated); turret: one quad, under a bind
        // pose turned 90 degrees about y; wheel: one quad. The translucent glass is left out.
        List<float[]> vertices = append(tank, new Matrix4f());
        // Hull 4 + 4, turret 4 and wheel 4 make 16; the glass triangle is not among them.
        assertEquals(16, vertices.size());
        assertEquals(16, tank.getCutoutVertexCount());
        assertArrayEquals(new float[]{-0.5F, 0.125F, 0.5F, 0, 1}, vertices.get(1), 1.0e-6F);
        assertArrayEquals(new float[]{0.5F, 0.125F, -0.5F, 1, 0}, vertices.get(6), 1.0e-6F);
        assertArrayEquals(vertices.get(6), vertices.get(7), 0.0F);
        // Vertices 8 to 11 are the turret's quad, so this one shows the bind-pose turn.
        assertArrayEquals(new float[]{0.25F, 0.25F, 0.0F, 0, 0.5F}, vertices.get(9), 1.0e-6F);
        // Vertex 14 is on the wheel; its pixel UVs come out scaled by the texture's width and
        // height.
        assertArrayEquals(new float[]{0.625F, 0.125F, 0.0F, 1 / 16.0F, 1 / 32.0F}, vertices.get(14), 1.0e-6F);

        // Both a missing file and one that fails to parse give null rather than an exception.
        assertNull(PolyMeshLoader.loadModel(new ResourceLocation("sbwtest", "geo/missing.geo.json")));
        assertNull(PolyMeshLoader.loadModel(new ResourceLocation("sbwtest", "geo/broken.geo.json")));
    }

    private void frame() {
        draws().clear();
        BUFFERS.clear();
        PoseStack poseStack = new PoseStack();
        poseStack.translate(0.0F, 0.0F, -3.0F);
        tank.renderWithTranslucentSplit(poseStack, BUFFER_SOURCE, TEXTURE, TestHost.LIGHT);
    }

    @Test
    void cutoutMeshesAreDrawnFromMergedVbosPerAnchorAndLightGroup() {
        turret.illuminated = true;
        frame();
        // Hull 8 and wheel 4 share one group at the given light, making 12. The illuminated
        // turret's 4 are drawn separately at full light.
        assertEquals(List.of(12, 4), drawnVertexCounts());
        assertEquals(List.of(TestHost.LIGHT, TestHost.FULL_LIGHT),
                draws().stream().map(VertexBuffer.Draw::packedLight).toList());
        for (VertexBuffer.Draw draw : draws()) {
            assertSame(CUTOUT, draw.renderType());
            // No bone has left its bind pose, so both draws use the frame's own model view.
            assertTrue(draw.modelView().equals(new Matrix4f().translation(0.0F, 0.0F, -3.0F), 1.0e-6F));
        }
        // The glass triangle, written as a quad, goes to the buffer source.
        assertEquals(4, buffer(TRANSLUCENT).size());
        assertEquals(1.0F, buffer(TRANSLUCENT).get(1).v());
    }

    @Test
    void bonesThatLeaveTheirBindPoseBecomeAnchorsDrawnWithTheirLiveTransform() {
        frame();
        List<VertexBuffer> first = buffersDrawn();
        frame();
        // An unchanged frame draws from the very same buffers.
        assertEquals(first, buffersDrawn());

        // Moving the turret and hiding the wheel rebuild the groups once: hull, then the turret.
        turret.y += 4.0F;
        wheel.visible = false;
        frame();
        // The hull group now holds only the hull's 8 because the hidden wheel dropped out, and the
        // moved turret is its own anchor with 4.
        assertEquals(List.of(8, 4), drawnVertexCounts());
        // The hull group's content changed, so it gets a new buffer.
        assertNotSame(first.get(0), draws().get(0).buffer());
        List<VertexBuffer> rebuilt = buffersDrawn();

        turret.rotation.rotateX(0.5F);
        wheel.visible = true;
        frame();
        // Showing the wheel again adds it as a third draw, while the two rebuilt buffers are kept
        // even though the turret rotated.
        assertEquals(List.of(8, 4, 4), drawnVertexCounts());
        assertEquals(rebuilt, buffersDrawn().subList(0, 2));
        PoseStack expected = new PoseStack();
        expected.translate(0.0F, 0.0F, -3.0F);
        turret.translateAndRotateAndScale(expected);
        // The turret's draw uses the frame translation followed by the turret's live transform.
        assertTrue(draws().get(1).modelView().equals(expected.last().pose(), 1.0e-6F));

        turret.visible = false;
        frame();
        // Hiding the turret removes its draw and the glass with it, so nothing translucent is
        // written.
        assertEquals(List.of(8, 4), drawnVertexCounts());
        assertTrue(buffer(TRANSLUCENT).isEmpty());
    }

    private static List<VertexBuffer> buffersDrawn() {
        return draws().stream().map(VertexBuffer.Draw::buffer).toList();
    }

    @Test
    void aVehicleAssemblingScreenWritesEveryMeshToTheBufferSource() {
        Minecraft.getInstance().screen = new TestHost.VehicleAssemblingScreen();
        turret.illuminated = true;
        frame();
        // No VBO draws at all: all 16 cutout vertices, the turret's 4 among them at full light,
        // and the 4 glass vertices go to the buffer source.
        assertTrue(draws().isEmpty());
        assertEquals(16, buffer(CUTOUT).size());
        assertEquals(4, buffer(CUTOUT).stream().filter(v -> v.light() == TestHost.FULL_LIGHT).count());
        assertEquals(4, buffer(TRANSLUCENT).size());
    }

    @Test
    void queuedInstancesAreDrawnAfterEntitiesWithTheirOwnMatrixAndLight() {
        // The mod is constructed so the after-entities stage event has something that draws the
        // queue.
        new SbwOptimized(BusBuilder.builder().build(), new ModContainer());
        PoseStack poseStack = new PoseStack();
        poseStack.translate(1.0F, 0.0F, 0.0F);
        tank.queueInstance(poseStack, BUFFER_SOURCE, TEXTURE, TestHost.LIGHT);
        poseStack.translate(0.0F, 2.0F, 0.0F);
        tank.queueInstance(poseStack, BUFFER_SOURCE, TEXTURE, TestHost.FULL_LIGHT);
        // Each instance writes its 4 glass vertices at queue time, so two give 8.
        assertEquals(8, buffer(TRANSLUCENT).size());

        // A stage other than after-entities draws nothing.
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY));
        assertTrue(draws().isEmpty());
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES));
        assertEquals(2, draws().size());
        // Each instance is one 16-vertex draw using the matrix and light it was queued with. The
        // first keeps x 1 even though the pose stack moved afterwards.
        assertEquals(16, draws().get(0).vertexCount());
        assertTrue(draws().get(0).modelView().equals(new Matrix4f().translation(1.0F, 0.0F, 0.0F), 1.0e-6F));
        assertTrue(draws().get(1).modelView().equals(new Matrix4f().translation(1.0F, 2.0F, 0.0F), 1.0e-6F));
        assertEquals(List.of(TestHost.LIGHT, TestHost.FULL_LIGHT),
                draws().stream().map(VertexBuffer.Draw::packedLight).toList());

        // The queue was emptied: the next frame draws only what it queues, each with its own texture.
        ResourceLocation skin = new ResourceLocation("sbwtest", "textures/skin.png");
        tank.queueInstance(poseStack, BUFFER_SOURCE, TEXTURE, TestHost.LIGHT);
        tank.queueInstance(poseStack, BUFFER_SOURCE, skin, TestHost.LIGHT);
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES));
        // Only the two new instances were added, for 2 + 2 = 4.
        assertEquals(4, draws().size());
        assertEquals(List.of(CUTOUT, RenderType.entityCutoutNoCull(skin)),
                draws().subList(2, 4).stream().map(VertexBuffer.Draw::renderType).toList());
    }

    @Test
    void wheelShapeBoundsAndAppendedGeometryComeFromTheBindPose() {
        // The center (0.5, 0.125, 0) and radius 0.1875 come from the wheel's bind-pose vertices.
        PolyMeshModel.WheelShape shape = tank.measureWheel(wheel);
        assertArrayEquals(new float[]{0.5F, 0.125F, 0.0F, 0.1875F},
                new float[]{shape.centerX, shape.centerY, shape.centerZ, shape.radius}, 1.0e-6F);
        assertNull(tank.measureWheel(tank.getBoneMap().get("antenna")));

        // The translucent glass (y 0.375) is not in the bounds.
        assertArrayEquals(new float[]{-0.5F, 0.125F, -0.5F, 0.625F, 0.3125F, 0.5F}, tank.getCutoutBounds(), 1.0e-6F);

        // Translating by x 1 moves every vertex, so the first, at x -0.5 in the bind pose, lands
        // at 0.5.
        List<float[]> moved = append(tank, new Matrix4f().translation(1.0F, 0.0F, 0.0F));
        assertEquals(tank.getCutoutVertexCount(), moved.size());
        assertEquals(0.5F, moved.get(0)[0], 1.0e-6F);
    }
}
