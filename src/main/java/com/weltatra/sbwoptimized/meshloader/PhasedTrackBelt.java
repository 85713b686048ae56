/*
 * Draws a looping track belt of identical links placed along a path by a caller-supplied pose
 * function. Moving the belt by one link spacing gives the same picture, so the offset within one
 * spacing is quantized into a fixed number of phases. Each phase's whole belt is baked into a
 * light-independent VBO the first time it is needed and reused after that. renderFallback draws
 * the exact offset link by link into a vertex consumer. close releases the baked phases.
 */
package com.weltatra.sbwoptimized.meshloader;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.weltatra.sbwoptimized.SbwOptimized;
import com.weltatra.sbwoptimized.render.LightIndependentVbo;
import com.weltatra.sbwoptimized.render.VboDrawSession;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@OnlyIn(Dist.CLIENT)
public final class PhasedTrackBelt implements AutoCloseable {
    /**
     * The 24 MiB default caps the combined size of all baked phases.
     */
    public static final long DEFAULT_VRAM_BUDGET_BYTES = 24L * 1024L * 1024L;
    public static final int DEFAULT_MAX_PHASES = 16;

    @FunctionalInterface
    public interface LinkPoseFunction {
        void compute(float arcLength, Matrix4f out);
    }

    private final PolyMeshModel linkModel;
    private final int linkCount;
    private final float totalLength;
    private final float spacing;
    private final LinkPoseFunction poseFunction;
    private final int phaseCount;
    private final LightIndependentVbo[] phases;
    private final int verticesPerBelt;

    private final Matrix4f linkMatrix = new Matrix4f();
    private final Matrix3f linkNormal = new Matrix3f();
    private final Matrix4f scratch4 = new Matrix4f();
    private final Matrix3f scratch3 = new Matrix3f();
    private boolean loggedStats;

    public PhasedTrackBelt(PolyMeshModel linkModel, int linkCount, float totalLength, LinkPoseFunction poseFunction) {
        this(linkModel, linkCount, totalLength, poseFunction, DEFAULT_MAX_PHASES, DEFAULT_VRAM_BUDGET_BYTES);
    }

    public PhasedTrackBelt(PolyMeshModel linkModel, int linkCount, float totalLength,
                           LinkPoseFunction poseFunction, int maxPhases, long vramBudgetBytes) {
        this.linkModel = linkModel;
        this.linkCount = Math.max(1, linkCount);
        this.totalLength = totalLength;
        // A non-positive length leaves spacing at 0, which makes both draw paths return early.
        this.spacing = totalLength > 0 ? totalLength / this.linkCount : 0;
        this.poseFunction = poseFunction;
        this.verticesPerBelt = linkModel.getCutoutVertexCount() * this.linkCount;
        // As many pre-baked phases as fit in the VRAM budget, capped at maxPhases, but at least two
        long bytesPerPhase = (long) this.verticesPerBelt * DefaultVertexFormat.NEW_ENTITY.getVertexSize();
        // With NEW_ENTITY at 36 bytes per vertex, a 3840-vertex belt takes 138240 bytes, so
        // min(16, 182) gives 16 phases. A 200000-vertex belt gives 3. A budget too small for even
        // one phase, or an empty link mesh, still ends up with 2.
        int fitting = bytesPerPhase > 0 ? (int) Math.min(maxPhases, vramBudgetBytes / bytesPerPhase) : 1;
        this.phaseCount = Math.max(2, fitting);
        this.phases = new LightIndependentVbo[phaseCount];
    }

    public int getPhaseCount() {
        return phaseCount;
    }

    public float getTotalLength() {
        return totalLength;
    }

    public void draw(Matrix4f modelView, float moveDistance, int packedLight) {
        if (spacing <= 0 || verticesPerBelt == 0) {
            return;
        }
        int p = phaseFor(moveDistance);
        LightIndependentVbo vbo = phases[p];
        // Phases bake on first use. If baking returns null, the slot stays empty and the bake is
        // tried again on the next draw.
        if (vbo == null) {
            vbo = bakePhase(p);
            phases[p] = vbo;
            logStatsOnce(vbo);
        }
        if (vbo != null) {
            VboDrawSession.draw(vbo, modelView, packedLight);
        }
    }

    public void renderFallback(PoseStack poseStack, VertexConsumer consumer, float moveDistance, int packedLight) {
        if (spacing <= 0) {
            return;
        }
        float offset = positiveMod(moveDistance, spacing);
        Matrix4f pose = poseStack.last().pose();
        Matrix3f normal = poseStack.last().normal();

        for (int i = 0; i < linkCount; i++) {
            // Link i sits i spacings along the path minus the current offset, wrapped into
            // 0..totalLength, so links that pass one end reappear at the other.
            poseFunction.compute(positiveMod(i * spacing - offset, totalLength), linkMatrix);
            linkMatrix.normal(linkNormal);
            // Reused scratch matrices combine the caller's pose with each link transform, so no
            // matrices are allocated per link.
            scratch4.set(pose).mul(linkMatrix);
            scratch3.set(normal).mul(linkNormal);
            linkModel.appendCutoutGeometry(consumer, scratch4, scratch3, packedLight);
        }
    }

    // Quantizes the belt offset within one link spacing to the nearest baked phase
    private int phaseFor(float moveDistance) {
        float f = positiveMod(moveDistance, spacing);
        int p = Math.round(f / spacing * phaseCount);
        // Example: spacing 2, 16 phases, moveDistance 5.97 gives f = 1.97 and round(15.76) = 16.
        // That wraps to phase 0, because an offset of nearly one spacing looks the same as no
        // offset.
        return p >= phaseCount ? p - phaseCount : p;
    }

    private LightIndependentVbo bakePhase(int phase) {
        // Phase p stands for an offset of p/phaseCount of a spacing, matching the quantization in
        // phaseFor.
        float offset = phase * spacing / phaseCount;
        BufferBuilder builder = LightIndependentVbo.beginBuild(verticesPerBelt);
        for (int i = 0; i < linkCount; i++) {
            poseFunction.compute(positiveMod(i * spacing - offset, totalLength), linkMatrix);
            linkMatrix.normal(linkNormal);
            // The geometry is baked with no outer pose and light 0. The modelView and packedLight
            // are applied only when VboDrawSession.draw runs.
            linkModel.appendCutoutGeometry(builder, linkMatrix, linkNormal, 0);
        }
        return LightIndependentVbo.finishBuild(verticesPerBelt);
    }

    private void logStatsOnce(LightIndependentVbo vbo) {
        if (loggedStats || vbo == null) {
            return;
        }
        loggedStats = true;
        // The total is estimated from the first baked phase, because every phase holds the same
        // vertex count.
        SbwOptimized.LOGGER.info("[PhasedTrackBelt] links={}, vertices/belt={}, phases={}, VRAM(all phases)\u2248{} KB",
                linkCount, verticesPerBelt, phaseCount, vbo.getApproxBytes() * phaseCount / 1024L);
    }

    private static float positiveMod(float v, float m) {
        // Java's % keeps the dividend's sign; for example, -0.5 % 2 is -0.5, which is shifted to
        // 1.5.
        float r = v % m;
        return r < 0 ? r + m : r;
    }

    @Override
    public void close() {
        for (int i = 0; i < phases.length; i++) {
            if (phases[i] != null) {
                phases[i].close();
                // Clearing each slot makes a later draw bake that phase again rather than use a
                // closed buffer.
                phases[i] = null;
            }
        }
    }
}
