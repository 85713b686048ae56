package com.weltatra.sbwoptimized.meshloader;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The {@code poly_mesh} of one bone, kept in bone-local space and written as quads.
 * <p>
 * {@code polys} is either a list of polys, each a list of {@code [position, normal, uv]} index
 * triples, or {@code "tri_list"} / {@code "quad_list"}, where the three arrays are read in step,
 * three or four corners a poly. Each poly is written as one quad; a triangle repeats its last
 * corner. Positions become {@code (p - absPivot) / 16}; pixel UVs are divided by the texture size
 * unless {@code normalized_uvs} is set.
 */
@OnlyIn(Dist.CLIENT)
public final class PolyMesh {
    /** Floats per vertex: position 3, normal 3, uv 2. */
    private static final int STRIDE = 8;

    /** Receives one transformed position. */
    @FunctionalInterface
    public interface PositionConsumer {
        void accept(float x, float y, float z);
    }

    /**
     * Holds vertexCount * STRIDE floats in bone-local blocks, so 16 units of geometry span 1.0
     * here.
     */
    private final float[] data;
    private final int vertexCount;

    public PolyMesh(JsonObject json, float textureWidth, float textureHeight, float[] absPivot) {
        JsonArray positions = json.getAsJsonArray("positions");
        JsonArray normals = json.getAsJsonArray("normals");
        JsonArray uvs = json.getAsJsonArray("uvs");
        // When the flag is absent, UVs count as pixels. On a 16-wide texture, u 8 becomes 0.5.
        boolean normalizedUvs = json.has("normalized_uvs") && json.get("normalized_uvs").getAsBoolean();
        float uScale = normalizedUvs ? 1.0F : 1.0F / textureWidth;
        float vScale = normalizedUvs ? 1.0F : 1.0F / textureHeight;

        JsonElement polys = json.get("polys");
        boolean inStep = polys.isJsonPrimitive();
        // Any string other than "quad_list" reads three corners per poly.
        int stepCorners = inStep && "quad_list".equals(polys.getAsString()) ? 4 : 3;
        // Integer division drops trailing positions. For example, 10 positions as tri_list give 3
        // polys.
        int polyCount = inStep ? positions.size() / stepCorners : polys.getAsJsonArray().size();
        // Every poly takes exactly 4 vertices, whatever its corner count.
        this.vertexCount = polyCount * 4;
        this.data = new float[vertexCount * STRIDE];

        for (int i = 0; i < polyCount; i++) {
            JsonArray poly = inStep ? null : polys.getAsJsonArray().get(i).getAsJsonArray();
            int corners = inStep ? stepCorners : poly.size();
            // A poly with more than four corners keeps only its first four.
            for (int k = 0; k < 4; k++) {
                // The fourth corner of a triangle repeats its third.
                int c = Math.min(k, corners - 1);
                JsonArray corner = inStep ? null : poly.get(c).getAsJsonArray();
                int p = inStep ? i * stepCorners + c : corner.get(0).getAsInt();
                // In step mode, the normal and UV for a corner share its position index.
                int n = inStep ? p : corner.get(1).getAsInt();
                int t = inStep ? p : corner.get(2).getAsInt();
                int o = (i * 4 + k) * STRIDE;
                JsonArray pos = positions.get(p).getAsJsonArray();
                JsonArray nor = normals.get(n).getAsJsonArray();
                for (int a = 0; a < 3; a++) {
                    // With pivot 0, pixel x -8 becomes -0.5.
                    data[o + a] = (pos.get(a).getAsFloat() - absPivot[a]) / 16.0F;
                    data[o + 3 + a] = nor.get(a).getAsFloat();
                }
                JsonArray uv = uvs.get(t).getAsJsonArray();
                data[o + 6] = uv.get(0).getAsFloat() * uScale;
                data[o + 7] = uv.get(1).getAsFloat() * vScale;
            }
        }
    }

    /** Four vertices a poly; this many are written by every write method. */
    public int getVertexCount() {
        return vertexCount;
    }

    /** Writes the mesh in white with no overlay, for baking. */
    public void appendTransformed(VertexConsumer out, Matrix4f pose, Matrix3f normal, int packedLight) {
        // With all four channels at 1.0 the colour is 0xFFFFFFFF.
        compileConsumer(pose, normal, out, packedLight, OverlayTexture.NO_OVERLAY, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    public void compileConsumer(PoseStack.Pose pose, VertexConsumer out, int packedLight, int packedOverlay,
                                float r, float g, float b, float a) {
        compileConsumer(pose.pose(), pose.normal(), out, packedLight, packedOverlay, r, g, b, a);
    }

    public void compileConsumer(Matrix4f pose, Matrix3f normal, VertexConsumer out, int packedLight,
                                int packedOverlay, float r, float g, float b, float a) {
        // Packed as ARGB, with each channel taken as 0..1 and truncated: 0.5 gives 127 and 1.0
        // gives 255.
        int color = (int) (a * 255.0F) << 24 | (int) (r * 255.0F) << 16 | (int) (g * 255.0F) << 8
                | (int) (b * 255.0F);
        // Reused for every vertex, so no vector is allocated per vertex.
        Vector3f p = new Vector3f();
        Vector3f n = new Vector3f();
        for (int o = 0; o < data.length; o += STRIDE) {
            // mulPosition applies the pose's translation. The normal gets only the 3x3 part and is
            // renormalized because that part may scale.
            p.set(data[o], data[o + 1], data[o + 2]).mulPosition(pose);
            n.set(data[o + 3], data[o + 4], data[o + 5]).mul(normal);
            // Near-zero normals are left as they are rather than divided by a length close to 0.
            if (n.lengthSquared() > 1.0e-12f) {
                n.normalize();
            }
            out.addVertex(p.x, p.y, p.z, color, data[o + 6], data[o + 7], packedOverlay, packedLight,
                    n.x, n.y, n.z);
        }
    }

    /** Passes every vertex position, transformed by {@code pose}. */
    public void forEachPosition(Matrix4f pose, PositionConsumer consumer) {
        Vector3f p = new Vector3f();
        // Same order as compileConsumer, so the i-th position matches the i-th written vertex.
        for (int o = 0; o < data.length; o += STRIDE) {
            p.set(data[o], data[o + 1], data[o + 2]).mulPosition(pose);
            consumer.accept(p.x, p.y, p.z);
        }
    }
}
