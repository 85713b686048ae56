/*
 * Builds and caches GPU buffers for one baked Bedrock model, and derives from its bones and chunks
 * the wiring the renderer walks: which chunk hangs on which bone, the root-attached chunk and the
 * parentless bones. A chunk's triangle vertices become one buffer on first request through
 * meshVbo. For quads, quadSetFor records per texture which quads cover semi-transparent texels and
 * shares identical results between textures; opaqueQuadVbo then bakes only the remaining quads of
 * a chunk into that partition's buffer. Every buffer carries white color, no overlay and
 * full-bright light, and close releases them all and resets the lazy state so later requests
 * rebuild.
 */
package com.weltatra.sbwoptimized.sbw;

import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedBedrockModel;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedBoneDefinition;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedGeometryChunk;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedQuadData;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedVertexData;
import com.weltatra.sbwoptimized.render.LightIndependentVbo;
import com.weltatra.sbwoptimized.render.TextureAlphaAnalyzer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * GPU-side companion built from a {@link BakedBedrockModel}: bone wiring,
 * lazily-built {@link LightIndependentVbo}s per chunk, and per-texture quad
 * partitions computed from the texture's alpha mask.
 */
@OnlyIn(Dist.CLIENT)
final class ModelGpuData {
    /** Light baked into the VBOs; the actual light is supplied per draw. */
    private static final int FULL_BRIGHT = LightTexture.pack(15, 15);
    /** Shared empty partition for chunks without translucent quads. */
    private static final int[] EMPTY = new int[0];

    /**
     * Vertex orders for a quad: the baked order, or the reversed winding when
     * the geometric normal opposes the baked face normal.
     */
    private static final int[] ORDER_KEEP = {0, 1, 2, 3};
    /**
     * Both orders start at vertex 0; the flip walks the other three corners backwards, which
     * reverses the winding of the quad.
     */
    private static final int[] ORDER_FLIP = {0, 3, 2, 1};
    /** White vertex color. */
    private static final int WHITE = 0xFFFFFFFF;

    final BakedBoneDefinition[] bones;
    final BakedGeometryChunk[] chunks;
    /** bone index -> chunk index (-1 for bones with no chunk). */
    final int[] chunkOfBone;
    /**
     * Index of the root-attached chunk, or -1 when none; if several chunks are root-attached, the
     * last one in chunk order wins.
     */
    final int rootChunk;
    /**
     * Indices of the parentless bones in bone order; the renderer starts its bone walk from these.
     */
    final int[] topBones;
    /** Lazily built per chunk on first draw; null = no vertex data. */
    private final LightIndependentVbo[] meshVbos;
    /**
     * Kept apart from meshVbos so that a chunk whose bake returned null is not baked again on
     * every draw.
     */
    private final boolean[] meshBuilt;
    /** Memoized per texture; a null value means no resolvable mask. */
    private final Map<ResourceLocation, QuadSet> quadSetByTexture = new HashMap<>();
    /**
     * Distinct partitions in creation order, scanned for sharing and closed by close.
     */
    private final List<QuadSet> quadSets = new ArrayList<>();

    ModelGpuData(BakedBedrockModel model) {
        this.bones = model.bones();
        this.chunks = model.chunks();
        this.chunkOfBone = new int[bones.length];
        // Every bone starts at -1; in the loop below, a later chunk on the same bone replaces an
        // earlier one, and attach indices at or past the bone count are ignored.
        Arrays.fill(chunkOfBone, -1);
        int root = -1;
        for (int i = 0; i < chunks.length; i++) {
            var c = chunks[i];
            if (c.isRootAttached()) {
                root = i;
            } else if (c.attachBoneIndex() < bones.length) {
                chunkOfBone[c.attachBoneIndex()] = i;
            }
        }
        this.rootChunk = root;
        // Two passes: count the parentless bones to size the array exactly, then fill it with each
        // such bone's own index.
        int tops = 0;
        for (BakedBoneDefinition b : bones) {
            if (b.parentIndex() < 0) {
                tops++;
            }
        }
        int[] top = new int[tops];
        int k = 0;
        for (BakedBoneDefinition b : bones) {
            if (b.parentIndex() < 0) {
                top[k++] = b.index();
            }
        }
        this.topBones = top;
        this.meshVbos = new LightIndependentVbo[chunks.length];
        this.meshBuilt = new boolean[chunks.length];
    }

    @Nullable
    LightIndependentVbo meshVbo(int chunkIndex) {
        // The built flag decides, not a null check, because a chunk without vertices legitimately
        // stays null.
        if (!meshBuilt[chunkIndex]) {
            meshBuilt[chunkIndex] = true;
            meshVbos[chunkIndex] = bakeMesh(chunks[chunkIndex].vertices());
        }
        return meshVbos[chunkIndex];
    }

    /**
     * Reads positions and normals at 3 floats per vertex and UVs at 2, so vertex i uses offsets 3i
     * and 2i. Returns null for an empty chunk so callers skip it.
     */
    @Nullable
    private static LightIndependentVbo bakeMesh(BakedVertexData v) {
        int count = v.vertexCount();
        if (count == 0) {
            return null;
        }
        float[] p = v.positions();
        float[] n = v.normals();
        float[] uv = v.uvs();
        var b = LightIndependentVbo.beginBuild(VertexFormat.Mode.TRIANGLES, count);
        for (int i = 0; i < count; i++) {
            int pb = i * 3;
            int nb = i * 3;
            int ub = i * 2;
            float nx = n[nb], ny = n[nb + 1], nz = n[nb + 2];
            float l2 = nx * nx + ny * ny + nz * nz;
            // Normals with squared length at most 1e-12 pass through untouched instead of being
            // divided by nearly zero; for example (0, 0, 2) has l2 = 4, inv = 0.5 and becomes (0,
            // 0, 1).
            if (l2 > 1.0e-12f) {
                // renormalize the baked normal
                float inv = (float) (1.0 / Math.sqrt(l2));
                nx *= inv;
                ny *= inv;
                nz *= inv;
            }
            b.addVertex(p[pb], p[pb + 1], p[pb + 2], WHITE,
                    uv[ub], uv[ub + 1], OverlayTexture.NO_OVERLAY, FULL_BRIGHT,
                    nx, ny, nz);
        }
        return LightIndependentVbo.finishBuild(count);
    }

    /**
     * The per-texture quad partition, or null if the texture has no
     * resolvable alpha mask. Memoized per texture; equal partitions are shared.
     */
    @Nullable
    QuadSet quadSetFor(ResourceLocation texture) {
        // containsKey is needed because null is cached for textures without a mask; get alone
        // could not tell that apart from a texture never seen.
        if (quadSetByTexture.containsKey(texture)) {
            return quadSetByTexture.get(texture);
        }
        QuadSet result = null;
        TextureAlphaAnalyzer.AlphaMask mask = TextureAlphaAnalyzer.get(texture);
        if (mask != null) {
            int[][] translucent = classify(mask);
            // The new classification is compared element by element against every partition seen
            // so far, so two textures with the same translucent quads share one QuadSet and its
            // baked opaque buffers.
            for (QuadSet existing : quadSets) {
                if (Arrays.deepEquals(existing.translucentQuads, translucent)) {
                    result = existing;
                    break;
                }
            }
            if (result == null) {
                result = new QuadSet(translucent);
                quadSets.add(result);
            }
        }
        // Cached even when null, so the mask is resolved at most once per texture until close.
        quadSetByTexture.put(texture, result);
        return result;
    }

    /**
     * Returns, per chunk, the indices of quads whose UV rectangle touches a semi-transparent
     * texel; indices rise because quads are scanned in order.
     */
    private int[][] classify(TextureAlphaAnalyzer.AlphaMask mask) {
        int[][] out = new int[chunks.length][];
        for (int ci = 0; ci < chunks.length; ci++) {
            BakedQuadData q = chunks[ci].quads();
            int n = q.quadCount();
            if (n == 0 || !mask.hasAnySemiTransparency()) {
                out[ci] = EMPTY; // no quads or no semi-transparent pixels: nothing is translucent
                continue;
            }
            float[] uv = q.uvs();
            int[] tmp = new int[n];
            int count = 0;
            for (int i = 0; i < n; i++) {
                // UVs are 8 floats per quad, a u and v for each corner, and their bounding box is
                // tested; for example corners (0.1, 0.2), (0.3, 0.2), (0.3, 0.5), (0.1, 0.5) give
                // u 0.1..0.3 and v 0.2..0.5.
                int ub = i * 8;
                float u0 = Math.min(Math.min(uv[ub], uv[ub + 2]), Math.min(uv[ub + 4], uv[ub + 6]));
                float u1 = Math.max(Math.max(uv[ub], uv[ub + 2]), Math.max(uv[ub + 4], uv[ub + 6]));
                float v0 = Math.min(Math.min(uv[ub + 1], uv[ub + 3]), Math.min(uv[ub + 5], uv[ub + 7]));
                float v1 = Math.max(Math.max(uv[ub + 1], uv[ub + 3]), Math.max(uv[ub + 5], uv[ub + 7]));
                if (mask.hasSemiTransparency(u0, v0, u1, v1)) {
                    tmp[count++] = i;
                }
            }
            out[ci] = count == 0 ? EMPTY : Arrays.copyOf(tmp, count);
        }
        return out;
    }

    /**
     * Lazily bakes a QUADS VBO of the fully-opaque quads of {@code chunkIndex}
     * for this partition, or null if every quad is translucent.
     */
    @Nullable
    LightIndependentVbo opaqueQuadVbo(QuadSet set, int chunkIndex) {
        // Same lazy pattern as meshVbo, but the flag and buffer live in the QuadSet, so each
        // partition bakes its own opaque buffer per chunk.
        if (!set.built[chunkIndex]) {
            set.built[chunkIndex] = true;
            set.opaqueVbos[chunkIndex] = bakeOpaqueQuads(chunks[chunkIndex].quads(),
                    set.translucentQuads[chunkIndex]);
        }
        return set.opaqueVbos[chunkIndex];
    }

    /**
     * Emits each quad not listed in translucent as four vertices, reading 12 position floats, 3
     * face-normal floats and 8 UV floats per quad. Returns null when no quad is left, e.g. 5 quads
     * of which 5 are translucent.
     */
    @Nullable
    private static LightIndependentVbo bakeOpaqueQuads(BakedQuadData q, int[] translucent) {
        int n = q.quadCount();
        int count = n - translucent.length;
        if (count <= 0) {
            return null;
        }
        boolean[] skip = new boolean[n];
        for (int idx : translucent) {
            skip[idx] = true;
        }
        float[] p = q.positions();
        float[] nr = q.normals(); // per-FACE
        float[] uv = q.uvs();
        var b = LightIndependentVbo.beginBuild(VertexFormat.Mode.QUADS, count * 4);
        // Keep the baked winding unless its geometric normal opposes the baked
        // face normal, in which case the winding is reversed.
        for (int i = 0; i < n; i++) {
            if (skip[i]) {
                continue;
            }
            int pb = i * 12, nb = i * 3, ub = i * 8;
            float nx = nr[nb], ny = nr[nb + 1], nz = nr[nb + 2];
            float l2 = nx * nx + ny * ny + nz * nz;
            if (l2 > 1.0e-12f) {
                float inv = (float) (1.0 / Math.sqrt(l2));
                nx *= inv;
                ny *= inv;
                nz *= inv;
            }
            // The geometric normal is the cross product of edges v0->v1 and v0->v2. Example: v0
            // (0,0,0), v1 (1,0,0), v2 (1,1,0) give (0,0,1); against a baked normal (0,0,-1) the
            // dot is -1, so ORDER_FLIP is used. Degenerate quads with g2 at most 1e-12 keep their
            // order.
            float ax = p[pb + 3] - p[pb], ay = p[pb + 4] - p[pb + 1], az = p[pb + 5] - p[pb + 2];
            float bx = p[pb + 6] - p[pb], by = p[pb + 7] - p[pb + 1], bz = p[pb + 8] - p[pb + 2];
            float gx = ay * bz - az * by, gy = az * bx - ax * bz, gz = ax * by - ay * bx;
            float g2 = gx * gx + gy * gy + gz * gz;
            int[] order = g2 > 1.0e-12f && gx * nx + gy * ny + gz * nz < 0.0f
                    ? ORDER_FLIP : ORDER_KEEP;
            for (int k : order) {
                b.addVertex(p[pb + k * 3], p[pb + k * 3 + 1], p[pb + k * 3 + 2],
                        WHITE, uv[ub + k * 2], uv[ub + k * 2 + 1],
                        OverlayTexture.NO_OVERLAY, FULL_BRIGHT,
                        nx, ny, nz);
            }
        }
        // Must equal the vertex count given to beginBuild: four per emitted quad.
        return LightIndependentVbo.finishBuild(count * 4);
    }

    /**
     * After close, the next meshVbo, quadSetFor or opaqueQuadVbo call rebuilds its data from the
     * baked model.
     */
    void close() {
        for (LightIndependentVbo v : meshVbos) {
            if (v != null) {
                v.close();
            }
        }
        Arrays.fill(meshVbos, null);
        Arrays.fill(meshBuilt, false);
        for (QuadSet s : quadSets) {
            s.close();
        }
        quadSets.clear();
        quadSetByTexture.clear();
    }

    /** Mesh-wide translucent-face partition for one texture. */
    static final class QuadSet {
        /**
         * One entry per model chunk, so its length also sizes opaqueVbos and built.
         */
        final int[][] translucentQuads; // per chunk, ascending
        final LightIndependentVbo[] opaqueVbos;
        final boolean[] built;

        QuadSet(int[][] translucentQuads) {
            this.translucentQuads = translucentQuads;
            this.opaqueVbos = new LightIndependentVbo[translucentQuads.length];
            this.built = new boolean[translucentQuads.length];
        }

        void close() {
            for (LightIndependentVbo v : opaqueVbos) {
                if (v != null) {
                    v.close();
                }
            }
            Arrays.fill(opaqueVbos, null);
            Arrays.fill(built, false);
        }
    }
}
