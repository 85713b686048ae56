// Stand-in for SimpleBedrockModel's chunk renderer (not that library's code): writes a chunk's
// quads or triangle vertices through the pose to a vertex consumer.
package com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3f;

public final class BakedGeometryChunkRenderer {
    public static final BakedGeometryChunkRenderer INSTANCE = new BakedGeometryChunkRenderer();

    private BakedGeometryChunkRenderer() {
    }

    /** The last flag is not used by this stand-in: quads are written in their baked order. */
    public void renderQuadChunk(BakedGeometryChunk chunk, PoseStack poseStack, VertexConsumer out, int light,
                                int overlay, float r, float g, float b, float a, boolean flag) {
        BakedQuadData q = chunk.quads();
        emit(q.positions(), q.normals(), 4, q.uvs(), poseStack.last(), out, light, overlay, r, g, b, a);
    }

    public void renderVertexChunk(BakedGeometryChunk chunk, PoseStack poseStack, VertexConsumer out, int light,
                                  int overlay, float r, float g, float b, float a) {
        BakedVertexData v = chunk.vertices();
        emit(v.positions(), v.normals(), 1, v.uvs(), poseStack.last(), out, light, overlay, r, g, b, a);
    }

    /** {@code verticesPerNormal} is 4 for face normals, 1 for vertex normals. */
    private static void emit(float[] p, float[] n, int verticesPerNormal, float[] uv, PoseStack.Pose pose,
                             VertexConsumer out, int light, int overlay, float r, float g, float b, float a) {
        int color = (int) (a * 255.0F) << 24 | (int) (r * 255.0F) << 16 | (int) (g * 255.0F) << 8 | (int) (b * 255.0F);
        Vector3f pos = new Vector3f();
        Vector3f normal = new Vector3f();
        for (int i = 0; i < p.length / 3; i++) {
            int nb = i / verticesPerNormal * 3;
            pos.set(p[i * 3], p[i * 3 + 1], p[i * 3 + 2]).mulPosition(pose.pose());
            normal.set(n[nb], n[nb + 1], n[nb + 2]).mul(pose.normal()).normalize();
            out.addVertex(pos.x, pos.y, pos.z, color, uv[i * 2], uv[i * 2 + 1], overlay, light,
                    normal.x, normal.y, normal.z);
        }
    }
}
