/*
 * Checks VboDrawSession, which draws a prebaked LightIndependentVbo several times under one
 * RenderType between begin and end. Each draw's packed light is chosen at draw time, and its
 * model-view is the frame model-view multiplied by that draw's pose. With fixVanillaLighting on,
 * the session also turns the frame's two light directions into each pose's model space and
 * restores them at end. TestHost records each draw as a VertexBuffer.Draw, whose fields the
 * assertions read.
 */
package com.weltatra.sbwoptimized.render;

import static com.weltatra.sbwoptimized.TestHost.draws;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.weltatra.sbwoptimized.TestHost;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class VboDrawSessionTest {
    private final RenderType type = RenderType.entityCutout(new ResourceLocation("sbwtest", "textures/session.png"));
    private LightIndependentVbo vbo;

    @BeforeEach
    void bake() {
        // Clears what TestHost recorded, so the draw counts and indices below start at zero for
        // each test.
        TestHost.reset();
        // One quad of 4 vertices; the count passed to beginBuild and finishBuild matches the 4
        // vertices written, and every draw later reports 4.
        BufferBuilder builder = LightIndependentVbo.beginBuild(4);
        for (int i = 0; i < 4; i++) {
            builder.addVertex(i, i % 2, 0.0F, 0xFFFFFFFF, 0.0F, 0.0F, OverlayTexture.NO_OVERLAY,
                    TestHost.FULL_LIGHT, 0.0F, 1.0F, 0.0F);
        }
        // The vertices carry FULL_LIGHT, yet the draws below report the light passed to draw, so
        // light is not taken from the baked data.
        vbo = LightIndependentVbo.finishBuild(4);
    }

    @AfterEach
    void close() {
        // Releases the buffer that bake creates before each test.
        vbo.close();
    }

    @Test
    void eachDrawHasItsOwnLightAndMatrixUnderTheFrameMatrix() {
        // A non-identity frame matrix shows that each draw's pose is applied under it rather than
        // replacing it.
        RenderSystem.getModelViewMatrix().rotationY(1.0F);
        Matrix4f first = new Matrix4f().translation(1.0F, 0.0F, 0.0F);
        Matrix4f second = new Matrix4f().translation(0.0F, 2.0F, 0.0F);

        assertTrue(VboDrawSession.begin(type));
        VboDrawSession.draw(vbo, first, TestHost.LIGHT);
        VboDrawSession.draw(vbo, second, LightTexture.pack(3, 7));
        VboDrawSession.end();

        assertEquals(2, draws().size());
        for (VertexBuffer.Draw draw : draws()) {
            assertEquals(4, draw.vertexCount());
            assertSame(type, draw.renderType());
        }
        assertEquals(TestHost.LIGHT, draws().get(0).packedLight());
        assertEquals(LightTexture.pack(3, 7), draws().get(1).packedLight());
        // The expected matrix is frame times pose, so the pose acts in model space first:
        // rotationY(1) times translation(1,0,0) moves along x, then rotates.
        assertTrue(draws().get(0).modelView().equals(new Matrix4f().rotationY(1.0F).mul(first), 1.0e-5F));
        assertTrue(draws().get(1).modelView().equals(new Matrix4f().rotationY(1.0F).mul(second), 1.0e-5F));
    }

    @Test
    void fixedLightingTurnsTheFrameLightsIntoModelSpaceAndRestoresThemAtTheEnd() {
        // With the fix off and an identity pose, the recorded lights are the frame's own
        // directions, which serve as the reference below.
        TestHost.config("rendering.fixVanillaLighting", false);
        drawOnce(new Matrix4f());
        Vector3f frame0 = draws().get(0).light0();
        Vector3f frame1 = draws().get(0).light1();

        TestHost.config("rendering.fixVanillaLighting", true);
        Matrix4f turned = new Matrix4f().rotationY((float) Math.PI / 2);
        // The scale of 2 makes the inverse shrink vectors, which is why inModelSpace normalizes.
        Matrix4f tilted = new Matrix4f().rotationX(0.7F).scale(2.0F);
        assertTrue(VboDrawSession.begin(type));
        VboDrawSession.draw(vbo, turned, TestHost.LIGHT);
        VboDrawSession.draw(vbo, tilted, TestHost.LIGHT);
        VboDrawSession.end();
        // Draw 0 is the reference, so draws 1 and 2 belong to this session; for the 90° Y turn,
        // each frame light is rotated back by -90° about Y.
        assertLight(inModelSpace(frame0, turned), draws().get(1).light0());
        assertLight(inModelSpace(frame1, turned), draws().get(1).light1());
        assertLight(inModelSpace(frame0, tilted), draws().get(2).light0());
        assertLight(inModelSpace(frame1, tilted), draws().get(2).light1());

        // The session has ended, so a turned pose with the fix off must see the unmodified frame
        // lights again; lights left in model space would fail here.
        TestHost.config("rendering.fixVanillaLighting", false);
        drawOnce(turned);
        assertLight(frame0, draws().get(3).light0());
        assertLight(frame1, draws().get(3).light1());
    }

    private void drawOnce(Matrix4f pose) {
        assertTrue(VboDrawSession.begin(type));
        VboDrawSession.draw(vbo, pose, TestHost.LIGHT);
        VboDrawSession.end();
    }

    private static Vector3f inModelSpace(Vector3f light, Matrix4f pose) {
        // Matrix3f.set takes the rotation-scale part of the pose, and its inverse maps a
        // frame-space direction into model space.
        return new Matrix3f().set(pose).invert().transform(new Vector3f(light)).normalize();
    }

    private static void assertLight(Vector3f expected, Vector3f actual) {
        // Lights are compared component-wise within 1e-5, with both vectors in the message on
        // failure.
        assertTrue(expected.equals(actual, 1.0e-5F), expected + " != " + actual);
    }

    @Test
    void nestedAndConflictingSessionsAndATypeWithoutAShader() {
        assertTrue(VboDrawSession.begin(type));
        // A second begin with the same type nests instead of failing.
        assertTrue(VboDrawSession.begin(type));
        // While a session is open, beginning with a different render type throws.
        assertThrows(IllegalStateException.class,
                () -> VboDrawSession.begin(RenderType.entityTranslucent(new ResourceLocation("sbwtest", "x"))));
        VboDrawSession.end();
        // One end only closes one nesting level; the session stays active until the second end.
        assertTrue(VboDrawSession.isActive());
        VboDrawSession.end();
        assertFalse(VboDrawSession.isActive());

        // A RenderType built with a null shader makes begin return false without opening a
        // session.
        assertFalse(VboDrawSession.begin(new RenderType("shaderless", null)));
        assertFalse(VboDrawSession.isActive());
    }
}
