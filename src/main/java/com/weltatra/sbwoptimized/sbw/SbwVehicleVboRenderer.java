/*
 * Draws an animated baked model instance by first walking its visible bones in preorder, recording
 * for each chunk to draw its index, light and copied pose and normal matrices in growable static
 * parallel arrays, then replaying that list in four passes. Chunks whose vertex count exceeds the
 * configured threshold are drawn from buffers in a per-model ModelGpuData cache: opaque quads in
 * an entityCutout session, triangle meshes in a session of the triangle type. The translucent
 * quads of those chunks, and every smaller chunk, go to the caller's buffers. All state is static
 * and reused across calls.
 */
package com.weltatra.sbwoptimized.sbw;

import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedBedrockModel;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedBoneDefinition;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedGeometryChunk;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedGeometryChunkRenderer;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedQuadData;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BakedModelInstance;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BoneState;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.weltatra.sbwoptimized.config.SbwOptimizedConfig;
import com.weltatra.sbwoptimized.meshloader.PolyMeshModel;
import com.weltatra.sbwoptimized.render.LightIndependentVbo;
import com.weltatra.sbwoptimized.render.VboDrawSession;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders a baked SBW model instance with prebuilt VBOs for large chunks.
 * <p>
 * Opaque quads of large quad chunks are drawn from VBOs with the cutout type of
 * the texture, large triangle chunks from VBOs with the triangle type. The
 * translucent quads of VBO-drawn chunks, and all small chunks, are emitted on
 * the regular buffers.
 */
@OnlyIn(Dist.CLIENT)
public final class SbwVehicleVboRenderer {
    /**
     * Light forced on illuminated bones and inherited by their descendants.
     */
    private static final int MAX_LIGHT = LightTexture.pack(15, 15);
    /**
     * Keyed by model identity; entries and their buffers live until clearCaches.
     */
    private static final Map<BakedBedrockModel, ModelGpuData> CACHE = new IdentityHashMap<>();
    /** Re-entrancy guard; nested calls fall back to the regular path. */
    private static boolean rendering;

    /**
     * Number of valid entries; the four entry arrays share the index i, and slots at or past count
     * hold stale data from earlier calls.
     */
    private static int count;
    private static int[] entryChunk = new int[64];
    private static int[] entryLight = new int[64];
    /**
     * Matrices are allocated up front and overwritten in place by add, so collecting allocates
     * nothing per chunk until the arrays grow.
     */
    private static Matrix4f[] entryPose = newMatrices4(64);
    private static Matrix3f[] entryNormal = newMatrices3(64);
    /**
     * Scratch stack whose top pose setTmpPose overwrites to hand one entry's matrices to the
     * library renderer.
     */
    private static final PoseStack TMP_POSE = new PoseStack();
    private static final Vector3f TMP_POS = new Vector3f();

    private SbwVehicleVboRenderer() {
    }

    /**
     * @return true when the draw was recorded; false = caller keeps its
     * regular render path.
     */
    public static boolean tryRender(BakedModelInstance instance, PoseStack poseStack,
                                    MultiBufferSource buffers, RenderType quadType,
                                    RenderType triangleType, int packedLight,
                                    int packedOverlay) {
        if (rendering) {
            return false;
        }
        if (!SbwOptimizedConfig.vehicleVboEnabled()) {
            return false;
        }
        // Only draws without overlay take the VBO path.
        if (packedOverlay != OverlayTexture.NO_OVERLAY) {
            return false;
        }
        // The triangle type must have a recorded texture whose translucent type is the quad type.
        ResourceLocation texture = PolyMeshCutoutTextures.textureOf(triangleType);
        // The types are compared by reference, so this path is taken only when the caller's quad
        // type is the very object entityTranslucent returns for the recorded texture.
        if (texture == null || quadType != RenderType.entityTranslucent(texture)) {
            return false;
        }
        // Only when the model-view matrix has no z translation and not in GUI rendering.
        if (RenderSystem.getModelViewMatrix().m32() != 0.0F || PolyMeshModel.isGuiRendering()) {
            return false;
        }

        // Created on first sight of a base model, even if the check below then falls back;
        // instances sharing a base model share its buffers.
        ModelGpuData gpu = CACHE.computeIfAbsent(instance.baseModel(), ModelGpuData::new);
        // No resolvable alpha mask for the texture: fall back.
        ModelGpuData.QuadSet quads = gpu.quadSetFor(texture);
        if (quads == null) {
            return false;
        }
        // Set before collecting and cleared in finally, so an exception while drawing does not
        // leave every later call on the fallback path.
        rendering = true;
        try {
            collect(instance, gpu, poseStack, packedLight);
            drawCollected(gpu, quads, buffers, quadType, triangleType, texture, packedOverlay);
        } finally {
            rendering = false;
        }
        return true;
    }

    /**
     * Closes every model's buffers and empties the cache; the next tryRender for a model rebuilds
     * its data.
     */
    public static void clearCaches() {
        for (ModelGpuData gpu : CACHE.values()) {
            gpu.close();
        }
        CACHE.clear();
    }

    // --- preorder collection of the visible chunks -------------------------------

    private static void collect(BakedModelInstance instance, ModelGpuData gpu,
                                PoseStack poseStack, int packedLight) {
        // Resetting count drops the previous call's entries; the root chunk is recorded first,
        // with the caller's current pose and light.
        count = 0;
        if (gpu.rootChunk >= 0) {
            add(gpu.rootChunk, poseStack.last(), packedLight);
        }
        for (int bone : gpu.topBones) {
            visit(instance, gpu, bone, poseStack, packedLight);
        }
    }

    private static void visit(BakedModelInstance instance, ModelGpuData gpu, int boneIndex,
                              PoseStack poseStack, int light) {
        BakedBoneDefinition def = gpu.bones[boneIndex];
        // Skip subtrees without any geometry.
        if (!def.hasQuadsInTree() && !def.hasVerticesInTree()) {
            return;
        }
        BoneState bone = instance.getBone(boneIndex);
        // A missing or hidden bone prunes its whole subtree, because children are only visited
        // further down.
        if (bone == null || !bone.visible) {
            return;
        }
        // The chosen light is passed on to the children, so an illuminated bone lights its
        // descendants at full brightness too.
        int boneLight = bone.illuminated ? MAX_LIGHT : light;
        // Push and pop bracket the bone's transform so each sibling starts from the parent's pose;
        // add copies the matrix values, so the entry stays valid after the pop.
        poseStack.pushPose();
        bone.translateAndRotateAndScale(poseStack);
        int chunk = gpu.chunkOfBone[boneIndex];
        if (chunk >= 0) {
            add(chunk, poseStack.last(), boneLight);
        }
        for (int child : def.children()) {
            visit(instance, gpu, child, poseStack, boneLight);
        }
        poseStack.popPose();
    }

    private static void add(int chunk, PoseStack.Pose pose, int light) {
        // Arrays double when full, e.g. the 65th entry grows them from 64 to 128.
        if (count == entryChunk.length) {
            grow();
        }
        entryChunk[count] = chunk;
        entryLight[count] = light;
        entryPose[count].set(pose.pose());
        entryNormal[count].set(pose.normal());
        count++;
    }

    // --- drawing ---------------------------------------------------------------

    private static void drawCollected(ModelGpuData gpu, ModelGpuData.QuadSet quads,
                                      MultiBufferSource buffers, RenderType quadType,
                                      RenderType triangleType, ResourceLocation texture, int overlay) {
        // A chunk is large when its vertex count is strictly above the threshold: with 256, a
        // 300-vertex chunk is large and a 256-vertex chunk is not.
        int threshold = SbwOptimizedConfig.smallChunkThreshold();

        // A pre-scan decides whether any large chunk needs each session, so no session is opened
        // when nothing would be drawn in it.
        boolean wantQuadVbo = false;
        boolean wantMeshVbo = false;
        for (int i = 0; i < count; i++) {
            BakedGeometryChunk c = gpu.chunks[entryChunk[i]];
            if (c.vertexCount() > threshold) {
                if (c.hasQuads()) {
                    wantQuadVbo = true;
                }
                if (c.hasVertices()) {
                    wantMeshVbo = true;
                }
            }
        }

        // pass 1: opaque parts of large quad chunks as VBO draws with the entityCutout type.
        boolean quadVboDone = false;
        // begin can refuse; then quadVboDone stays false and pass 3 emits every quad of the large
        // chunks through the library renderer instead.
        if (wantQuadVbo && VboDrawSession.begin(RenderType.entityCutout(texture))) {
            try {
                for (int i = 0; i < count; i++) {
                    int ci = entryChunk[i];
                    BakedGeometryChunk c = gpu.chunks[ci];
                    if (!c.hasQuads() || c.vertexCount() <= threshold) {
                        continue;
                    }
                    // Null when every quad of the chunk is translucent for this texture; pass 3
                    // then emits them all.
                    LightIndependentVbo vbo = gpu.opaqueQuadVbo(quads, ci);
                    if (vbo != null) {
                        VboDrawSession.draw(vbo, entryPose[i], entryLight[i]);
                    }
                }
            } finally {
                // Runs even if a draw throws, so the session is closed either way.
                VboDrawSession.end();
            }
            quadVboDone = true;
        }

        // pass 2: large triangle meshes as VBO draws with the triangle type.
        boolean meshVboDone = false;
        // Same rule as pass 1: if begin refuses, meshVboDone stays false and pass 4 writes the
        // large triangle chunks on the buffer.
        if (wantMeshVbo && VboDrawSession.begin(triangleType)) {
            try {
                for (int i = 0; i < count; i++) {
                    int ci = entryChunk[i];
                    BakedGeometryChunk c = gpu.chunks[ci];
                    if (!c.hasVertices() || c.vertexCount() <= threshold) {
                        continue;
                    }
                    LightIndependentVbo vbo = gpu.meshVbo(ci);
                    if (vbo != null) {
                        VboDrawSession.draw(vbo, entryPose[i], entryLight[i]);
                    }
                }
            } finally {
                VboDrawSession.end();
            }
            meshVboDone = true;
        }

        // pass 3: quads on the quad type: only the translucent quads of VBO-drawn
        // chunks, all quads of the other chunks.
        VertexConsumer quadConsumer = null;
        for (int i = 0; i < count; i++) {
            int ci = entryChunk[i];
            BakedGeometryChunk c = gpu.chunks[ci];
            if (!c.hasQuads()) {
                continue;
            }
            // Large chunks count as VBO-drawn only if pass 1 actually ran; otherwise they take the
            // full path below.
            boolean viaVbo = quadVboDone && c.vertexCount() > threshold;
            int[] translucent = quads.translucentQuads[ci];
            // a VBO-drawn chunk without translucent quads needs nothing more
            if (viaVbo && translucent.length == 0) {
                continue;
            }
            // The buffer is requested only once something is to be written on it.
            if (quadConsumer == null) {
                quadConsumer = buffers.getBuffer(quadType);
            }
            if (viaVbo) {
                emitQuadSubset(c.quads(), translucent, entryPose[i], entryNormal[i],
                        quadConsumer, entryLight[i], overlay);
            } else {
                // Small chunks, and large ones when pass 1 did not run, get every quad through the
                // library renderer in white, with the entry's matrices set on the scratch stack.
                BakedGeometryChunkRenderer.INSTANCE.renderQuadChunk(c, setTmpPose(i),
                        quadConsumer, entryLight[i], overlay, 1.0F, 1.0F, 1.0F, 1.0F, false);
            }
        }

        // pass 4: triangle chunks not drawn from a VBO.
        VertexConsumer triangleConsumer = null;
        for (int i = 0; i < count; i++) {
            BakedGeometryChunk c = gpu.chunks[entryChunk[i]];
            // Skips chunks drawn in pass 2; all others, large ones included when pass 2 did not
            // run, go on the triangle buffer.
            if (!c.hasVertices() || (meshVboDone && c.vertexCount() > threshold)) {
                continue;
            }
            if (triangleConsumer == null) {
                triangleConsumer = buffers.getBuffer(triangleType);
            }
            BakedGeometryChunkRenderer.INSTANCE.renderVertexChunk(c, setTmpPose(i),
                    triangleConsumer, entryLight[i], overlay, 1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    /**
     * Overwrites the top of the shared scratch stack and returns it, so the result holds only
     * until the next call; nothing is pushed, so the stack depth never changes.
     */
    private static PoseStack setTmpPose(int i) {
        PoseStack.Pose top = TMP_POSE.last();
        top.pose().set(entryPose[i]);
        top.normal().set(entryNormal[i]);
        return TMP_POSE;
    }

    /**
     * Emits the given quads on a consumer, skipping quads that face away from the camera.
     */
    private static void emitQuadSubset(BakedQuadData quads, int[] indices, Matrix4f pm,
                                       Matrix3f nm, VertexConsumer out, int light, int overlay) {
        // Vertices are transformed on the CPU by pm and written in baked corner order, with white
        // color and the entry's light and overlay.
        int white = 0xFFFFFFFF;
        float[] p = quads.positions();
        float[] n = quads.normals(); // per-face
        float[] uv = quads.uvs();
        for (int i : indices) {
            int pb = i * 12;
            int nb = i * 3;
            int ub = i * 8;
            float nx = n[nb], ny = n[nb + 1], nz = n[nb + 2];
            // Face normal times the normal matrix, not renormalized; the backface test depends
            // only on the sign of the dot product, and the result is written as-is for all four
            // vertices.
            float tnx = nm.m00() * nx + nm.m10() * ny + nm.m20() * nz;
            float tny = nm.m01() * nx + nm.m11() * ny + nm.m21() * nz;
            float tnz = nm.m02() * nx + nm.m12() * ny + nm.m22() * nz;

            // backface test against twice the quad centre (sum of two opposite corners)
            float cx = p[pb] + p[pb + 6];
            float cy = p[pb + 1] + p[pb + 7];
            float cz = p[pb + 2] + p[pb + 8];
            // Translation is added twice to match the doubled point, giving twice the view-space
            // centre; the factor 2 leaves the sign of the dot unchanged. Example: corners (0,0,0)
            // and (2,2,0) sum to (2,2,0), twice the centre (1,1,0).
            float tx = pm.m00() * cx + pm.m10() * cy + pm.m20() * cz + pm.m30() + pm.m30();
            float ty = pm.m01() * cx + pm.m11() * cy + pm.m21() * cz + pm.m31() + pm.m31();
            float tz = pm.m02() * cx + pm.m12() * cy + pm.m22() * cz + pm.m32() + pm.m32();
            // A positive dot means the normal points away from the viewer at the origin, so the
            // quad is dropped; a dot of exactly zero is kept.
            if (tx * tnx + ty * tny + tz * tnz > 0.0F) {
                continue;
            }

            for (int k = 0; k < 4; k++) {
                // mulPosition applies the full 4x4 transform, translation included.
                TMP_POS.set(p[pb + k * 3], p[pb + k * 3 + 1], p[pb + k * 3 + 2]).mulPosition(pm);

                out.addVertex(TMP_POS.x, TMP_POS.y, TMP_POS.z, white,
                        uv[ub + k * 2], uv[ub + k * 2 + 1], overlay, light,
                        tnx, tny, tnz);
            }
        }
    }

    private static void grow() {
        // Doubles capacity; the ints are copied, and the old matrix objects are moved into the
        // first half of the new arrays, so existing entries keep their values.
        int n = entryChunk.length * 2;
        entryChunk = Arrays.copyOf(entryChunk, n);
        entryLight = Arrays.copyOf(entryLight, n);
        Matrix4f[] p = newMatrices4(n);
        Matrix3f[] q = newMatrices3(n);
        System.arraycopy(entryPose, 0, p, 0, entryPose.length);
        System.arraycopy(entryNormal, 0, q, 0, entryNormal.length);
        entryPose = p;
        entryNormal = q;
    }

    /**
     * Fills the array with distinct matrices so add can overwrite them in place.
     */
    private static Matrix4f[] newMatrices4(int n) {
        Matrix4f[] a = new Matrix4f[n];
        for (int i = 0; i < n; i++) {
            a[i] = new Matrix4f();
        }
        return a;
    }

    private static Matrix3f[] newMatrices3(int n) {
        Matrix3f[] a = new Matrix3f[n];
        for (int i = 0; i < n; i++) {
            a[i] = new Matrix3f();
        }
        return a;
    }
}
